@file:JvmName("VaultStoreKt")

package io.github.quatetix.passwords

import java.io.InputStream
import java.security.MessageDigest

// SHA-256 of an arbitrary byte array, as lowercase hex.
fun digest(bytes: ByteArray): String =
	MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { String.format("%02x", it) }

fun InputStreamBounded(input: InputStream, maximum: Int): ByteArray {
	val output = java.io.ByteArrayOutputStream()
	val buffer = ByteArray(8192)
	while (true) {
		val read = input.read(buffer)
		if (read < 0) break
		// Checking before writing keeps the buffer at or below maximum; a read landing exactly on
		// the limit still passes.
		requireVault(output.size() + read <= maximum, "File exceeds the supported size limit.")
		output.write(buffer, 0, read)
	}
	// An empty stream yields an empty array rather than an error.
	return output.toByteArray()
}
