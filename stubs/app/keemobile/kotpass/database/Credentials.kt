// Stand-in for the kotpass library: a passphrase-only composite key, SHA-256(SHA-256(passphrase)).
package app.keemobile.kotpass.database

import app.keemobile.kotpass.cryptography.EncryptedValue
import java.security.MessageDigest

class Credentials private constructor(private val passphrase: EncryptedValue) {
    internal fun compositeKey(): ByteArray {
        val sha = MessageDigest.getInstance("SHA-256")
        val bytes = passphrase.getBinary()
        return try { sha.digest(sha.digest(bytes)) } finally { bytes.fill(0) }
    }

    companion object {
        /**
         * Only a passphrase is taken here; kotpass also accepts key-file data.
         */
        fun from(passphrase: EncryptedValue) = Credentials(passphrase)
    }
}
