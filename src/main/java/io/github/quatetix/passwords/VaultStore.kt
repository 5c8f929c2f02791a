/*
 * Binds one process to a private vault directory by holding an exclusive lock on owner.lock from
 * construction until close(). It reads and writes a fixed set of named vault files, with checks on
 * size, permissions and symlinks. Each write goes to a temporary file, which is flushed,
 * atomically renamed into place, and followed by a directory flush. save() shifts up to three
 * previous copies before it replaces vault.kdbx.
 */
package io.github.quatetix.passwords

import java.io.Closeable
import java.io.InputStream
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.FileAttribute
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest

class VaultStore(val root: Path) : Closeable {
    // Owner-only permissions for newly created vault files.
    private val privateFile: FileAttribute<Set<PosixFilePermission>> =
        PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"))
    private val channel: FileChannel
    private val ownership: FileLock

    init {
        if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
            Files.createDirectories(root, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")))
        }
        // Any group or other permission bit fails the check, so a directory with mode 0750 is
        // rejected and one with 0700 passes.
        val isPrivate = Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(root) &&
            Files.getPosixFilePermissions(root).none { it.name.startsWith("GROUP_") || it.name.startsWith("OTHERS_") }
        requireVault(isPrivate, "Vault storage must be a private, nonsymlink directory.")
        channel = FileChannel.open(path("owner.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)
        // The open call above passes no permission attribute, so the mode is set here; this also
        // tightens an owner.lock file that already exists.
        Files.setPosixFilePermissions(path("owner.lock"), PosixFilePermissions.fromString("rw-------"))
        ownership = try {
            channel.tryLock() ?: throw VaultError("busy", "Another Passwords process owns this vault.")
        } catch (e: Exception) {
            // tryLock throws OverlappingFileLockException when this same JVM already holds the
            // lock, so that case is also reported as busy; the channel is closed on every failure
            // path.
            channel.close(); if (e is OverlappingFileLockException) throw VaultError("busy", "Another Passwords process owns this vault.") else throw e
        }
    }

    private fun path(name: String): Path {
        // Only the known vault file names are accepted.
        requireVault(name in setOf("vault.kdbx", "base.kdbx", "remote.kdbx", "link.json", "owner.lock", "previous.kdbx", "previous-2.kdbx", "previous-3.kdbx"), "Invalid vault file.")
        val resolved = root.resolve(name)
        requireVault(!Files.isSymbolicLink(resolved), "Refusing a symlink in vault storage.")
        return resolved
    }

    fun exists(name: String = "vault.kdbx"): Boolean {
        requireVault(!name.contains('/') && !name.contains(".."), "Invalid vault file.")
        return Files.exists(root.resolve(name), LinkOption.NOFOLLOW_LINKS)
    }

    fun read(name: String = "vault.kdbx"): ByteArray {
        val published = path(name)
        // The size limit is 8 MiB (8,388,608 bytes); readBounded enforces it again during the read
        // in case the file grows after this check.
        val stable = Files.isRegularFile(published, LinkOption.NOFOLLOW_LINKS) && Files.size(published) <= 8 * 1024 * 1024 &&
            Files.getPosixFilePermissions(published).none { it.name.startsWith("GROUP_") || it.name.startsWith("OTHERS_") }
        requireVault(stable, "Vault file is unsafe or too large.")
        return Files.newInputStream(published, LinkOption.NOFOLLOW_LINKS).use { readBounded(it, 8 * 1024 * 1024) }
    }

    fun write(name: String, bytes: ByteArray) {
        requireVault(bytes.size <= 8 * 1024 * 1024, "Vault file is too large.")
        val published = path(name)
        // The random, unpublished sibling keeps the replacement on one filesystem
        // for an atomic rename, and the temp file is deleted on failure.
        val temporary = root.resolve(".pending-" + java.util.UUID.randomUUID())
        try {
            // CREATE_NEW fails if the name is taken, and force(true) flushes the data before the
            // rename makes it visible.
            FileChannel.open(temporary, setOf(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE), privateFile).use { file ->
                val data = java.nio.ByteBuffer.wrap(bytes)
                while (data.hasRemaining()) file.write(data)
                file.force(true)
            }
            // Repeats the symlink check right before the move, because the target could have
            // changed since the first check.
            path(name)
            Files.move(temporary, published, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            // The rename's durability needs an explicit directory barrier.
            FileChannel.open(root, StandardOpenOption.READ).use { it.force(true) }
        } finally {
            // After a successful move the temporary path is gone, so this only removes leftovers
            // from a failed write.
            Files.deleteIfExists(temporary)
        }
    }

    /**
     * Rotation runs from oldest to newest: previous-2 to previous-3, then previous to previous-2,
     * then vault to previous, so no copy is overwritten before it is shifted; on first save
     * nothing is rotated.
     */
    fun save(bytes: ByteArray) {
        if (exists()) {
            if (exists("previous-2.kdbx")) write("previous-3.kdbx", read("previous-2.kdbx"))
            if (exists("previous.kdbx")) write("previous-2.kdbx", read("previous.kdbx"))
            write("previous.kdbx", read())
        }
        write("vault.kdbx", bytes)
    }

    override fun close() {
        // The channel is closed even if releasing the lock throws.
        try { ownership.release() } finally { channel.close() }
    }
}

// SHA-256 of an arbitrary byte array, as lowercase hex.
fun digest(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { String.format("%02x", it) }

fun readBounded(input: InputStream, maximum: Int): ByteArray {
    val output = java.io.ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        // Checked before each append, so a total exactly equal to maximum is allowed; with
        // 8,384,512 bytes held, a further 8,192-byte read gives 8,392,704 and throws.
        requireVault(output.size() + read <= maximum, "File exceeds the supported size limit.")
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}
