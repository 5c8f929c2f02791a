package io.github.quatetix.passwords.ui

import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.traversalIndex
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.github.quatetix.passwords.R
import io.github.quatetix.shared.settings.SettingsButton

@Composable
fun VaultApp(
    model: VaultModel,
    copy: (String) -> Unit,
    importCsv: () -> Unit,
    export: () -> Unit,
) {
    val activity = LocalActivity.current
    // Re-runs whenever the foreground session, lock state, biometric setting, busy flag or
    // settings screen changes, so automatic unlock is retried after each of these changes. Without
    // an activity the attempt is skipped, because biometric unlock needs one.
    LaunchedEffect(model.foregroundSession, model.foreground, model.state.exists, model.biometricEnabled, model.busy, model.settings) {
        if (activity != null) model.unlockAutomaticallyIfNeeded(activity)
    }
    val keyboards = LocalSoftwareKeyboardController.current
    // The keyboard is hidden once the vault unlocks, so it does not stay open over the library
    // after the master password is submitted.
    LaunchedEffect(model.state.unlocked) { if (model.state.unlocked) keyboards?.hide() }
    // Recreate the screen's state for each lock epoch.
    key(model.lockEpoch) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        if (model.settings) {
            ConnectionSettings(model, importCsv, export)
        } else {
        Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Aurora", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Surface(shape = RoundedCornerShape(28.dp), color = MaterialTheme.colorScheme.surfaceVariant, contentColor = MaterialTheme.colorScheme.onSurface) {
                    Row(verticalAlignment = Alignment.Top) {
                        if (model.state.unlocked) {
                            IconButton(onClick = model::lock, modifier = Modifier.testTag("lock")) { Icon(Icons.Default.Lock, stringResource(R.string.lock)) }
                            // When no transport password is set, the sync button opens settings
                            // instead of syncing. It is disabled while busy or while an editor is
                            // open, so a sync never runs under unsaved edits.
                            IconButton(onClick = { if (model.transportPassword.isEmpty()) model.settings = true else model.sync() }, enabled = !model.busy && model.editor == null) {
                                Icon(Icons.Default.Sync, stringResource(R.string.sync))
                            }
                        }
                        SettingsButton(onClick = { model.settings = true }, enabled = model.editor == null)
                    }
                }
            }
            Box(Modifier.fillMaxWidth().height(4.dp)) {
                if (model.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            if (model.message.isNotBlank()) Text(model.message, modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp).testTag("status"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, maxLines = 2)
            // Order matters: the locked check comes first, so an editor left open is never shown
            // while the vault is locked. The editor takes precedence over the library.
            when {
                !model.state.unlocked -> Unlock(this, model)
                model.editor != null -> LoginEditor(this, model, copy)
                else -> Library(this, model)
            }
        }
        }
        // The import review dialog is drawn outside the settings/main branch, so it appears over
        // either screen. Dismissing it by tapping outside is ignored while busy; this keeps a
        // commit in progress from being cancelled.
        model.importReview?.let { review ->
            AlertDialog(
                onDismissRequest = { if (!model.busy) model.cancelImport() },
                confirmButton = { TextButton(onClick = model::commitImport, modifier = Modifier.testTag("import-confirm"), enabled = !model.busy) { Text(stringResource(R.string.import_confirm)) } },
                dismissButton = { TextButton(onClick = model::cancelImport, modifier = Modifier.testTag("import-cancel"), enabled = !model.busy) { Text(stringResource(R.string.cancel)) } },
                title = { Text(stringResource(R.string.import_review_title)) },
                text = { Text("New logins: ${review.added} \u00b7 Exact duplicates skipped: ${review.duplicates}.\n\n${review.alternatives} differing logins will be kept separately. Existing logins and Trash stay intact.\n\n${review.verificationCodes} verification-code records will be preserved in encrypted notes. Code generation is not supported.\n\nThe source CSV is unencrypted. Remove it after verifying your import.") },
            )
        }
        }
    }
}

@Composable private fun Unlock(scope: ColumnScope, model: VaultModel) {
    val activity = LocalActivity.current
    // A vault that already exists is unlocked; otherwise the screen creates one, with confirmation
    // and an optional profile field.
    val mode = if (model.state.exists) UnlockMode.Unlock else UnlockMode.Create
    Column(Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(24.dp).testTag("vault-scroll"), verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(stringResource(if (mode == UnlockMode.Create) R.string.create_vault else R.string.unlock), style = MaterialTheme.typography.headlineMedium, maxLines = 2, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
        if (model.state.requires.appLockEncryption) Text(stringResource(R.string.secure_storage_required), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall, maxLines = 3, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
        // Done submits only in unlock mode. In create mode the IME action moves on to the confirm
        // field, and the confirm field's Done creates the vault.
        PasswordBox(model.masterPassword, model::updateMaster, mode == UnlockMode.Create, Modifier.testTag("master"), imeAction = if (mode == UnlockMode.Create) ImeAction.Next else ImeAction.Done, onDone = if (mode == UnlockMode.Unlock) model::unlock else null)
        if (mode == UnlockMode.Create) PasswordBox(model.confirmPassword, model::updateConfirm, true, Modifier.testTag("confirm"), imeAction = ImeAction.Done, onDone = model::createVault)
        if (mode == UnlockMode.Create) Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(model.profileEnabled, model::updateProfileEnabled)
            Text(stringResource(R.string.enable_ordered_profile), modifier = Modifier.weight(1f), maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
        if (mode == UnlockMode.Create && model.profileEnabled) PasswordBox(model.profile, model::updateProfile, mode == UnlockMode.Create, Modifier.testTag("profile"))
        // The button is enabled only when not busy and when app-lock encryption is present. The
        // master password needs at least 12 characters. In create mode the confirmation also needs
        // 12, and the profile needs at least 8 when enabled. For example, a 12-character master
        // with an 11-character confirmation keeps Save disabled. Whether the two match is not
        // checked here.
        Button(onClick = if (mode == UnlockMode.Create) model::createVault else model::unlock, enabled = !model.busy && model.state.requires.appLockEncryption && model.masterPassword.length >= 12 && (mode == UnlockMode.Unlock || (model.confirmPassword.length >= 12 && (!model.profileEnabled || model.profile.length >= 8))), modifier = Modifier.fillMaxWidth().testTag(if (mode == UnlockMode.Create) "create" else "unlock")) {
            Text(stringResource(if (mode == UnlockMode.Create) R.string.save else R.string.unlock))
        }
        if (mode == UnlockMode.Unlock && model.biometricEnabled && mode == UnlockMode.Unlock) {
            // If no activity is available the click does nothing, since biometric unlock is given
            // the activity.
            TextButton(onClick = { (activity ?: return@TextButton)?.let { f -> model.unlockWithBiometric(f) } }, enabled = !model.busy, modifier = Modifier.testTag("biometric-unlock")) { Icon(Icons.Default.Fingerprint, null); Spacer(Modifier.width(8.dp)); Text(stringResource(R.string.biometric_unlock)) }
        }
    }
}


private enum class UnlockMode { Create, Unlock }

@Composable private fun Library(scope: ColumnScope, model: VaultModel) {
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (!model.hasOrganizing) {
            // Only an empty filter field gets heading semantics and traversal index 1, which
            // changes its place in accessibility reading order. Once text is entered the plain
            // modifier is used.
            val modifier = if (model.filter.isBlank()) Modifier.semantics {
                traversalIndex = 1f
                heading()
            } else Modifier
            OutlinedTextField(model.filter, model::updateFilter, singleLine = true, modifier = modifier.fillMaxWidth().testTag("filter"), label = { Text(stringResource(R.string.vault_filter)) }, leadingIcon = { Icon(Icons.Default.Search, null) }, shape = RoundedCornerShape(24.dp))
        }
        // Switching between logins and trash cross-fades. The lambda's trash value is used instead
        // of reading model.showTrash, so the outgoing view keeps its own content during the fade.
        AnimatedContent(model.showTrash, transitionSpec = { fadeIn() togetherWith fadeOut() }, label = "vault-view") { trash ->
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) { Row(verticalAlignment = Alignment.CenterVertically) { Text(stringResource(if (trash) R.string.trash_title else R.string.logins_title), style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f)); FilledTonalButton(model::requestTrash, enabled = !model.busy && model.editor == null, modifier = Modifier.testTag(if (trash) "logins-view" else "trash-view"), contentPadding = PaddingValues(horizontal = 10.dp)) { Icon(if (trash) Icons.AutoMirrored.Filled.ArrowBack else Icons.Default.Delete, null); Spacer(Modifier.width(4.dp)); Text(stringResource(if (trash) R.string.logins_view else R.string.trash_title), maxLines = 1) }; if (!trash) FilledTonalButton(model::addLogin, enabled = !model.busy && model.editor == null, modifier = Modifier.testTag("add")) { Icon(Icons.Default.Add, null); Spacer(Modifier.width(4.dp)); Text(stringResource(R.string.add_login)) } }; OrganizingBar(model); if (trash) Trash(model) else Entries(this, model) }
        }
    }
}

@Composable private fun Entries(scope: ColumnScope, model: VaultModel) {
    val entries = model.visibleEntries
    // An empty visible list has two meanings: the vault has no entries at all, or the filter
    // matched nothing. Only the first offers a create button.
    if (entries.isEmpty()) {
        Column(Modifier.fillMaxWidth().padding(top = 40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(stringResource(if (model.entries.isEmpty()) R.string.empty_vault else R.string.no_results), maxLines = 2, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center, modifier = Modifier.testTag("empty-state"))
            if (model.entries.isEmpty()) { Spacer(Modifier.height(12.dp)); Button(model::addLogin, enabled = !model.busy && !model.readOnly && model.editor == null) { Icon(Icons.Default.Add, null); Spacer(Modifier.width(6.dp)); Text(stringResource(R.string.create_first_login)) } }
        }
    } else {
        LazyColumn(Modifier.fillMaxSize().testTag("entries"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Entries are keyed by id, so animateItem and per-row state follow an entry when the
            // list is filtered or reordered.
            items(entries, key = { it.id }) { entry ->
                ElevatedCard(onClick = { model.edit(entry) }, modifier = Modifier.fillMaxWidth().animateItem().semantics {
                    contentDescription = "Open ${entry.name.ifBlank { "login" }}"
                }) { if (model.selecting) Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(entry.id in model.selectedIds, { model.toggle(entry.id) }, Modifier.semantics { contentDescription = "Select ${entry.name.ifBlank { "login" }}" }.testTag("select-${entry.id}")); VaultIdentity(model, entry, model::edit, Modifier.weight(1f)) } else Row(verticalAlignment = Alignment.CenterVertically) { VaultIdentity(model, entry, model::edit, Modifier.weight(1f)); Spacer(Modifier.width(8.dp)); Row { IconButton({ model.edit(entry) }, enabled = !model.busy && !model.readOnly) { Icon(Icons.Default.Edit, stringResource(R.string.edit_login)) } } } }
            }
        }
    }
}

/**
 * Deleted entries are tinted with a translucent error container. Their cards are disabled while
 * busy, and restore and permanent delete are also disabled in read-only mode.
 */
@Composable private fun Trash(model: VaultModel) { val entries = model.deletedEntries; if (entries.isEmpty()) { Column(Modifier.fillMaxWidth().padding(top = 40.dp), horizontalAlignment = Alignment.CenterHorizontally) { Text(stringResource(R.string.trash_empty), textAlign = TextAlign.Center) } } else LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) { items(entries, key = { it.id }) { entry -> ElevatedCard(onClick = { model.edit(entry) }, modifier = Modifier.fillMaxWidth().animateItem(), colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.35f)), enabled = !model.busy) { Row(verticalAlignment = Alignment.CenterVertically) { Box(Modifier.weight(1f)) { VaultIdentity(model, entry, model::edit) }; Column(horizontalAlignment = Alignment.End) { FilledTonalButton(model::restore, enabled = !model.busy && !model.readOnly, modifier = Modifier.testTag("restore-${entry.id}")) { Text(stringResource(R.string.restore)) }; TextButton(model::deletePermanently, enabled = !model.busy && !model.readOnly, modifier = Modifier.testTag("delete-permanently-${entry.id}")) { Text(stringResource(R.string.delete_permanently)) } } } } } } }

/**
 * The secondary line falls back in order: username, then url, then first OTP label, then first
 * label. Blank username or url is skipped; if all are absent the line is omitted. The security
 * alert badge overrides the authenticator badge. At most two labels are shown as chips. A chip is
 * highlighted when the filter equals its label. Test tags include the view name so the same label
 * can be told apart in logins and trash.
 */
@Composable private fun VaultIdentity(model: VaultModel, entry: VaultEntry, edit: (VaultEntry) -> Unit, modifier: Modifier = Modifier) { Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) { Text(entry.name.ifBlank { "Untitled login" }, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis); val secondary = entry.effectiveUsername?.ifBlank { null } ?: entry.url.ifBlank { null } ?: entry.otpLabels.firstOrNull() ?: entry.labels.firstOrNull(); if (secondary != null) Text(secondary, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis); FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) { if (entry.securityAlert || entry.otpAccounts.isNotEmpty()) Text(if (entry.securityAlert) "Attention" else "Authenticator", maxLines = 1, modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)); entry.labels.take(2).forEach { label -> AssistChip(onClick = { model.selectLabel(label) }, label = { Text(label, maxLines = 1) }, colors = if (model.filter == label) AssistChipDefaults.assistChipColors(containerColor = MaterialTheme.colorScheme.secondaryContainer) else AssistChipDefaults.assistChipColors(), modifier = Modifier.testTag("label-$label-${if (entry.isDeleted) "trash" else "logins"}")) } } } }
