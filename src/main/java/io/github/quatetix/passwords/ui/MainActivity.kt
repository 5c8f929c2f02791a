/*
 * Hosts the vault UI, passes the activity's lifecycle and user-interaction callbacks on to the
 * shared VaultModel, and handles file access and the clipboard. Import goes through the system
 * document picker, and the model gets a way to open the chosen file. Export runs in two steps:
 * model.backup hands over the bytes, which are kept in pendingBackup, and then the create-document
 * picker is launched. Its result writes those bytes on a background thread.
 */
package io.github.quatetix.passwords.ui

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import java.util.UUID

class MainActivity : ComponentActivity() {
    val model: VaultModel by viewModels()
    /**
     * Holds the backup bytes only between the backup callback and the export picker's result.
     */
    private var pendingBackup: ByteArray? = null

    private val importCsv = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let {
            val resolver = applicationContext.contentResolver
            // The model receives a function that opens the stream rather than an open stream, so
            // the model decides when to read.
            model.selectImport { resolver.openInputStream(it) }
        }
    }
    private val export =
        registerForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
            val data = pendingBackup
            // Cleared before the uri check, so a cancelled picker does not keep the backup in
            // memory.
            pendingBackup = null
            if (uri != null && data != null) {
                // Writing happens off the main thread, and a failure is reported through
                // runOnUiThread so the Toast is shown on the UI thread.
                Thread {
                    try {
                        contentResolver.openOutputStream(uri, "w")?.use { it.write(data) }
                    } catch (failure: Exception) {
                        runOnUiThread {
                            Toast.makeText(this, "Backup could not be written.", Toast.LENGTH_LONG).show()
                        }
                    }
                }.start()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the window out of screenshots and the recent-apps preview.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        enableEdgeToEdge()
        setContent {
            AuroraTheme {
                VaultApp(
                    model = model,
                    copy = ::copySecret,
                    importCsv = { importCsv.launch(arrayOf("*/*")) },
                    export = {
                        model.backup { bytes ->
                            pendingBackup = bytes
                            export.launch("Aurora Passwords.kdbx")
                        }
                    },
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        model.enterForeground()
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        model.touch()
    }

    override fun onStop() {
        // The model is told before the superclass handles the stop.
        model.leaveForeground()
        super.onStop()
    }

    // Copies a secret marked as sensitive and clears it after 45 seconds,
    // unless another clip has replaced it in the meantime.
    internal fun copySecret(value: String) {
        val manager = applicationContext.getSystemService(ClipboardManager::class.java)!!
        // A random label lets the delayed check recognise this exact clip later.
        val label = "Aurora Passwords " + UUID.randomUUID()
        manager.setPrimaryClip(ClipData.newPlainText(label, value).apply {
            description.extras = PersistableBundle().apply {
                putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
            }
        })
        Handler(Looper.getMainLooper()).postDelayed({
            // The clip is cleared only if the primary clip still carries this label, so a clip
            // copied in the meantime is left alone. From Android 10 an app in the background reads
            // no description; the clip is then cleared, as it may still hold the secret.
            if (manager.primaryClipDescription.let { it == null || it.label?.toString() == label }) manager.clearPrimaryClip()
        }, 45_000)
    }
}
