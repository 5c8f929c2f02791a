/*
 * Copies an owner-only vault file into a private temporary folder, records a digest of its bytes,
 * and hands that copy to a VaultEngine. Each unlock or get rehashes the source file before and
 * after talking to the engine, so a source that changes mid-call aborts it. Both methods accept a
 * website only in exact origin form and return only entries whose URL has that same origin. close
 * stops the engine and deletes the folder, so callers must close every instance.
 */
package io.github.quatetix.passwords

import java.io.Closeable
import java.net.URI
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions

class CredentialSnapshot(private val source: Path, cache: Path) : Closeable {
    /**
     * The copy lives in a fresh folder under cache that only the owner can read, write or enter.
     */
    private val folder = Files.createTempDirectory(
        cache,
        "credential-",
        PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")),
    )
    private val fingerprint: String
    private val engine: VaultEngine

    init {
        // If reading, writing or engine start-up fails, the folder is deleted before the error is
        // rethrown, so a failed constructor leaves no copy behind.
        try {
            val bytes = readSource()
            fingerprint = digest(bytes)
            Files.write(folder.resolve("vault.kdbx"), bytes, StandardOpenOption.CREATE_NEW)
            Files.setPosixFilePermissions(folder.resolve("vault.kdbx"), PosixFilePermissions.fromString("rw-------"))
            engine = VaultEngine(folder)
        } catch (error: Exception) {
            folder.toFile().deleteRecursively()
            throw error
        }
    }

    private fun readSource(): ByteArray {
        // The source must be a regular file that is not a symlink, at most MAX_VAULT bytes, and
        // carry no group or others permission bits.
        requireVault(
            Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS) &&
                !Files.isSymbolicLink(source) &&
                Files.size(source) <= MAX_VAULT &&
                Files.getPosixFilePermissions(source).none {
                    it.name.startsWith("GROUP_") || it.name.startsWith("OTHERS_")
                },
            "Open your encrypted vault in Passwords first.",
        )
        return Files.newInputStream(source, LinkOption.NOFOLLOW_LINKS).use { input ->
            readBounded(input, MAX_VAULT)
        }
    }

    /**
     * Rereads and rehashes the source, failing if it no longer matches the bytes copied at
     * construction.
     */
    private fun current() {
        requireVault(digest(readSource()) == fingerprint, "Vault changed; choose the login again.")
    }

    fun unlock(master: String, website: String): List<Summary> {
        requireVault(origin(website) == website, "Use an exact secure website.")
        current()
        val unlocked = engine.execute(Request("unlock", passphrase = master))
        requireVault(unlocked.ok && unlocked.unlocked, "Unlock failed.")
        current()
        return engine.execute(Request("list")).entries
            .filter { !it.deleted && origin(it.url) == website }
    }

    fun get(id: String, website: String): Login {
        requireVault(origin(website) == website, "Invalid website.")
        current()
        val response = engine.execute(Request("get", id = id))
        val entry = response.entry
        requireVault(
            response.ok && entry != null && !entry.deleted && origin(entry.url) == website,
            "Login does not match this website.",
        )
        current()
        return entry!!
    }

    fun lock(): Long = engine.lockNow()
    override fun close() {
        engine.close()
        folder.toFile().deleteRecursively()
    }

    companion object {
        fun origin(raw: String): String? = try {
            val value = URI(raw)
            val host = value.host?.lowercase()
            if (raw.length > 8192 || value.scheme?.lowercase() != "https" || host.isNullOrEmpty() ||
                value.rawUserInfo != null || value.port !in -1..65535
            ) null else "https://$host${if (value.port == -1 || value.port == 443) "" else ":${value.port}"}"
        } catch (_: Exception) {
            null
        }
    }
}
