/*
 * An activity that is started for a result only by one fixed calling package signed with the same
 * certificate. It opens an encrypted vault file off the main thread and unlocks it with a master
 * passphrase or biometrics. It then lists the logins matched to the requested origin and returns
 * the chosen username and password together with the caller's origin and nonce. Vault work runs on
 * a single background executor, and results are posted back to the main handler, where Compose
 * state fields drive the screen. A volatile epoch counter is captured before each job and checked
 * when the job returns, so results that arrive after a stop or destroy are dropped.
 */
package io.github.quatetix.passwords.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import io.github.quatetix.passwords.CredentialSnapshot
import io.github.quatetix.passwords.Summary
import io.github.quatetix.shared.security.BiometricPassphrase
import io.github.quatetix.shared.settings.AuroraTextAction
import java.util.concurrent.Executors

class CredentialPickerActivity : ComponentActivity() {
    /**
     * A single thread, so opening, unlocking, fetching and closing the vault run one at a time in
     * submission order; the close queued by onDestroy therefore runs after any job already
     * waiting.
     */
    private val worker = Executors.newSingleThreadExecutor()

    /**
     * Carries worker results, the timeout and deferred prompts back to the UI thread; onDestroy
     * clears everything still queued on it.
     */
    private val main = Handler(Looper.getMainLooper())
    private lateinit var biometrics: BiometricPassphrase
    private var origin = ""
    /**
     * Not checked beyond its length here; it is echoed back unchanged in the result intent.
     */
    private var nonce = ""
    /**
     * Limits the automatic prompt to one per activity instance, whether it is triggered by the
     * vault becoming ready or by onResume; a manual tap also sets it.
     */
    private var automaticBiometricAttempted = false

    // Incremented on stop/destroy so that pending background results are discarded.
    @Volatile private var epoch = 0L

    /**
     * Volatile because the worker thread assigns it and both threads read it.
     */
    @Volatile private var session: CredentialSnapshot? = null
    private var ready by mutableStateOf(false)
    private var unlocked by mutableStateOf(false)
    /**
     * busy guards vault jobs and biometricBusy guards the system prompt; every action checks both,
     * so only one operation is in flight at a time.
     */
    private var busy by mutableStateOf(false)
    private var biometricBusy by mutableStateOf(false)
    private var message by mutableStateOf("Opening encrypted vault…")
    private var rows by mutableStateOf(emptyList<Summary>())
    private var master by mutableStateOf("")
    /**
     * Defaults to ticked, but it only leads to enrolment when biometrics are not yet configured.
     */
    private var remember by mutableStateOf(true)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set first so that every early finish below reports a canceled result.
        setResult(Activity.RESULT_CANCELED)
        // Keeps passphrases and credentials out of screenshots and off non-secure displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Rejects a recreated instance, a launch not made for a result (no calling activity), any
        // other package and any signature mismatch.
        val caller = callingActivity
        if (savedInstanceState != null || caller == null ||
            caller.packageName != "io.github.quatetix.browser" ||
            packageManager.checkSignatures(packageName, caller.packageName) != PackageManager.SIGNATURE_MATCH
        ) {
            finish()
            return
        }
        // The raw extra is normalized by CredentialSnapshot.origin, and a null result becomes
        // empty, which the next check rejects.
        origin = CredentialSnapshot.origin(intent.getStringExtra("origin").orEmpty()).orEmpty()
        nonce = intent.getStringExtra("nonce").orEmpty()
        // The nonce must be 16 to 128 characters inclusive, so a 15-character nonce finishes the
        // activity.
        if (origin.isEmpty() || nonce.length !in 16..128) {
            finish()
            return
        }
        biometrics = BiometricPassphrase(applicationContext)
        val generation = epoch
        worker.execute {
            try {
                val opened =
                    CredentialSnapshot(
                        filesDir.toPath().resolve("vault/vault.kdbx"),
                        noBackupFilesDir.toPath(),
                    )
                // If a stop happened while the file was being opened, the new snapshot is closed
                // at once instead of being stored.
                if (generation != epoch) {
                    opened.close()
                    return@execute
                }
                session = opened
                main.post {
                    // Checked again on the main thread, because a stop can fall between the post
                    // and its execution.
                    if (generation == epoch) {
                        ready = true
                        message = "Unlock and choose a login. The form will not be submitted."
                        promptAutomatically()
                    }
                }
            } catch (_: Exception) {
                // ready stays false on this path, so the unlock controls are never shown.
                main.post {
                    if (generation == epoch) {
                        message = "Open and sync your vault in Aurora Passwords first, then try again."
                    }
                }
            }
        }
        // Caps the picker at 60 seconds; unless a login was chosen first, it finishes with the
        // canceled result.
        main.postDelayed({ if (!isFinishing) finish() }, 60_000)
        setContent {
            AuroraTheme {
                Surface(Modifier.fillMaxSize()) {
                    Column(
                        modifier = Modifier.safeDrawingPadding().imePadding().padding(24.dp).verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            Text("Aurora Passwords", style = MaterialTheme.typography.titleLarge)
                            AuroraTextAction(onClick = { finish() }) { Text("Cancel") }
                        }
                        Text(origin, style = MaterialTheme.typography.titleMedium)
                        Text(message, modifier = Modifier.testTag("fill-status"))
                        if (ready && !unlocked) {
                            // The biometric button needs an existing enrolment, while the checkbox
                            // below appears only when biometrics are available but not yet
                            // enrolled.
                            if (biometrics.configured && biometrics.available) {
                                Button(
                                    onClick = { biometric() },
                                    enabled = !busy && !biometricBusy,
                                    modifier = Modifier.testTag("fill-biometric"),
                                ) { Text("Unlock with biometrics") }
                            }
                            OutlinedTextField(
                                value = master,
                                onValueChange = { master = it },
                                label = { Text("Master passphrase") },
                                modifier = Modifier.fillMaxWidth().testTag("fill-master"),
                                visualTransformation = PasswordVisualTransformation(),
                                singleLine = true,
                            )
                            if (!biometrics.configured && biometrics.available) {
                                Row(verticalAlignment = Alignment.Top) {
                                    Checkbox(checked = remember, onCheckedChange = { remember = it })
                                    Text("Use biometrics for future fills on this device")
                                }
                            }
                            // The field is cleared before the work starts; enrolment is requested
                            // only when the box is ticked and nothing is configured yet.
                            Button(
                                onClick = {
                                    val typed = master
                                    master = ""
                                    unlock(typed, remember && !biometrics.configured)
                                },
                                enabled = !busy && !biometricBusy && master.isNotEmpty(),
                                modifier = Modifier.testTag("fill-unlock"),
                            ) { Text("Unlock") }
                        }
                        if (busy || biometricBusy) CircularProgressIndicator()
                        // The test tag is built from each entry's title; the buttons are disabled
                        // while a fetch runs.
                        rows.forEach { entry ->
                            OutlinedButton(
                                onClick = { choose(entry.id) },
                                enabled = !busy,
                                modifier = Modifier.fillMaxWidth().testTag("fill-login:${entry.title}"),
                            ) {
                                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
                                    Text(entry.title)
                                    Text(entry.username, style = MaterialTheme.typography.bodyMedium)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Posted: the lifecycle reaches RESUMED only after onResume returns.
        main.post { promptAutomatically() }
    }

    /**
     * If this runs from the ready post before the lifecycle reaches RESUMED, it does nothing and
     * the post from onResume retries; the isInitialized check covers the path where onCreate
     * finished early and never assigned biometrics.
     */
    private fun promptAutomatically() {
        if (ready && !automaticBiometricAttempted && !busy && !biometricBusy && !unlocked &&
            ::biometrics.isInitialized && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
            biometrics.configured && biometrics.available
        ) {
            automaticBiometricAttempted = true
            biometric()
        }
    }

    /**
     * Asks the session for the entries matching the origin. A missing session throws "closed" and
     * takes the failure path. On success, the passphrase bytes are optionally enrolled for
     * biometrics before the list is shown.
     */
    private fun unlock(
        pass: String,
        enroll: Boolean = false,
    ) {
        if (busy || biometricBusy) return
        busy = true
        val generation = epoch
        worker.execute {
            val result =
                runCatching {
                    session?.unlock(pass, origin) ?: error("closed")
                }
            main.post {
                // Stale results are dropped without resetting busy, since onStop has already
                // finished the activity.
                if (generation != epoch) return@post
                busy = false
                result.fold(
                    onSuccess = { entries ->
                        if (enroll && biometrics.available) {
                            biometricBusy = true
                            // The list is shown whatever the enrolment outcome; an enrolment error
                            // then replaces the header message set by show.
                            biometrics.enroll(this, pass.toByteArray()) { error ->
                                if (generation != epoch) return@enroll
                                biometricBusy = false
                                show(entries)
                                error?.let { message = it }
                            }
                        } else {
                            show(entries)
                        }
                    },
                    onFailure = { message = "Unlock failed. Check your master passphrase; the vault is unchanged." },
                )
            }
        }
    }

    /**
     * Marks the vault unlocked and picks the header text; for example, an empty list gives the
     * no-match message instead of the prompt to choose.
     */
    private fun show(entries: List<Summary>) {
        rows = entries
        unlocked = true
        message = if (entries.isEmpty()) {
            "No login matches this exact HTTPS website and port."
        } else {
            "Choose a saved login"
        }
    }

    /**
     * Runs the system prompt and, on success, feeds the decoded passphrase into unlock without
     * enrolling again; on failure it shows the error text, or an empty string when there is none.
     */
    private fun biometric() {
        if (busy || biometricBusy) return
        automaticBiometricAttempted = true
        val generation = epoch
        biometricBusy = true
        biometrics.unlock(this) { passphrase, error ->
            try {
                if (generation == epoch) {
                    biometricBusy = false
                    if (passphrase == null) message = error.orEmpty() else unlock(String(passphrase))
                }
            } finally {
                // The returned buffer is zeroed in every case, including a stale callback where
                // the passphrase was never used.
                passphrase?.fill(0)
            }
        }
    }

    /**
     * Fetches the full login by id, checked against the same origin. On success it returns the
     * origin, nonce, username and password and finishes. A failure leaves the list in place with
     * an explanatory message.
     */
    private fun choose(id: String) {
        if (!unlocked || busy || biometricBusy) return

        val generation = epoch
        busy = true
        worker.execute {
            val result =
                runCatching {
                    session?.get(id, origin) ?: error("closed")
                }
            main.post {
                if (generation != epoch) return@post
                busy = false
                result.fold(
                    onSuccess = { login ->
                        setResult(
                            Activity.RESULT_OK,
                            Intent()
                                .putExtra("origin", origin)
                                .putExtra("nonce", nonce)
                                .putExtra("username", login.username)
                                .putExtra("password", login.password),
                        )
                        finish()
                    },
                    onFailure = { message = "The vault changed. Close this picker and choose the login again." },
                )
            }
        }
    }

    /**
     * Going to the background ends the picker: the epoch bump voids pending results, secret state
     * is cleared, any prompt is cancelled, and the session is locked before finishing.
     */
    override fun onStop() {
        epoch++
        master = ""
        rows = emptyList()
        unlocked = false
        if (::biometrics.isInitialized) biometrics.cancel()
        session?.lock()
        if (!isFinishing) finish()
        super.onStop()
    }

    /**
     * The epoch is bumped again for results still queued by the time of destroy.
     */
    override fun onDestroy() {
        epoch++
        session?.lock()
        // Closing is queued on the worker, so it runs after any in-flight vault job rather than
        // concurrently with it.
        worker.execute {
            session?.close()
            session = null
        }
        // shutdown still lets the queued close run, but rejects new tasks.
        worker.shutdown()
        // Drops the timeout and any result posts still pending, so none of them touch the finished
        // activity.
        main.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
