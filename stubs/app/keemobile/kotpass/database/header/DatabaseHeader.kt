// Stand-in for the kotpass library: the outer header settings that a KDBX 4.1 file carries
// (AES-256-CBC is the only cipher written; master seed and IV are drawn anew on every save).
package app.keemobile.kotpass.database.header

data class DatabaseHeader(
    val compression: Compression,
    val kdfParameters: KdfParameters,
) {
    enum class Compression { None }
}
