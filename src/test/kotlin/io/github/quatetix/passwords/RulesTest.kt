package io.github.quatetix.passwords

import app.keemobile.kotpass.cryptography.ProtectedStream
import app.keemobile.kotpass.models.XmlContext
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on: header preflight, XML and CSV checks, storage, DAV metadata, origins. */
class RulesTest {
    private fun vaultBytes(): ByteArray = EngineSession().use { it.create(); Files.readAllBytes(it.folder.resolve("vault.kdbx")) }

    // Rewrites the data of one outer header field (type, then a little-endian length).
    private fun ByteArray.withField(type: Int, change: (ByteArray) -> ByteArray): ByteArray {
        val input = ByteBuffer.wrap(this).order(ByteOrder.LITTLE_ENDIAN).position(12) as ByteBuffer
        while (true) {
            val start = input.position()
            val field = input.get().toInt()
            val data = ByteArray(input.int).also(input::get)
            if (field == type) {
                val replaced = change(data)
                val length = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(replaced.size).array()
                return copyOfRange(0, start + 1) + length + replaced + copyOfRange(input.position(), size)
            }
        }
    }

    private fun refused(block: () -> Unit): String = assertThrows(VaultError::class.java, block).category

    @Test fun preflightRefusesHeadersOutsideTheProfile() {
        val good = vaultBytes()
        VaultCodec.preflight(good)
        val altered = listOf(
            good.copyOf().also { it[8] = 0 },                                          // KDBX 4.0
            good.withField(2) { it.copyOf().also { id -> id[0] = 0xD6.toByte() } },    // another cipher
            good.withField(3) { byteArrayOf(1, 0, 0, 0) },                             // gzip
            good.withField(11) { String(it, Charsets.ISO_8859_1).replace("\u0001\u0000\u0000\u0000M", "\u0001\u0000\u0000\u0000m").toByteArray(Charsets.ISO_8859_1) },
            good.withField(0) { byteArrayOf(0x0D, 0x0A) },                             // end of header
            good.copyOf(100),
        )
        altered.forEach { assertEquals("invalid", refused { VaultCodec.preflight(it) }) }
    }

    @Test fun safeXmlRefusesEntitiesUnknownElementsAndAttributes() {
        val context = { _: app.keemobile.kotpass.models.Meta -> XmlContext.Decode(ProtectedStream(ByteArray(64))) }
        val root = "<Root><Group><UUID>AAAAAAAAAAAAAAAAAAAAAA==</UUID><Name>Passwords</Name></Group></Root>"
        fun parse(xml: String) = SafeXml.unmarshalContent(xml.toByteArray(), context)
        assertEquals("Passwords", parse("\uFEFF<?xml version=\"1.0\" encoding=\"utf-8\"?><KeePassFile><Meta/>$root</KeePassFile>").group.name)
        listOf(
            "<!DOCTYPE x [<!ENTITY e \"v\">]><KeePassFile>$root</KeePassFile>",
            "<KeePassFile><Meta><Binary/></Meta>$root</KeePassFile>",
            "<KeePassFile><Meta Protected=\"True\"/>$root</KeePassFile>",
            "<KeePassFile><Meta><Generator>a</Generator><Generator>b</Generator></Meta>$root</KeePassFile>",
            "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><KeePassFile>$root</KeePassFile>",
        ).forEach { assertThrows(Exception::class.java) { parse(it) } }
    }

    @Test fun appleCsvRefusesWhatItCannotRead() {
        fun parse(text: String) = AppleCsv.parse(text.toByteArray(Charsets.ISO_8859_1))
        listOf(
            "Title,URL,Username,Password\nCaf\u00e9,https://a.example,u,p\n",          // not UTF-8
            "Name,Website,Login\nA,https://a.example,u\n",                            // not an Apple export
            "Title,URL,Username,Password\n\"A,https://a.example,u,p\n",              // unterminated quote
            "Title,URL,Username,Password\nA,https://a.example,u\n",                  // short row
            "Title,URL,Username,Password\n,https://a.example,u,p\n",                 // no title
        ).forEach { assertEquals("invalid", refused { parse(it) }) }
        assertThrows(VaultError::class.java) { AppleCsv.read((ByteArray(2 * 1024 * 1024 + 1)).inputStream()) }
    }

    @Test fun storeRotatesThreeBackupsAndRefusesUnsafeFiles() {
        val folder = newFolder()
        VaultStore(folder).use { store ->
            (1..5).forEach { store.save(byteArrayOf(it.toByte())) }
            val kept = listOf("vault.kdbx", "previous.kdbx", "previous-2.kdbx", "previous-3.kdbx").map { store.read(it)[0].toInt() }
            assertEquals(listOf(5, 4, 3, 2), kept)
            assertEquals("invalid", refused { store.read("other.kdbx") })
            Files.setPosixFilePermissions(folder.resolve("previous.kdbx"), PosixFilePermissions.fromString("rw-r--r--"))
            assertEquals("invalid", refused { store.read("previous.kdbx") })
            Files.createSymbolicLink(folder.resolve("base.kdbx"), folder.resolve("vault.kdbx"))
            assertEquals("invalid", refused { store.read("base.kdbx") })
        }
        assertEquals("busy", VaultStore(folder).use { refused { VaultStore(folder) } })
        val open = Files.createTempDirectory("open").also { Files.setPosixFilePermissions(it, PosixFilePermissions.fromString("rwxr-xr-x")) }
        assertEquals("invalid", refused { VaultStore(open) })
    }

    @Test fun davMetadataReadsOnlyTheTargetsStrongOkEtag() {
        val target = "https://localhost:8443/dav/vault.kdbx"
        fun body(href: String = "/dav/vault.kdbx", status: String = "HTTP/1.1 200 OK", ns: String = "DAV:") =
            """<?xml version="1.0" encoding="utf-8"?><D:multistatus xmlns:D="$ns"><D:response xmlns:lp1="DAV:"><D:href>$href</D:href>""" +
                """<D:propstat><D:prop><lp1:getetag>"abc="</lp1:getetag></D:prop><D:status>$status</D:status></D:propstat></D:response></D:multistatus>"""
        assertEquals("\"abc=\"", DavMetadata.etag(body().toByteArray(), target))
        assertNull(DavMetadata.etag(body(href = "/dav/other.kdbx").toByteArray(), target))
        assertNull(DavMetadata.etag(body(status = "HTTP/1.1 404 Not Found").toByteArray(), target))
        assertNull(DavMetadata.etag(body(ns = "urn:other").toByteArray(), target))
        assertNull(DavMetadata.etag(("<!DOCTYPE x>" + body()).toByteArray(), target))
    }

    @Test fun onlyQuotedPrintableEtagsAreStrong() {
        val strong = WebDav::class.java.getDeclaredMethod("strong", String::class.java).apply { isAccessible = true }
        val dav = WebDav("https://localhost:8443/dav/vault.kdbx", "vault", "secret")
        assertEquals("\"qZk+Nk=\"", strong.invoke(dav, " \"qZk+Nk=\"\t"))
        listOf("W/\"qZk+Nk=\"", "qZk+Nk=", "\"a\"b\"", "\"a b\"", null).forEach { assertNull(strong.invoke(dav, it)) }
    }

    @Test fun originIsTheExactHttpsSite() {
        assertEquals("https://mail.example", CredentialSnapshot.origin("https://MAIL.example:443/inbox?x=1"))
        assertEquals("https://mail.example:8443", CredentialSnapshot.origin("https://mail.example:8443/"))
        listOf("http://mail.example", "https://user@mail.example", "mail.example", "https://").forEach { assertNull(CredentialSnapshot.origin(it)) }
        assertTrue(CredentialSnapshot.origin("https://" + "a".repeat(8200) + ".example") == null)
    }
}
