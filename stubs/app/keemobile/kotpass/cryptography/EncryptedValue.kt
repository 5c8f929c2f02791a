// Stand-in for the kotpass library (not served by the registries here): a secret kept XOR-masked
// with a random pad while it sits in memory.
package app.keemobile.kotpass.cryptography

import java.security.SecureRandom

class EncryptedValue private constructor(private val pad: ByteArray, private val masked: ByteArray) {
    val text: String get() = String(getBinary(), Charsets.UTF_8)

    fun getBinary(): ByteArray = ByteArray(masked.size) { (masked[it].toInt() xor pad[it].toInt()).toByte() }

    override fun equals(other: Any?) = other is EncryptedValue && getBinary().contentEquals(other.getBinary())
    override fun hashCode() = getBinary().contentHashCode()

    companion object {
        fun fromBinary(bytes: ByteArray): EncryptedValue {
            val pad = ByteArray(bytes.size).also(SecureRandom()::nextBytes)
            return EncryptedValue(pad, ByteArray(bytes.size) { (bytes[it].toInt() xor pad[it].toInt()).toByte() })
        }

        fun fromString(text: String): EncryptedValue = fromBinary(text.toByteArray(Charsets.UTF_8))
    }
}
