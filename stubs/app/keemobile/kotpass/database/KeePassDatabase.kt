// Stand-in for the kotpass library (not served by the registries here): a KDBX 4.1 database and
// its binary format. Outer header with a variant dictionary for Argon2, header SHA-256 and
// HMAC-SHA-256, the HMAC block stream, AES-256-CBC, the inner header with the ChaCha20 stream key,
// then the KeePass XML through the caller's XmlContentParser.
package app.keemobile.kotpass.database

import app.keemobile.kotpass.cryptography.ProtectedStream
import app.keemobile.kotpass.database.header.DatabaseHeader
import app.keemobile.kotpass.database.header.KdfParameters
import app.keemobile.kotpass.models.DatabaseContent
import app.keemobile.kotpass.models.Group
import app.keemobile.kotpass.models.Meta
import app.keemobile.kotpass.models.XmlContext
import app.keemobile.kotpass.xml.DefaultXmlContentParser
import app.keemobile.kotpass.xml.XmlContentParser
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters

/**
 * Only the Ver4x case exists in this stub, and decode rejects any file whose major version is not
 * 4, while kotpass also reads and writes KDBX 3 files as Ver3x.
 */
sealed class KeePassDatabase {
    abstract val credentials: Credentials
    abstract val header: DatabaseHeader
    abstract val content: DatabaseContent

    data class Ver4x(
        override val credentials: Credentials,
        override val header: DatabaseHeader,
        override val content: DatabaseContent,
        val innerBinaries: List<ByteArray> = emptyList(),
    ) : KeePassDatabase() {
        companion object {
            fun create(rootName: String, meta: Meta, credentials: Credentials) = Ver4x(
                credentials,
                DatabaseHeader(
                    DatabaseHeader.Compression.None,
                    KdfParameters.Argon2(KdfParameters.Argon2.Variant.Argon2d, random(32), 2U, 64UL * 1024UL * 1024UL, 2UL, 0x13U),
                ),
                DatabaseContent(meta, Group(UUID.randomUUID(), rootName)),
            )
        }
    }

    companion object
}

private val AES_256 = uuidBytes(UUID.fromString("31c1f2e6-bf71-4350-be58-05216afc5aff"))
private val ARGON2D = uuidBytes(UUID.fromString("ef636ddf-8c29-444b-91f7-a9a403e30a0c"))
private val ARGON2ID = uuidBytes(UUID.fromString("9e298b19-56db-4773-b23d-fc3ec6f0a1e6"))
private val END_OF_HEADER = byteArrayOf(0x0D, 0x0A, 0x0D, 0x0A)
private const val CHACHA20 = 3
private const val BLOCK = 1024 * 1024

private fun random(size: Int) = ByteArray(size).also(SecureRandom()::nextBytes)
private fun uuidBytes(id: UUID) = ByteBuffer.allocate(16).putLong(id.mostSignificantBits).putLong(id.leastSignificantBits).array()
private fun le(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
private fun sha256(vararg parts: ByteArray) = MessageDigest.getInstance("SHA-256").run { parts.forEach(::update); digest() }
private fun sha512(vararg parts: ByteArray) = MessageDigest.getInstance("SHA-512").run { parts.forEach(::update); digest() }
private fun hmac(key: ByteArray, vararg parts: ByteArray) = Mac.getInstance("HmacSHA256").run {
    init(SecretKeySpec(key, "HmacSHA256")); parts.forEach(::update); doFinal()
}

private class Keys(seed: ByteArray, transformed: ByteArray) {
    val cipher = sha256(seed, transformed)
    private val hmacBase = sha512(seed, transformed, byteArrayOf(1))
    // Block i is keyed by SHA-512(i as 64-bit little endian || base); the header uses index 2^64 - 1.
    fun block(index: Long) = sha512(le(8).putLong(index).array(), hmacBase)
}

private fun transform(credentials: Credentials, kdf: KdfParameters): ByteArray {
    // Only Argon2 is handled here, so AES-KDF parameters fail this cast; kotpass also derives keys
    // with AES-KDF.
    val argon2 = kdf as KdfParameters.Argon2
    val type = if (argon2.variant == KdfParameters.Argon2.Variant.Argon2id) Argon2Parameters.ARGON2_id else Argon2Parameters.ARGON2_d
    val parameters = Argon2Parameters.Builder(type)
        .withVersion(argon2.version.toInt())
        .withIterations(argon2.iterations.toInt())
        .withMemoryAsKB((argon2.memory / 1024UL).toInt())
        .withParallelism(argon2.parallelism.toInt())
        .withSalt(argon2.salt)
        .build()
    val key = credentials.compositeKey()
    return ByteArray(32).also { Argon2BytesGenerator().apply { init(parameters) }.generateBytes(key, it); key.fill(0) }
}

private fun ByteArrayOutputStream.field(type: Int, data: ByteArray) {
    write(type); write(le(4).putInt(data.size).array()); write(data)
}

private fun dictionary(argon2: KdfParameters.Argon2): ByteArray = ByteArrayOutputStream().apply {
    write(byteArrayOf(0x00, 0x01))
    fun item(type: Int, name: String, value: ByteArray) {
        write(type); write(le(4).putInt(name.length).array()); write(name.toByteArray()); write(le(4).putInt(value.size).array()); write(value)
    }
    item(0x42, "\$UUID", if (argon2.variant == KdfParameters.Argon2.Variant.Argon2id) ARGON2ID else ARGON2D)
    item(0x42, "S", argon2.salt)
    item(0x04, "P", le(4).putInt(argon2.parallelism.toInt()).array())
    item(0x05, "M", le(8).putLong(argon2.memory.toLong()).array())
    item(0x05, "I", le(8).putLong(argon2.iterations.toLong()).array())
    item(0x04, "V", le(4).putInt(argon2.version.toInt()).array())
    write(0)
}.toByteArray()

private fun kdfParameters(data: ByteArray): KdfParameters {
    val input = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
    require(input.short.toInt() and 0xFF00 == 0x0100) { "Unsupported KDF dictionary version" }
    val values = mutableMapOf<String, ByteArray>()
    while (true) {
        val type = input.get().toInt()
        if (type == 0) break
        val name = String(ByteArray(input.int).also(input::get))
        values[name] = ByteArray(input.int).also(input::get)
    }
    fun number(name: String): Long = values.getValue(name).let {
        val buffer = ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN)
        if (it.size == 8) buffer.long else buffer.int.toLong() and 0xFFFFFFFFL
    }
    val variant = when {
        values["\$UUID"].contentEquals(ARGON2ID) -> KdfParameters.Argon2.Variant.Argon2id
        values["\$UUID"].contentEquals(ARGON2D) -> KdfParameters.Argon2.Variant.Argon2d
        else -> throw IllegalArgumentException("Unsupported key derivation")
    }
    return KdfParameters.Argon2(
        variant, values.getValue("S"), number("P").toUInt(), number("M").toULong(), number("I").toULong(), number("V").toUInt(),
    )
}

fun KeePassDatabase.encode(outputStream: OutputStream, contentParser: XmlContentParser = DefaultXmlContentParser) {
    val seed = random(32)
    val iv = random(16)
    val headerBytes = ByteArrayOutputStream().apply {
        write(le(12).putInt(0x9AA2D903.toInt()).putInt(0xB54BFB67.toInt()).putInt(0x00040001).array())
        // This stub always writes the AES-256-CBC outer cipher, whereas kotpass can also use
        // ChaCha20.
        field(2, AES_256)
        field(3, le(4).putInt(header.compression.ordinal).array())
        field(4, seed)
        field(7, iv)
        field(11, dictionary(header.kdfParameters as KdfParameters.Argon2))
        field(0, END_OF_HEADER)
    }.toByteArray()
    val keys = Keys(seed, transform(credentials, header.kdfParameters))
    val streamKey = random(64)
    val xml = contentParser.marshalContent(XmlContext.Encode(ProtectedStream(streamKey)), content, false)
    val payload = ByteArrayOutputStream().apply {
        field(1, le(4).putInt(CHACHA20).array())
        field(2, streamKey)
        (this@encode as KeePassDatabase.Ver4x).innerBinaries.forEach { field(3, byteArrayOf(0) + it) }
        field(0, ByteArray(0))
        write(xml.toByteArray(Charsets.UTF_8))
    }.toByteArray()
    val encrypted = Cipher.getInstance("AES/CBC/PKCS5Padding").run {
        init(Cipher.ENCRYPT_MODE, SecretKeySpec(keys.cipher, "AES"), IvParameterSpec(iv)); doFinal(payload)
    }
    outputStream.write(headerBytes)
    outputStream.write(sha256(headerBytes))
    outputStream.write(hmac(keys.block(-1L), headerBytes))
    var index = 0L
    var offset = 0
    while (true) {
        val data = encrypted.copyOfRange(offset, minOf(encrypted.size, offset + BLOCK))
        val size = le(4).putInt(data.size).array()
        outputStream.write(hmac(keys.block(index), le(8).putLong(index).array(), size, data))
        outputStream.write(size)
        outputStream.write(data)
        if (data.isEmpty()) break
        offset += data.size
        index++
    }
    outputStream.flush()
}

fun KeePassDatabase.Companion.decode(
    inputStream: InputStream,
    credentials: Credentials,
    contentParser: XmlContentParser = DefaultXmlContentParser,
): KeePassDatabase {
    val input = DataInputStream(inputStream)
    val header = ByteArrayOutputStream()
    fun read(size: Int) = ByteArray(size).also(input::readFully)
    fun int(bytes: ByteArray) = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).int
    val signature = read(12).also(header::write)
    val start = ByteBuffer.wrap(signature).order(ByteOrder.LITTLE_ENDIAN)
    require(start.int == 0x9AA2D903.toInt() && start.int == 0xB54BFB67.toInt() && start.int ushr 16 == 4) { "Not a KDBX 4 file" }
    val fields = mutableMapOf<Int, ByteArray>()
    while (true) {
        val type = read(1).also(header::write)[0].toInt()
        val size = read(4).also(header::write)
        val data = read(int(size)).also(header::write)
        if (type == 0) break
        fields[type] = data
    }
    val headerBytes = header.toByteArray()
    require(fields[2].contentEquals(AES_256)) { "Unsupported cipher" }
    // Only an uncompressed payload is accepted here, as Compression has just None; kotpass also
    // handles GZip compression.
    require(int(fields.getValue(3)) == 0) { "Unsupported compression" }
    val seed = fields.getValue(4)
    val iv = fields.getValue(7)
    val kdf = kdfParameters(fields.getValue(11))
    require(MessageDigest.isEqual(read(32), sha256(headerBytes))) { "Corrupted header" }
    val keys = Keys(seed, transform(credentials, kdf))
    require(MessageDigest.isEqual(read(32), hmac(keys.block(-1L), headerBytes))) { "Invalid credentials" }
    val encrypted = ByteArrayOutputStream()
    var index = 0L
    while (true) {
        val mac = read(32)
        val size = read(4)
        val data = read(int(size))
        require(MessageDigest.isEqual(mac, hmac(keys.block(index), le(8).putLong(index).array(), size, data))) { "Corrupted block" }
        if (data.isEmpty()) break
        encrypted.write(data)
        index++
    }
    val payload = Cipher.getInstance("AES/CBC/PKCS5Padding").run {
        init(Cipher.DECRYPT_MODE, SecretKeySpec(keys.cipher, "AES"), IvParameterSpec(iv)); doFinal(encrypted.toByteArray())
    }
    val inner = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN)
    var streamId = 0
    var streamKey = ByteArray(0)
    val binaries = mutableListOf<ByteArray>()
    while (true) {
        val type = inner.get().toInt()
        val data = ByteArray(inner.int).also(inner::get)
        when (type) {
            0 -> break
            1 -> streamId = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).int
            2 -> streamKey = data
            3 -> binaries += data.copyOfRange(1, data.size)
        }
    }
    // Only the ChaCha20 inner stream is accepted here; kotpass also supports Salsa20, the stream
    // that KDBX 3 files use.
    require(streamId == CHACHA20) { "Unsupported inner stream" }
    val xml = payload.copyOfRange(inner.position(), payload.size)
    val stream = ProtectedStream(streamKey)
    val content = contentParser.unmarshalContent(xml) { XmlContext.Decode(stream) }
    return KeePassDatabase.Ver4x(credentials, DatabaseHeader(DatabaseHeader.Compression.None, kdf), content, binaries)
}
