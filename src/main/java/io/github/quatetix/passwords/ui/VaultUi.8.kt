package io.github.quatetix.passwords.ui

import android.app.Activity
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.updateChangedFlags
import io.github.quatetix.shared.settings.SettingsLink

// State helpers, settings-section content and the wrappers that re-invoke the
// composables with updated change flags.
private fun setLoginField1(state: MutableState<String>, s: String) { state.value = s }
private fun setLoginField2(state: MutableState<String>, s: String) { state.value = s }
private fun setLoginField3(state: MutableState<String>, s: String) { state.value = s }
private fun setLoginField5(state: MutableState<String>, s: String) { state.value = s }
private fun setPasswordField(state: MutableState<String>, s: String) { state.value = s }
private fun vaultAppScope(
    model: VaultModel,
    onEvent: (String) -> Unit,
    onOpen: () -> Unit,
    onClose: () -> Unit,
    composer: Composer,
    changed: Int,
) {
    // Bit 0 is forced on before updateChangedFlags, so the re-invoked VaultApp is told to
    // recompose rather than skip; the same pattern recurs in the other scope wrappers.
    VaultApp(model, onEvent, onOpen, onClose, composer, updateChangedFlags(changed or 1))
}

private fun unlockScope(scope: ColumnScope, model: VaultModel, composer: Composer, changed: Int) {
    Unlock(scope, model, composer, updateChangedFlags(changed or 1))
}

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(state: MutableState<Boolean>, flag: Boolean) { state.value = flag }

private fun setUnlockInput(state: MutableState<String>, s: String) {
    state.value = s
}
private fun setUnlockConfirm(state: MutableState<String>, s: String) { state.value = s }
private fun secretFieldScope(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    enabled: Boolean,
    changed0: Int,
    changed1: Int,
    composer: Composer,
    changed: Int,
) {
    // Only changed0 gets the forced bit; changed1 is passed through as given, because it carries
    // the flags for the later parameters.
    SecretField(
        label,
        value,
        onValueChange,
        hint,
        enabled,
        composer,
        updateChangedFlags(changed0 or 1),
        changed1,
    )
}

private fun libraryScope(scope: ColumnScope, model: VaultModel, composer: Composer, changed: Int) {
    Library(scope, model, composer, updateChangedFlags(changed or 1))
}

@Composable
private fun exportSection(onExport: () -> Unit, model: VaultModel, scope: ColumnScope, composer: Composer, changed: Int) {
    Text(
        "Locks when leaving the app or after 5 minutes without interaction. Copies clear after 45 seconds when still owned by Aurora.",
        style = MaterialTheme.typography.bodySmall,
    )
    // Export is offered only while the vault is unlocked and the model is not busy, so no backup
    // is started on a locked or mid-operation vault.
    SettingsLink("Export encrypted backup", "Save a portable .kdbx copy. Keep the master passphrase separately.", onExport, null, model.state.unlocked && !model.busy)
}

@Composable
private fun importSection(
    onImport: () -> Unit,
    model: VaultModel,
    scope: ColumnScope,
    composer: Composer,
    changed: Int,
) {
    // Import uses the same unlocked-and-idle gate as export, since logins are added into the open
    // vault.
    SettingsLink("Import Apple Passwords CSV", "Review and add logins to your unlocked vault. Exact duplicates are skipped.", onImport, null, model.state.unlocked && !model.busy)
    val onSurfaceVariantX = MaterialTheme.colorScheme.onSurfaceVariant
    val bodySmallX = MaterialTheme.typography.bodySmall
    Text("Apple CSV exports are unencrypted. Remove the source after verifying the import. Verification-code data is preserved in encrypted notes; code generation is not supported.", color = onSurfaceVariantX, style = bodySmallX)
}

private fun loginEditorScope(
    scope: ColumnScope,
    model: VaultModel,
    onValueChange: (String) -> Unit,
    composer: Composer,
    changed: Int,
) {
    LoginEditor(scope, model, onValueChange, composer, updateChangedFlags(changed or 1))
}

private fun onPublishClick(model: VaultModel, state: MutableState<Boolean>) {
    // The flag is lowered before the publish sync starts, so the confirmation it controls closes
    // even if the sync call throws or runs long.
    setFlag(state, false)
    model.sync("publish")
}

private fun connectionSettingsScope(
    model: VaultModel,
    onOpen: () -> Unit,
    onExport: () -> Unit,
    composer: Composer,
    changed: Int,
) {
    ConnectionSettings(model, onOpen, onExport, composer, updateChangedFlags(changed or 1))
}

private fun remoteUrlValue(state: MutableState<String>): String = state.value
private fun setRemoteUrl(state: MutableState<String>, s: String) { state.value = s }
private fun openRemote(model: VaultModel, state: MutableState<String>) {
    // The field is read before it is cleared, so the sync call gets the entered URL while the
    // input box is already empty for the next recomposition.
    val next = remoteUrlValue(state)
    setRemoteUrl(state, "")
    model.sync("open_remote", next)
}
private fun readPassword(state: MutableState<String>): String = state.value
private fun setPassword(state: MutableState<String>, s: String) { state.value = s }
private fun unlockWith(model: VaultModel, activity: Activity, state: MutableState<String>) {
    // The passphrase is copied out first and the state is blanked before unlocking, so the typed
    // secret no longer sits in UI state while the model works; consumePassword = true hands the
    // only remaining copy to the model.
    val password = readPassword(state)
    setPassword(state, "")
    model.unlock(password, consumePassword = true, activity = activity)
}
