// Stand-in for the kotpass library: the KDBX 4 inner random stream (ChaCha20, id 3) that masks
// protected XML values in document order.
package app.keemobile.kotpass.cryptography

import java.security.MessageDigest
import org.bouncycastle.crypto.engines.ChaCha7539Engine
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV

class ProtectedStream(key: ByteArray) {
    private val engine = ChaCha7539Engine().apply {
        val hash = MessageDigest.getInstance("SHA-512").digest(key)
        init(true, ParametersWithIV(KeyParameter(hash, 0, 32), hash.copyOfRange(32, 44)))
    }

    fun process(bytes: ByteArray): ByteArray = ByteArray(bytes.size).also { engine.processBytes(bytes, 0, bytes.size, it, 0) }
}
