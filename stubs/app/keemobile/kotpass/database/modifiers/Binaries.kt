// Stand-in for the kotpass library: the attachments held in the inner header.
package app.keemobile.kotpass.database.modifiers

import app.keemobile.kotpass.database.KeePassDatabase

val KeePassDatabase.binaries: List<ByteArray>
    get() = when (this) { is KeePassDatabase.Ver4x -> innerBinaries }
