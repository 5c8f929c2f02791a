/*
 * Pairs an open KeePass 4.x database with a numeric epoch value.
 */
package io.github.quatetix.passwords

import app.keemobile.kotpass.database.KeePassDatabase

internal class Session(
    val epoch: Long,
    val database: KeePassDatabase.Ver4x,
)
