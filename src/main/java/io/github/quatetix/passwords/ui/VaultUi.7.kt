package io.github.quatetix.passwords.ui

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import io.github.quatetix.shared.settings.AuroraTextAction
import io.github.quatetix.shared.settings.SettingsGroup
import io.github.quatetix.shared.settings.SettingsLink
import io.github.quatetix.shared.settings.SettingsPage

// Connection settings screen: import, WebDAV sync, biometric unlock, lock and about groups.
private const val APP = "Aurora Passwords"

@Composable
private fun ConnectionSettings(
    model: VaultModel,
    importCsv: () -> Unit,
    export: () -> Unit,
) {
    // Holds the master passphrase typed for vault creation; it is remembered across recompositions
    // but not saved across configuration changes.
    var jumpState by remember { mutableStateOf("") }
    var showDisconnectDialog by remember { mutableStateOf(false) }
    // The dialog is composed only while the flag is set; dismissing, cancelling or confirming all
    // clear it, and only confirming calls deleteWebDav.
    if (showDisconnectDialog) {
        AlertDialog(
            onDismissRequest = { showDisconnectDialog = false },
            confirmButton = {
                AuroraTextAction(
                    onClick = {
                        model.deleteWebDav()
                        showDisconnectDialog = false
                    },
                ) { Text("Disconnect") }
            },
            dismissButton = {
                AuroraTextAction(
                    onClick = { showDisconnectDialog = false },
                ) { Text("Cancel") }
            },
            title = { Text("Disconnect WebDAV?") },
            text = { Text("The local vault stays on this device.") },
        )
    }

    // Back leaves settings by clearing the model's settings flag rather than popping navigation.
    SettingsPage(title = APP, onBack = { model.setSettings(false) }) {
        SettingsGroup(title = "Import passwords") {
            // Import and export both require an unlocked vault and no running operation.
            SettingsLink(
                title = "Import CSV",
                subtitle = "Add passwords from a CSV export.",
                onClick = importCsv,
                enabled = model.state.unlocked && !model.busy,
            )
        }

        SettingsGroup(title = "WebDAV sync") {
            Text(
                text = "Use the same complete vault URL on both devices. Synology usernames do not need to be email addresses.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Uri keyboard with autocorrect off keeps the URL from being altered while typing.
            OutlinedTextField(
                value = model.endpoint,
                onValueChange = { model.endpoint = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Vault URL") },
                placeholder = { Text("https://nas.example/webdav/vault") },
                keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Uri),
                singleLine = true,
            )
            OutlinedTextField(
                value = model.username,
                onValueChange = { model.username = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Username") },
                singleLine = true,
            )
            SecretField("WebDAV password", model.transportPassword, { model.transportPassword = it })
            Text(
                "The WebDAV password stays in memory for this unlocked session.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Three exclusive states: no vault yet offers creation, an unlocked vault offers sync
            // and disconnect, and a locked existing vault only shows a hint.
            if (!model.state.exists) {
                SecretField(
                    "Vault master passphrase",
                    jumpState,
                    { jumpState = it },
                )
                // Creation is not gated on a non-empty passphrase here; any check on an empty
                // value is left to create.
                Button(onClick = { model.create(jumpState) }, enabled = !model.busy) {
                    Text("Create vault")
                }
            } else if (model.state.unlocked) {
                // Sync and disconnect share the busy gate, so neither can start while another
                // model operation runs.
                Button(onClick = { model.sync() }, enabled = !model.busy) { Text("Sync now") }
                OutlinedButton(onClick = { showDisconnectDialog = true }, enabled = !model.busy) { Text("Disconnect") }
            } else {
                Text("Unlock your local vault before syncing.")
            }
            // Shown whenever conflicts are reported, independent of the create/sync/unlock branch
            // above, so it can appear even while the vault is locked.
            if (model.conflicts > 0) Button(onClick = { model.sync(resolveConflict = true) }, enabled = !model.busy) { Text("Resolve conflict") }
            // The fixed 4 dp box reserves the progress bar's height, so the layout below does not
            // jump when busy toggles.
            Box(Modifier.fillMaxWidth().height(4.dp), contentAlignment = Alignment.TopStart) {
                if (model.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            Text(model.message, style = MaterialTheme.typography.bodySmall)
        }

        SettingsGroup(title = "Biometric unlock") {
            // Disabling takes priority over availability, so a device that lost its biometrics can
            // still turn the feature off.
            if (model.biometricEnabled) {
                SettingsLink(
                    title = "Disable biometric unlock",
                    subtitle = "Require the master passphrase on this device.",
                    onClick = { model.disableBiometric() },
                    enabled = !model.busy && !model.biometricBusy,
                )
            } else if (model.biometricAvailable) {
                // This state is remembered only while this branch is composed; once biometric
                // unlock is enabled the branch leaves composition and the typed passphrase is
                // dropped.
                var biometricMaster by remember { mutableStateOf("") }
                val activity = LocalActivity.current
                SecretField(
                    "Master passphrase",
                    biometricMaster,
                    { biometricMaster = it },
                    "biometric-master",
                )
                // The button is enabled only when an activity is present and the passphrase is
                // non-empty; the field is cleared right after the call so the passphrase does not
                // linger in composition state.
                Button(
                    onClick = { activity?.let { model.enableBiometric(it, biometricMaster); biometricMaster = "" } },
                    enabled = model.state.unlocked && !model.busy && !model.biometricBusy &&
                        biometricMaster.isNotEmpty() && activity != null,
                    modifier = Modifier.testTag("biometric-enable"),
                ) { Text("Enable biometric unlock") }
            } else {
                Text("Set up a strong fingerprint or face biometric in Android settings to enable this option.")
            }
            Text(
                "Device-only access, protected by Android Keystore. Your master passphrase remains the recovery method. Enrolling new biometrics requires setup again.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        SettingsGroup(title = "Lock and recovery") {
            SettingsLink(
                title = "Export encrypted backup",
                subtitle = "Save a copy of the encrypted vault.",
                onClick = export,
                enabled = model.state.unlocked && !model.busy,
            )
        }

        SettingsGroup(title = "About") {
            Text("AES-256-GCM local encryption. Passwords, domains, URLs, usernames, notes, files, icons, and WebDAV credentials are never transmitted in plaintext.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
