// Stand-in for the kotpass library: Argon2 key-derivation settings of a KDBX 4 header.
package app.keemobile.kotpass.database.header

sealed class KdfParameters {
    data class Argon2(
        val variant: Variant,
        val salt: ByteArray,
        val parallelism: UInt,
        val memory: ULong,
        val iterations: ULong,
        val version: UInt,
    ) : KdfParameters() {
        enum class Variant { Argon2d, Argon2id }
    }
}
