package io.github.quatetix.passwords

import app.keemobile.kotpass.database.KeePassDatabase

private class Session(
    val epoch: Long,
    val database: KeePassDatabase.Ver4x,
)
