/*
 * Reads and writes one .kdbx vault file over HTTPS WebDAV with Basic authentication. The
 * constructor validates the URL and credentials, and every HTTP call then goes through `request`,
 * which turns redirects, denied access and full storage into `VaultError` and caps how much of a
 * body is read. Reads are accepted only with a strong ETag, taken from the download or else from
 * HEAD or PROPFIND and then confirmed with conditional GETs. Writes are conditional on that ETag.
 * Until `probe` succeeds on a throwaway sibling file, `put` probes first, and each upload is read
 * back and compared byte for byte.
 */
package io.github.quatetix.passwords

import java.net.URI
import java.util.Base64
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Redirects are not followed, so a 3xx status reaches `request`, which rejects it instead of
 * silently using another location.
 */
fun webDavClient(): OkHttpClient = OkHttpClient.Builder()
    .protocols(listOf(Protocol.HTTP_1_1))
    .followRedirects(false)
    .followSslRedirects(false)
    .retryOnConnectionFailure(false)
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .writeTimeout(30, TimeUnit.SECONDS)
    .callTimeout(45, TimeUnit.SECONDS)
    .build()

class WebDav(
    endpoint: String,
    username: String,
    password: String,
    client: OkHttpClient = webDavClient(),
    private val work: VaultNetworkWork = VaultNetworkWork(),
) {
    // `bytes` is empty unless the response was a GET 200 or a PROPFIND 207. `etag` is null when
    // the header is absent or repeated.
    private class Response(val code: Int, val bytes: ByteArray, val etag: String?)

    // These settings are reapplied to any client passed in, so a caller cannot turn redirects or
    // retries back on. The connect, read and write timeouts stay as the supplied client has them.
    private val client: OkHttpClient = client.newBuilder()
        .protocols(listOf(Protocol.HTTP_1_1))
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .callTimeout(45, TimeUnit.SECONDS)
        .build()
    val endpoint: String
    private val authorization: String
    // This is set true only at the end of a fully passed `probe`, and set back to false when the
    // probe file cannot be removed. While it is false, `put` runs `probe` first.
    private var capable = false

    init {
        val uri = try {
            URI(endpoint)
        } catch (_: Exception) {
            throw VaultError("invalid", "Enter a complete HTTPS WebDAV vault URL ending in .kdbx.")
        }
        val path = uri.path
        requireVault(
            uri.scheme == "https" && uri.host.isNullOrBlank().not() && uri.userInfo == null &&
                uri.rawQuery == null && uri.rawFragment == null && path.endsWith(".kdbx") &&
                uri.normalize() == uri && !path.contains("/../") && !path.contains("/./"),
            "Use an HTTPS vault-file URL without credentials, query or fragment.",
        )
        // Basic authentication splits user and password at the first colon, so a colon in the
        // username would shift that split. CR and LF are refused as well.
        requireVault(
            username.isNotBlank() && ':' !in username && '\r' !in username &&
                '\n' !in username && password.isNotEmpty(),
            "Enter the WebDAV username and password.",
        )
        // The ASCII form percent-encodes any non-ASCII characters, so later request URLs and probe
        // paths derive from an encoded string.
        this.endpoint = uri.toASCIIString()
        authorization = "Basic " + Base64.getEncoder().encodeToString("$username:$password".toByteArray())
    }

    // `match` adds If-Match. `create` adds `If-None-Match: *`, so a PUT then succeeds only when no
    // resource exists at the URL yet.
    private fun request(
        method: String,
        url: String = endpoint,
        bytes: ByteArray? = null,
        match: String? = null,
        create: Boolean = false,
    ): Response {
        try {
            val request = Request.Builder().url(url)
                .header("Authorization", authorization)
                .header("Accept-Encoding", "identity")
                .header("Cache-Control", "no-cache")
                .apply {
                    if (match != null) header("If-Match", match)
                    if (create) header("If-None-Match", "*")
                    // Depth 0 limits PROPFIND to the target resource itself, not its children.
                    if (method == "PROPFIND") header("Depth", "0")
                }
                .method(
                    method,
                    bytes?.toRequestBody(
                        (if (method == "PROPFIND") "application/xml; charset=utf-8" else "application/octet-stream").toMediaType(),
                    ),
                )
                .build()
            return work.withCall(client.newCall(request)) { call -> call.execute().use { response ->
            if (response.code in 300..399) throw VaultError(
                "server",
                "WebDAV redirected the request. Use the final HTTPS URL.",
            )
            if (response.code == 401 || response.code == 403) throw VaultError(
                "authentication",
                "WebDAV denied access. Check the username, password and permissions.",
            )
            if (response.code == 507) throw VaultError(
                "quota",
                "WebDAV storage is full. Local changes are saved.",
            )
            // PROPFIND metadata is capped at 64 KiB and a vault download at 8 MiB, and the cap is
            // passed to `readBounded`.
            val limit = if (method == "PROPFIND") 64 * 1024 else 8 * 1024 * 1024
            Response(
                response.code,
                when {
                    // Only these two cases read the body. Status-only answers such as 404 or 412
                    // return empty bytes.
                    method == "GET" && response.code == 200 ||
                        method == "PROPFIND" && response.code == 207 -> response.body.byteStream()
                        .use { readBounded(it, limit) }
                    else -> ByteArray(0)
                },
                response.headers("ETag").singleOrNull(),
            )
        } }
        } catch (e: VaultError) {
            // A `VaultError` is rethrown unchanged so its category, such as authentication or
            // quota, survives. Any other exception becomes a network error after `work.check()`
            // runs.
            throw e
        } catch (_: Exception) {
            work.check()
            throw VaultError(
                "network",
                "Could not complete verified HTTPS WebDAV access. Local data is kept; retry when connected.",
            )
        }
    }

    // This accepts only a quoted opaque tag of 2 to 256 characters with printable ASCII and no
    // inner quote. For example, ` "abc" ` becomes `"abc"`, while the weak tag `W/"abc"` fails the
    // leading-quote test and yields null.
    private fun strong(etag: String?): String? {
        val value = etag?.trim(' ', '\t') ?: return null
        return value.takeIf {
            it.length in 2..256 && it.startsWith('"') && it.endsWith('"') &&
                it.drop(1).dropLast(1).all { c -> c.code in 0x21..0x7E && c != '"' }
        }
    }

    private fun missingValidator(): Nothing = throw VaultError(
        "server",
        "WebDAV supplied no usable strong ETag in its download, HEAD or DAV:getetag metadata. " +
            "Check that the URL uses the WebDAV service and any reverse proxy preserves ETags and " +
            "conditional requests. Local changes are saved; remote writes are blocked.",
    )

    // Without a strong ETag on the download, the validator is taken from HEAD or PROPFIND
    // and then confirmed with an impossible and a matching conditional read.
    private fun getAt(url: String, retries: Int = 3): Remote? {
        val response = request("GET", url)
        // A 404 means no vault exists, and the caller receives null.
        if (response.code == 404) return null
        if (response.code != 200) throw VaultError(
            "server",
            "WebDAV could not read the vault (HTTP ${response.code}).",
        )
        strong(response.etag)?.let { return Remote(response.bytes, it) }
        val tag = run {
            val head = request("HEAD", url)
            var validator = if (head.code == 200) strong(head.etag) else null
            if (validator == null) {
                // The PROPFIND body asks only for DAV:getetag, and `DavMetadata.etag` extracts it
                // for this URL from the 207 reply.
                val body = """<?xml version="1.0"?><d:propfind xmlns:d="DAV:"><d:prop><d:getetag/></d:prop></d:propfind>""".toByteArray()
                validator = request("PROPFIND", url, body).let { response ->
                    if (response.code == 207) strong(DavMetadata.etag(response.bytes, url)) else null
                }
            }
            // With no validator, the whole read restarts after `work.pause`. With the default of 3
            // retries that is up to four GET attempts before `missingValidator` throws. The
            // recursive result returns straight out of `getAt`.
            if (validator == null) {
                if (retries == 0) missingValidator()
                work.pause(1_100)
                return getAt(url, retries - 1)
            }
            validator
        }
        // A random quoted tag cannot match any revision, so a server that honours If-Match must
        // answer 412. Any other status means conditions are ignored and the tag proves nothing.
        val impossible = "\"aurora-impossible-${java.util.UUID.randomUUID()}\""
        val impossibleProbe = request("GET", url, null, impossible)
        if (impossibleProbe.code != 412) throw VaultError(
            "server",
            "WebDAV ignored a conditional read. Local data is kept; remote writes are blocked.",
        )
        // A 412 or 404 here means the file changed or vanished between the first download and the
        // metadata lookup.
        val conditional = request("GET", url, null, tag)
        if (conditional.code == 412 || conditional.code == 404) throw VaultError(
            "race",
            "WebDAV changed while reading its metadata. Local changes are saved; sync again.",
        )
        // The bytes returned come from this conditional read, not the first download, so the body
        // and `tag` describe the same revision.
        if (conditional.code == 200 && strong(conditional.etag).let { it == null || it == tag })
            return Remote(conditional.bytes, tag)
        throw VaultError("server", "WebDAV could not verify the downloaded revision. Local data is kept.")
    }

    fun get(): Remote? = getAt(endpoint)

    // A null `etag` makes the upload create-only, and otherwise it must match the current
    // revision. `beforePut` runs after any probe and before the upload is sent.
    fun put(bytes: ByteArray, etag: String?, beforePut: () -> Unit): Remote {
        if (!capable) probe()
        beforePut()
        val response = try {
            request("PUT", bytes = bytes, match = etag, create = etag == null)
        } catch (e: VaultError) {
            // A network failure may happen after the server stored the body. Re-reading and
            // finding identical bytes treats that upload as done. Errors from this re-read are
            // ignored and the original error is thrown.
            if (e.category == "network") {
                val acknowledged = try { get() } catch (_: Exception) { null }
                if (acknowledged?.bytes?.contentEquals(bytes) == true) return acknowledged
            }
            throw e
        }
        if (response.code == 412) throw VaultError(
            "race",
            "The server changed during sync. Local edits are saved; sync again.",
        )
        // Any other status gets the same read-back check before it counts as a failure.
        if (response.code !in setOf(200, 201, 204)) {
            val acknowledged = try { get() } catch (_: Exception) { null }
            if (acknowledged?.bytes?.contentEquals(bytes) == true) return acknowledged
            throw VaultError(
                "server",
                "WebDAV did not confirm the upload (HTTP ${response.code}). Local edits are saved.",
            )
        }
        // This read returns the server's own tag for the new revision. Different bytes mean
        // another writer replaced the file in between.
        val uploaded = get() ?: throw VaultError(
            "server",
            "Uploaded vault could not be verified. Local data is kept.",
        )
        if (!uploaded.bytes.contentEquals(bytes)) throw VaultError(
            "race",
            "The remote vault changed after upload. Sync again.",
        )
        return uploaded
    }

    fun probe() {
        val probeUrl = endpoint.substringBeforeLast('/').let { "$it/.aurora-probe-${java.util.UUID.randomUUID()}" }
        val value = java.util.UUID.randomUUID().toString()
        val bytes = value.toByteArray()
        var createdTag: String? = null
        try {
            val created = request("PUT", probeUrl, bytes, match = null, create = true)
            requireVault(
                created.code in setOf(200, 201, 204),
                "Cannot create a WebDAV capability probe.",
            )
            val read = getAt(probeUrl)
            requireVault(
                read?.bytes?.contentEquals(bytes) == true,
                "WebDAV probe read-back failed.",
            )
            // `createdTag` is set only after the read-back matches, so cleanup is attempted only
            // for a file known to be this probe's.
            createdTag = read!!.etag
            // Repeating the create-only PUT on the existing file must fail with 412.
            requireVault(
                request("PUT", probeUrl, bytes, match = null, create = true).code == 412,
                "WebDAV ignored a create precondition. Vault publication is blocked.",
            )
            // This uses the tag from the read-back and must succeed. The write may change the
            // file's ETag, which is why cleanup re-reads the current tag.
            val matching = request("PUT", probeUrl, bytes, match = createdTag)
            requireVault(
                matching.code in setOf(200, 201, 204),
                "WebDAV rejected a valid conditional write. Vault publication is blocked.",
            )
            val impossible = "\"aurora-impossible-${java.util.UUID.randomUUID()}\""
            val stale = request("PUT", probeUrl, bytes, match = impossible)
            requireVault(stale.code == 412, "WebDAV ignored a conditional write. Vault publication is blocked.")
            capable = true
        } catch (t: Throwable) {
            // Best-effort removal of the probe file; the original failure is rethrown either way.
            createdTag?.let { tag ->
                runCatching {
                    // The file is deleted only if it still holds the probe bytes, conditioned on
                    // its current ETag. A file already gone counts as removed.
                    val current = getAt(probeUrl)
                    current == null || (
                        current.bytes.contentEquals(bytes) &&
                            request("DELETE", probeUrl, match = current.etag).code in setOf(200, 204, 404)
                        )
                }.getOrDefault(false)
            }
            throw t
        }
        // After a passed probe, failing to remove the file undoes `capable` and throws, so `put`
        // does not go ahead.
        val removed = createdTag?.let { tag ->
            runCatching {
                val current = getAt(probeUrl)
                current == null || (
                    current.bytes.contentEquals(bytes) &&
                        request("DELETE", probeUrl, match = current.etag).code in setOf(200, 204, 404)
                    )
            }.getOrDefault(false)
        } ?: false
        if (!removed) {
            capable = false
            throw VaultError(
                "server",
                "WebDAV could not remove its owned capability probe. Grant access to create and remove files before syncing.",
            )
        }
    }

}
