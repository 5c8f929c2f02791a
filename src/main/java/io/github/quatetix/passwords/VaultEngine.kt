/*
 * Runs every action of a local password vault: an encrypted KeePass 4 database kept by VaultStore,
 * with optional WebDAV sync and Apple CSV import. Mutable state (session, pending import, epoch,
 * closed flag, active network work) is guarded by one monitor, and each lock, unlock or commit
 * bumps the epoch and replaces the Session object. Slow steps such as key derivation, encoding and
 * network transfer run outside the monitor on a captured Session, then re-enter it and call check
 * so nothing is written if the vault was locked or changed meanwhile. execute dispatches action
 * strings and turns every failure into a status Reply.
 */
package io.github.quatetix.passwords

import app.keemobile.kotpass.database.KeePassDatabase
import app.keemobile.kotpass.database.header.KdfParameters
import app.keemobile.kotpass.models.Entry
import java.io.Closeable
import java.nio.file.Path
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.OkHttpClient

/**
 * Accepts an OkHttpClient for WebDAV; when none is passed, the default comes from webDavClient().
 */
internal class VaultEngine(root: Path, private val client: OkHttpClient = webDavClient()) : Closeable {
    /**
     * gate is the single monitor for session, pendingImport, epoch, closed and network; store
     * keeps the vault and its side files under root.
     */
    private val gate = Any(); private val store = VaultStore(root)
    /**
     * Null means locked; a non-null Session pairs the decoded database with the epoch it was
     * created at.
     */
    private var session: Session? = null
    /**
     * Holds logins reviewed by import_preview together with the Session they were computed
     * against; cleared on lock, unlock, close, cancel and every commit.
     */
    private var pendingImport: PendingImport? = null
    /**
     * epoch only grows; network is the cancellation handle of the sync in progress, if any.
     */
    private var epoch = 0L; private var closed = false; private var network: VaultNetworkWork? = null

    /**
     * Postfix epoch++ returns the old value, so with epoch 5 this returns 5 and leaves 6, which
     * makes any token taken earlier stale; it also cancels a running sync.
     */
    fun lockNow(): Long = synchronized(gate) { session = null; pendingImport = null; epoch++.also { network?.cancel() } }
    /**
     * Callers pass this value back as expectedEpoch so that a lock in between rejects the request.
     */
    fun operationToken(): Long = synchronized(gate) { epoch }
    /**
     * Returns the Session reference only; the caller works on it unlocked and must call check
     * before using the result.
     */
    private fun current(): Session = synchronized(gate) { session ?: throw VaultError("locked", "Unlock your vault to continue.") }
    /**
     * Must be called while holding gate; it compares Session identity, so any commit, unlock or
     * lock since the caller's current() fails it even if the data is equal.
     */
    private fun check(s: Session) { if (closed || session !== s) throw VaultError("locked", "Vault was locked or changed. Unlock and retry.") }
    /**
     * Bytes are encoded by the caller outside the lock; replacing the session here makes any other
     * operation still holding the old Session fail its own check, so two concurrent saves cannot
     * both land.
     */
    private fun commit(s: Session, db: KeePassDatabase.Ver4x, bytes: ByteArray) = synchronized(gate) { check(s); store.save(bytes); pendingImport = null; epoch++; session = Session(epoch, db) }

    /**
     * The default -1 skips the epoch comparison; any non-negative expectedEpoch must equal the
     * current epoch.
     */
    fun execute(request: Request, expectedEpoch: Long = -1L): Reply {
        return try {
            requireVault(request.protocol == 1, "Unsupported vault protocol version.")
            // myEpoch is the token that create, import_vault, unlock and the sync actions
            // re-verify after their slow steps.
            val myEpoch = synchronized(gate) { if (expectedEpoch >= 0 && epoch != expectedEpoch) throw VaultError("locked", "This operation was cancelled by a vault lock."); epoch }
            if (closed) throw VaultError("closed", "Vault is closed.")
            when (request.action) {
                "status" -> status()
                "create" -> create(request, myEpoch)
                "import_vault" -> importVault(request, myEpoch)
                "unlock" -> unlock(request.passphrase, myEpoch)
                "lock" -> { lockNow(); status("Vault locked.") }
                "list" -> list(request)
                "get" -> { val s = current(); val e = s.database.content.group.entries.firstOrNull { it.uuid.toString() == request.id } ?: throw VaultError("missing", "This login is no longer available."); synchronized(gate) { check(s); Reply(exists = true, unlocked = true, generation = s.epoch, entry = VaultCodec.login(e)) } }
                "save" -> save(request)
                "set_deleted" -> setDeleted(request)
                "generate" -> { val s = current(); val a = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789!@#%+=?"; val r = SecureRandom(); val p = CharArray(24) { a[r.nextInt(a.length)] }.concatToString(); synchronized(gate) { check(s); Reply(exists = true, unlocked = true, generation = s.epoch, generated = p) } }
                "import_preview" -> previewImport(request)
                "import_commit" -> import_(request)
                "import_cancel" -> { synchronized(gate) { pendingImport = null }; status("Import cancelled. Nothing was imported.") }
                "sync", "open_remote", "publish" -> sync(request, myEpoch)
                "backup" -> { val s = current(); synchronized(gate) { check(s); Reply(exists = true, unlocked = true, generation = s.epoch, blob = Base64.getEncoder().encodeToString(store.read())) } }
                else -> throw VaultError("invalid", "Unknown vault action.")
            }
        } catch (e: VaultError) { status(e.message ?: "", false, e.category) }
        catch (_: Exception) { status("The operation could not complete. Your existing vault and backups were kept.", false, "storage") }
    }

    /**
     * Used for both success and failure replies; exists, unlocked and generation always reflect
     * the state at the moment of the call.
     */
    private fun status(message: String = "", ok: Boolean = true, category: String = "") = synchronized(gate) { Reply(ok = ok, category = category, message = message, exists = store.exists(), unlocked = session != null, generation = epoch) }
    /**
     * The existence and epoch test runs before key derivation and again before saving, so a lock
     * or another create in between cancels it. The encoded bytes are decoded back and that result
     * becomes the session, proving the file opens with the passphrase before it is written.
     */
    private fun create(r: Request, starting: Long): Reply { synchronized(gate) { requireVault(!store.exists() && epoch == starting, "Vault creation is unavailable or cancelled.") }; requireVault(r.passphrase.length in 12..1024 && r.passphrase == r.confirmation, "Use a master passphrase of at least 12 characters and confirm it exactly."); val db = VaultCodec.create(r.passphrase); val bytes = VaultCodec.encode(db); val ready = VaultCodec.decode(bytes, db.credentials); synchronized(gate) { requireVault(epoch == starting && !store.exists(), "Vault setup changed; retry."); store.save(bytes); epoch++; session = Session(epoch, ready) }; return status("Vault created and encrypted locally.") }
    /**
     * The length cap applies to the Base64 text before decoding; decoding with the given
     * passphrase must succeed before anything is saved, and the stored bytes are the supplied
     * backup unchanged.
     */
    private fun importVault(r: Request, start: Long): Reply { synchronized(gate) { requireVault(!store.exists() && epoch == start, "A vault already exists or restoration was cancelled. Originals were kept.") }; requireVault(r.passphrase.length in 1..1024 && r.blob.length <= 11184812, "Invalid encrypted backup or passphrase."); val bytes = try { Base64.getDecoder().decode(r.blob) } catch (_: Exception) { throw VaultError("invalid", "Invalid encrypted backup.") }; val db = VaultCodec.decode(bytes, VaultCodec.credentials(r.passphrase)); synchronized(gate) { requireVault(epoch == start && !store.exists(), "Restoration was cancelled or a vault already exists. Originals were kept."); store.save(bytes); epoch++; session = Session(epoch, db) }; return status("Encrypted backup restored locally. Configure WebDAV separately.") }
    /**
     * Decoding checks the passphrase outside the lock; only the epoch is re-verified, and a
     * successful unlock drops any pending import.
     */
    private fun unlock(password: String, start: Long): Reply { requireVault(password.length in 1..1024, "Enter your master passphrase."); val db = VaultCodec.decode(store.read(), VaultCodec.credentials(password)); synchronized(gate) { requireVault(epoch == start, "Unlock was cancelled."); pendingImport = null; epoch++; session = Session(epoch, db) }; return status("Vault unlocked.") }
    /**
     * The trash flag must match exactly and the trimmed query matches case-insensitively within
     * title, username or URL, so " mail " matches a title "Gmail"; an empty query matches every
     * login. The reply generation is the Session epoch, which set_deleted later expects back.
     */
    private fun list(r: Request): Reply { val s = current(); val q = r.query.trim(); val logins = s.database.content.group.entries.map(VaultCodec::login).filter { it.deleted == r.trash && (q.isEmpty() || listOf(it.title, it.username, it.url).any { v -> v.contains(q, true) }) }.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.title }).map { Summary(it.id, it.title, it.username, it.url, it.deleted) }; return synchronized(gate) { check(s); Reply(exists = true, unlocked = true, generation = s.epoch, entries = logins) } }
    /**
     * An empty id creates a login; a non-empty id must exist and its revision must match,
     * otherwise missing or conflict. The old entry is removed by UUID and the new one appended, so
     * an edited login moves to the end of the entry list.
     */
    private fun save(r: Request): Reply { val s = current(); val input = r.entry ?: throw VaultError("invalid", "A login is required."); requireVault(validLogin(input), "Enter a title and keep fields within the supported size."); val existing = if (input.id.isEmpty()) null else s.database.content.group.entries.firstOrNull { it.uuid.toString() == input.id } ?: throw VaultError("missing", "This login is no longer available."); if (existing != null && VaultCodec.login(existing).revision != input.revision) throw VaultError("conflict", "This login changed. Reopen it before saving."); val entry = VaultCodec.entry(input, existing); val entries = (s.database.content.group.entries.filterNot { it.uuid == entry.uuid } + entry); val db = s.database.copy(content = s.database.content.copy(group = s.database.content.group.copy(entries = entries))); commit(s, db, VaultCodec.encode(db)); return status(if (input.deleted) "Login moved to Trash." else "Login saved and encrypted.") }
    /**
     * All-or-nothing: expectedGeneration must equal the Session epoch from a prior list, every id
     * must exist, and none may already have the target state. For example, trashing two logins
     * where one is already in Trash fails with conflict and changes nothing. Only the deleted flag
     * changes; the revision is passed through unchanged.
     */
    private fun setDeleted(r: Request): Reply { val s = current(); requireVault(r.ids.isNotEmpty() && r.ids.size <= 10000 && r.ids.distinct().size == r.ids.size, "Select between 1 and 10000 distinct logins."); if (r.expectedGeneration != s.epoch) throw VaultError("conflict", "The vault changed. Select the logins again before applying."); val selected = r.ids.toSet(); val current = s.database.content.group.entries.filter { it.uuid.toString() in selected }; if (current.size != selected.size || current.any { VaultCodec.login(it).deleted == r.deleted }) throw VaultError("conflict", "The selected logins changed. Refresh the list and select them again."); val updated = s.database.content.group.entries.map { entry -> if (entry.uuid.toString() in selected) { val login = VaultCodec.login(entry); VaultCodec.entry(Login(login.id, login.title, login.username, login.password, login.url, login.notes, r.deleted, login.revision), entry) } else entry }; val db = s.database.copy(content = s.database.content.copy(group = s.database.content.group.copy(entries = updated))); commit(s, db, VaultCodec.encode(db)); val label = if (selected.size == 1) "login" else "logins"; return status(if (r.deleted) "${selected.size} $label moved to Trash." else "${selected.size} $label restored.") }
    /**
     * Any older pending import is dropped first, and the decoded CSV bytes are zeroed in finally
     * even when parsing throws. Duplicate sets are seeded from non-trashed logins only, so a
     * trashed identical login does not block an import.
     */
    private fun previewImport(r: Request): Reply { val s = current(); synchronized(gate) { check(s); pendingImport = null }; requireVault(r.blob.length <= 2796204, "Choose a CSV file smaller than 2 MiB."); val bytes = try { Base64.getDecoder().decode(r.blob) } catch (_: Exception) { throw VaultError("invalid", "The selected CSV could not be read.") }; val parsed = try { AppleCsv.parse(bytes) } finally { bytes.fill(0) }; val active = s.database.content.group.entries.map(VaultCodec::login).filterNot { it.deleted }; val passwords = active.map(::importCredentialFingerprint).toMutableSet(); val siteUsers = active.map { it.url to it.username }.toMutableSet(); val imported = mutableListOf<Login>(); var duplicates = 0; var siteConflicts = 0
        // Exact duplicates are skipped; a new login sharing URL and username with an existing one is only counted.
        parsed.forEach { login -> if (!passwords.add(importCredentialFingerprint(login))) duplicates++ else { if (!siteUsers.add(login.url to login.username)) siteConflicts++; imported += login } }
        // Counts every existing entry, Trash included, plus the new logins, not the skipped
        // duplicates: 2,990 existing and 11 new gives 3,001 and is rejected.
        requireVault(s.database.content.group.entries.size + imported.size <= 3000, "This import exceeds the vault limit of 3,000 entries including Trash. Nothing was imported.")
        // A CSV whose rows are all duplicates passes this check with nothing to import;
        // import_commit then reports that all logins already exist.
        requireVault(parsed.isNotEmpty(), "The CSV contains no logins.")
        // The random token must be echoed as the request id on import_commit, and the pending
        // import is bound to this exact Session; the last count is of logins whose notes contain
        // the verification-code marker.
        val token = UUID.randomUUID().toString(); val review = ImportReview(token, imported.size, duplicates, siteConflicts, imported.count { "Apple verification code (OTPAuth; code generation is not supported):\n" in it.notes }); return synchronized(gate) { check(s); pendingImport = PendingImport(s, review, imported); Reply(exists = true, unlocked = true, generation = s.epoch, importReview = review) }
    }
    /**
     * Exact, case-sensitive comparison of the five text fields; the deleted flag and revision are
     * not part of it.
     */
    private fun importCredentialFingerprint(login: Login): List<String> = listOf(login.title, login.username, login.password, login.url, login.notes)
    /**
     * The pending import is consumed before any work, so a failed commit needs a new preview; both
     * the Session identity and the token must match.
     */
    private fun import_(r: Request): Reply { val s = current(); val pending = synchronized(gate) { val p = pendingImport; requireVault(p != null && p.session === s && p.review.token == r.id, "The vault or import review changed. Choose the CSV again before importing."); pendingImport = null; p!! }; if (pending.entries.isEmpty()) return status("All logins already exist. Nothing was imported.")
        // Previewed logins become fresh entries appended after the existing ones; commit rechecks
        // the session before saving.
        val entries = s.database.content.group.entries + pending.entries.map { VaultCodec.entry(it, null) }; val db = s.database.copy(content = s.database.content.copy(group = s.database.content.group.copy(entries = entries))); commit(s, db, VaultCodec.encode(db)); return status("Imported logins: ${pending.entries.size}. Encrypted locally. Remove the unencrypted source CSV when finished.") }
    /**
     * A missing link.json means the vault has never been linked; the link records the endpoint and
     * the digest of the last synced file.
     */
    private fun link(): Link? = if (!store.exists("link.json")) null else try { wire.decodeFromString<Link>(String(store.read("link.json"))) } catch (_: Exception) { throw VaultError("recovery", "Sync metadata is unreadable. Local vault and backups were kept.") }
    /**
     * Registering the work lets lockNow and close cancel it; finally clears the slot only if it
     * still holds this sync's handle.
     */
    private fun sync(r: Request, token: Long): Reply { val active = synchronized(gate) { requireVault(!closed && epoch == token, "Sync was cancelled."); VaultNetworkWork().also { network = it } }; try { return synchronize(r, token, active) } finally { synchronized(gate) { if (network === active) network = null } } }
    /**
     * open_remote needs no local vault and the unchanged epoch, both checked before and after the
     * download. The remote file is saved as the vault and as base.kdbx, and its digest becomes the
     * link's base hash.
     */
    private fun synchronize(r: Request, token: Long, active: VaultNetworkWork): Reply { val webDav = WebDav(r.endpoint, r.username, r.transportPassword, client, active); val linked = link(); requireVault(linked == null || linked.endpoint == webDav.endpoint, "This vault is linked to another WebDAV URL. Open a separate vault instead of replacing its sync destination."); if (r.action == "open_remote") { synchronized(gate) { requireVault(!store.exists() && epoch == token, "Remote opening is unavailable or cancelled.") }; requireVault(r.passphrase.length in 1..1024, "Enter the vault master passphrase."); val remote = webDav.get() ?: throw VaultError("missing", "No vault exists at that WebDAV URL."); val db = VaultCodec.decode(remote.bytes, VaultCodec.credentials(r.passphrase)); synchronized(gate) { requireVault(epoch == token && !store.exists(), "Remote opening was cancelled."); store.save(remote.bytes); store.write("base.kdbx", remote.bytes); store.write("link.json", wire.encodeToString(Link(webDav.endpoint, digest(remote.bytes))).toByteArray()); session = Session(epoch + 1, db); epoch++ }; return status("Encrypted WebDAV vault opened.") }
        // A server copy matching one of the kept local backups is treated as a rollback.
        val s = current(); val remote = webDav.get(); if (remote != null && linked != null && digest(remote.bytes) != linked.baseHash && listOf("previous.kdbx", "previous-2.kdbx", "previous-3.kdbx").any { store.exists(it) && remote.bytes.contentEquals(store.read(it)) }) throw VaultError("rollback", "WebDAV returned a known older vault. Local data is kept; review the server's restored version before syncing.")
        // Set when the local file is unchanged since the last sync, so the remote bytes are
        // adopted as they are instead of being re-encoded.
        var unchangedRemote: ByteArray? = null
        // Missing remote: only publish on an unlinked vault continues, probing the server and
        // uploading the local database. Remote identical to the local file: nothing to merge.
        // Otherwise the remote is decoded with the local credentials and must share the root group
        // UUID, Argon2 settings, metadata and root group fields apart from entries.
        val next = if (remote == null) if (r.action == "publish" && linked == null) { webDav.probe(); s.database } else throw VaultError("missing", "Remote vault is missing. Local data is kept. Use Create remote vault only for a new destination.") else if (remote.bytes.contentEquals(store.read())) s.database else { val other = VaultCodec.decode(remote.bytes, s.database.credentials); requireVault(other.content.group.uuid == s.database.content.group.uuid, "This URL contains another vault. Use Open from WebDAV on a new app profile."); requireVault(synchronizeSettings(other) == synchronizeSettings(s.database) && other.content.meta == s.database.content.meta && other.content.group.copy(entries = emptyList()) == s.database.content.group.copy(entries = emptyList()), "Vault settings changed on another client. Automatic settings migration is not supported; originals were kept.")
            // The base is trusted only when its digest equals the link's base hash; otherwise
            // merge runs with no ancestor.
            val base = if (store.exists("base.kdbx") && linked?.baseHash == digest(store.read("base.kdbx"))) VaultCodec.decode(store.read("base.kdbx"), s.database.credentials) else null
            // A changed remote login that equals an older local history revision is treated as a rollback.
            if (base != null && linked != null && digest(remote.bytes) != linked.baseHash) { val current = s.database.content.group.entries.associateBy { it.uuid }; val known = base.content.group.entries.associateBy { it.uuid }
                // Logins are compared as serialized JSON. A remote entry equal to its base version
                // is unchanged and never flagged; otherwise matching any history item of the local
                // entry with the same UUID aborts the sync.
                other.content.group.entries.forEach { remoteCandidate -> val remoteCandidateLogin = wire.encodeToString(VaultCodec.login(remoteCandidate)); val newer = known[remoteCandidate.uuid]?.let { wire.encodeToString(VaultCodec.login(it)) == remoteCandidateLogin } == true; if (!newer && current[remoteCandidate.uuid]?.history.orEmpty().any { wire.encodeToString(VaultCodec.login(it)) == remoteCandidateLogin }) throw VaultError("rollback", "WebDAV returned a known older login revision. Local data is kept; review the server restore before syncing.") } }
            // Without choice both, any conflict stores the remote file as remote.kdbx and returns
            // a conflict reply without touching the session or epoch. If the local file still
            // matches the base hash, the remote database and bytes are taken as they are.
            val merge = merge(s.database, other, base, r.choice == "both"); if (merge.second > 0 && r.choice != "both") { synchronized(gate) { check(s); store.write("remote.kdbx", remote.bytes) }; return Reply(generation = s.epoch, category = "conflict", message = "Logins changed on both devices. Keep both versions to preserve every alternative.", exists = true, unlocked = true, conflicts = merge.second) }; if (base != null && linked != null && digest(store.read()) == linked.baseHash) { unchangedRemote = remote.bytes; other } else merge.first }
        val output = unchangedRemote ?: if (next === s.database && remote != null && remote.bytes.contentEquals(store.read())) remote.bytes else VaultCodec.encode(next)
        // Stops before any upload if the vault was locked or changed during the merge.
        synchronized(gate) { check(s) }
        // Uploads only when the remote is missing or differs, passing the remote ETag (null when
        // absent) and a callback that rechecks the session; committed is what the server ends up
        // holding.
        val committed = if (remote == null || !remote.bytes.contentEquals(output)) webDav.put(output, remote?.etag) { synchronized(gate) { check(s) } } else remote
        // The local file is rewritten only if it differs; base.kdbx and the link are reset to the
        // committed bytes so the next sync merges from here.
        synchronized(gate) { check(s); if (!store.read().contentEquals(committed.bytes)) store.save(committed.bytes); store.write("base.kdbx", committed.bytes); store.write("link.json", wire.encodeToString(Link(webDav.endpoint, digest(committed.bytes))).toByteArray()); pendingImport = null; epoch++; session = Session(epoch, next) }
        return status("Up to date with WebDAV.") }
    /**
     * The cast requires Argon2 KDF parameters; any other KDF throws ClassCastException, which
     * execute reports as a storage failure.
     */
    private fun synchronizeSettings(database: KeePassDatabase.Ver4x): List<String> = (database.header.kdfParameters as KdfParameters.Argon2).let { k -> listOf(k.variant.name, k.version.toString(), k.memory.toString(), k.iterations.toString(), k.parallelism.toString()) }
    /**
     * A null database gives an empty map, so with no base every ancestor lookup is null.
     */
    private fun mergeKeyed(database: KeePassDatabase.Ver4x?) = (database?.content?.group?.entries.orEmpty()).associateBy { it.uuid }
    /**
     * A null entry gives a null fingerprint, so two sides that both lack an entry compare equal.
     */
    private fun mergeFingerprint(entry: Entry?) = entry?.let { digest(wire.encodeToString(VaultCodec.login(it)).toByteArray()) }
    // Three-way merge by entry UUID against the last synced base; returns the merged database and the conflict count.
    private fun merge(local: KeePassDatabase.Ver4x, remote: KeePassDatabase.Ver4x, base: KeePassDatabase.Ver4x?, keepBoth: Boolean): Pair<KeePassDatabase.Ver4x, Int> { val first = mergeKeyed(local); val second = mergeKeyed(remote); val ancestor = mergeKeyed(base); var conflicts = 0; val entries = (first.keys + second.keys).sortedBy { it.toString() }.flatMap { id ->
            val a = first[id]; val b = second[id]; val common = ancestor[id]; val fa = mergeFingerprint(a); val fb = mergeFingerprint(b); val fc = mergeFingerprint(common)
            // Removed on one side but present in the base counts as a conflict and keeps the
            // survivor; removed on both keeps the base copy. Otherwise equal sides keep local, an
            // unchanged local takes remote, and an unchanged remote keeps local, so an entry new
            // on one side alone wins. Changed on both sides keeps local plus, with keepBoth, a new
            // entry built from the remote login and titled "(other device)".
            if (common != null && (a == null || b == null)) { conflicts++; listOf(a ?: b ?: common) }
            else if (fa == fb) listOfNotNull(a)
            else if (fa == fc) listOfNotNull(b) else if (fb == fc) listOfNotNull(a) else { conflicts++; listOfNotNull(a, if (b != null && keepBoth) VaultCodec.entry(VaultCodec.login(b).let { Login(title = "${it.title.take(230)} (other device)", username = it.username, password = it.password, url = it.url, notes = it.notes, deleted = it.deleted) }, null).copy(history = b.history) else null) }
        }; return local.copy(content = local.content.copy(group = local.content.group.copy(entries = entries))) to conflicts }

    /**
     * Raises the locked error unless a session exists; the bytes are the stored encrypted file,
     * never re-encoded.
     */
    fun encryptedBackup(): ByteArray = synchronized(gate) { current(); store.read() }
    /**
     * Idempotent; bumping the epoch and dropping the session makes every in-flight operation fail
     * its next check before it can write.
     */
    override fun close() = synchronized(gate) { if (!closed) { session = null; pendingImport = null; epoch++; closed = true; network?.cancel(); store.close() } }
}
