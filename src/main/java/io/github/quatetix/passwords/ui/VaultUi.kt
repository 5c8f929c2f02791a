/*
 * Draws the whole vault interface in Compose from one VaultModel. The settings screen can replace
 * everything, and otherwise a top bar and status line sit above one of three screens: unlock,
 * login editor or library. Composables read model properties such as state, editor, busy, rows and
 * message, and write back either through model methods or by setting model flags such as settings,
 * trash and query. Recomposition then picks the next screen from those values. Text typed on a
 * screen lives in remembered MutableState objects changed through small setter helpers, and
 * passphrases are copied out and blanked before they reach the model. Everything below is keyed on
 * lockEpoch, so a new epoch discards all of that remembered state at once.
 */
package io.github.quatetix.passwords.ui

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.traversalIndex
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import io.github.quatetix.passwords.Login
import io.github.quatetix.passwords.R
import io.github.quatetix.passwords.Summary
import io.github.quatetix.shared.settings.AuroraTextAction
import io.github.quatetix.shared.settings.SettingsButton
import io.github.quatetix.shared.settings.SettingsGroup
import io.github.quatetix.shared.settings.SettingsLink
import io.github.quatetix.shared.settings.SettingsPage
import java.time.Year

/**
 * Root composable. The copy, importCsv and export callbacks come from the host and are passed down
 * unchanged: copy reaches the editor's copy button, and the other two reach the settings sections.
 * Screen choice depends on model.settings first, then on whether the vault is unlocked, then on
 * whether an editor is open.
 */
@Composable
fun VaultApp(
    model: VaultModel,
    copy: (String) -> Unit,
    importCsv: () -> Unit,
    export: () -> Unit,
) {
    // LocalActivity can be null when this tree is not hosted by an activity. In that case the
    // automatic unlock attempt below is skipped entirely.
    val activity = LocalActivity.current
    // The effect restarts whenever any of the six keys changes, so automatic unlock is
    // reconsidered after the session, foreground state, vault existence, biometric setting, busy
    // flag or settings flag changes. The model decides whether an attempt is actually made.
    LaunchedEffect(model.foregroundSession, model.foreground, model.state.exists, model.biometricEnabled, model.busy, model.settings) {
        if (activity != null) model.unlockAutomaticallyIfNeeded(activity)
    }
    val keyboards = LocalSoftwareKeyboardController.current
    // The effect is keyed on unlocked, so it runs once per change of that value and hides the soft
    // keyboard only when the new value is true. The controller may be null, and then nothing
    // happens.
    LaunchedEffect(model.state.unlocked) { if (model.state.unlocked) keyboards?.hide() }
    // Recreate the screen's state for each lock epoch.
    key(model.lockEpoch) {
        // The Surface and the import dialog below both sit inside the key block, so the dialog is
        // drawn over whichever screen is showing, settings included.
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // While settings is true, the settings page takes the whole surface and no top bar is
        // drawn above it.
        if (model.settings) {
            ConnectionSettings(model, importCsv, export)
        } else {
        // safeDrawingPadding keeps the column clear of the system bars, and imePadding shrinks it
        // above the on-screen keyboard so the lower fields stay reachable.
        Column(Modifier.fillMaxSize().safeDrawingPadding().imePadding()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Aurora", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Surface(shape = RoundedCornerShape(28.dp), color = MaterialTheme.colorScheme.surfaceVariant, contentColor = MaterialTheme.colorScheme.onSurface) {
                    Row(verticalAlignment = Alignment.Top) {
                        if (model.state.unlocked) {
                            // Lock and sync appear only after unlock, and model::lock is passed as
                            // a bound reference.
                            IconButton(onClick = model::lock, modifier = Modifier.testTag("lock")) { Icon(Icons.Default.Lock, stringResource(R.string.lock)) }
                            // Without a WebDAV password held in memory, the sync button opens
                            // settings instead of syncing, so the password can be entered there
                            // first. The button is disabled while busy or while a login is being
                            // edited.
                            IconButton(onClick = { if (model.transportPassword.isEmpty()) model.settings = true else model.sync() }, enabled = !model.busy && model.editor == null) {
                                Icon(Icons.Default.Sync, stringResource(R.string.sync))
                            }
                        }
                        // Settings cannot be opened while an editor is present, because opening it
                        // would replace the editor screen.
                        SettingsButton(onClick = { model.settings = true }, enabled = model.editor == null)
                    }
                }
            }
            // The box always takes 4 dp, so the layout below does not shift when the progress bar
            // appears or disappears.
            Box(Modifier.fillMaxWidth().height(4.dp)) {
                if (model.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            // The status line shows only when the message has visible characters and is cut to two
            // lines; the "status" tag identifies it.
            if (model.message.isNotBlank()) Text(model.message, modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp).testTag("status"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, maxLines = 2)
            // Order matters here: the lock check comes first, so a leftover editor is never shown
            // while the vault is locked, and an open editor then takes precedence over the
            // library.
            when {
                !model.state.unlocked -> Unlock(this, model)
                model.editor != null -> LoginEditor(model, copy)
                else -> Library(model)
            }
        }
        }
        // The review dialog shows whenever importReview is non-null. Outside taps are ignored
        // while busy, and both buttons are disabled while busy, so a commit and a cancel can never
        // overlap a running operation. The counts are put straight into the text; for example,
        // added 3 and duplicates 1 read "New logins: 3 · Exact duplicates skipped: 1."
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

/**
 * The passphrase-only unlock screen that VaultApp uses. The scope parameter only gives the call
 * site a way to pass its column; layout is done by the Column inside.
 */
@Composable private fun Unlock(scope: ColumnScope, model: VaultModel) {
    // Activity is handed to unlockWith and the biometric button. When it is null, the passphrase
    // unlock still runs with a null activity, while the biometric button does nothing.
    val activity = LocalActivity.current
    // A vault that already exists is unlocked; otherwise the screen creates one, with confirmation.
    val mode = if (model.state.exists) UnlockMode.Unlock else UnlockMode.Create
    // Both fields use plain remember, so typed text survives recomposition but not recreation of
    // the activity. The lockEpoch key in VaultApp also resets them.
    val master = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    // The scroll state and imePadding let the column scroll when the keyboard covers it. spacedBy
    // with CenterVertically centres the short content and spaces each child by 18 dp.
    Column(Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(24.dp).testTag("vault-scroll"), verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally) {
        // The heading switches between the create and unlock strings and wraps to at most two
        // lines with an ellipsis.
        Text(stringResource(if (mode == UnlockMode.Create) R.string.create_vault else R.string.unlock), style = MaterialTheme.typography.headlineMedium, maxLines = 2, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center)
        // In create mode the keyboard shows Next and onDone is null, so Done does nothing on this
        // field. In unlock mode Done runs unlockWith, which blanks the field before unlocking.
        PasswordBox(master.value, { setUnlockInput(master, it) }, mode == UnlockMode.Create, Modifier.testTag("master"), imeAction = if (mode == UnlockMode.Create) ImeAction.Next else ImeAction.Done, onDone = if (mode == UnlockMode.Unlock) { { unlockWith(model, activity, master) } } else null)
        // The confirmation field exists only in create mode. Its Done sends both typed values to
        // model.unlock, the same call the create button makes.
        if (mode == UnlockMode.Create) PasswordBox(confirm.value, { setUnlockConfirm(confirm, it) }, true, Modifier.testTag("confirm"), imeAction = ImeAction.Done, onDone = { model.unlock(master.value, confirm.value) }, label = "Confirm master passphrase")
        // The button is enabled only when not busy. The
        // master password needs at least 12 characters. In create mode the confirmation also needs
        // 12. For example, a 12-character master
        // with an 11-character confirmation keeps Save disabled. Whether the two match is not
        // checked here.
        Button(onClick = if (mode == UnlockMode.Create) { { model.unlock(master.value, confirm.value) } } else { { unlockWith(model, activity, master) } }, enabled = !model.busy && master.value.length >= 12 && (mode == UnlockMode.Unlock || confirm.value.length >= 12), modifier = Modifier.fillMaxWidth().testTag(if (mode == UnlockMode.Create) "create" else "unlock")) {
            // The label reads Save in create mode and Unlock otherwise, matching the test tag
            // chosen just above.
            Text(stringResource(if (mode == UnlockMode.Create) R.string.save else R.string.unlock))
        }
        // Biometric unlock is offered only for an existing vault whose biometric option is on. It
        // is disabled while busy, and with no activity the tap is ignored because of let.
        if (mode == UnlockMode.Unlock && model.biometricEnabled) {
            TextButton(onClick = { activity?.let(model::unlockBiometric) }, enabled = !model.busy, modifier = Modifier.testTag("biometric-unlock")) { Icon(Icons.Default.Fingerprint, null); Spacer(Modifier.width(8.dp)); Text(stringResource(R.string.biometric_unlock)) }
        }
    }
}


/**
 * Chosen from state.exists on each recomposition, so the screen switches to Unlock as soon as the
 * model reports that the vault exists.
 */
private enum class UnlockMode { Create, Unlock }

/** A masked passphrase field; [newPassword] marks one that sets a new master passphrase. */
@Composable
private fun PasswordBox(
    value: String,
    onValueChange: (String) -> Unit,
    newPassword: Boolean,
    modifier: Modifier = Modifier,
    imeAction: ImeAction = ImeAction.Done,
    onDone: (() -> Unit)? = null,
    label: String = if (newPassword) "New master passphrase" else "Master passphrase",
) {
    // Always masked, with no reveal toggle, unlike SecretField. The password keyboard type and
    // disabled autocorrect keep suggestions off, and when onDone is null the keyboard's Done
    // action does nothing.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        singleLine = true,
        label = { Text(label) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, autoCorrectEnabled = false, imeAction = imeAction),
        keyboardActions = KeyboardActions(onDone = { onDone?.invoke() }),
    )
}

/**
 * A single-line secret field with a Show/Hide toggle. The tag defaults to empty and enabled to
 * true, so the settings calls that pass only three or four arguments get an enabled field.
 */
@Composable
private fun SecretField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    tag: String = "",
    enabled: Boolean = true,
): Unit {
    run {
        // The revealed flag is remembered per field instance and starts false, so every newly
        // composed field is masked until the user taps Show.
        val revealed = remember { mutableStateOf(false) }
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            enabled = enabled,
            singleLine = true,
            label = { Text(label) },
            visualTransformation = if (revealed.value) {
                // Revealed: the text is shown exactly as typed.
                VisualTransformation.None
            } else {
                // Hidden: each character is drawn as a bullet, while the value handed to onChange
                // stays the real text.
                PasswordVisualTransformation()
            },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                autoCorrectEnabled = false,
            ),
            modifier = Modifier
                .fillMaxWidth()
                .testTag(tag),
            trailingIcon = {
                TextButton(onClick = { revealed.value = !revealed.value }) {
                    // The trailing button flips the local flag only and never touches the field's
                    // value.
                    Text(if (revealed.value) "Hide" else "Show")
                }
            },
        )
    }
}

/**
 * A second, richer unlock screen that takes a vault name, a master password and a keep-unlocked
 * choice. VaultApp calls the private two-argument Unlock instead; this public overload is chosen
 * only by callers that pass the model alone.
 */
@Composable
fun Unlock(model: VaultModel) {
    val name = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // The checkbox state; from here on the local name remember hides the remember function for the
    // rest of this body.
    val remember = remember { mutableStateOf(false) }
    val ctx = LocalContext.current
    // The cast yields null whenever the composition context is not itself an Activity. Unlock then
    // receives null, and the biometric button does nothing.
    val activity = ctx as? Activity
    // Creating a vault is always allowed. Opening an existing one needs a non-blank
    // model.username, which is the same value edited as the WebDAV username in settings. For
    // example, exists true with username "" leaves the button disabled.
    val canSubmit = !model.state.exists || model.username.isNotBlank()
    // Kept in a val so the verticalScroll below reuses one remembered scroll position.
    val scroll = rememberScrollState()

    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(18.dp)
            .verticalScroll(scroll),
        verticalArrangement = Arrangement.Center,
    ) {
        // Header row: a round badge with fixed initials, then the app name with a subtitle beside
        // it.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(52.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "AP",
                    style = MaterialTheme.typography.titleLarge,
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontWeight = FontWeight.Bold,
                )
            }
            Column(Modifier.padding(start = 12.dp)) {
                Text("Aurora Passwords", style = MaterialTheme.typography.titleMedium)
                // The subtitle uses the current year from the system clock, followed by a fixed
                // suffix.
                Text(
                    "${Year.now().value}-02 · Standard build",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        Spacer(Modifier.height(26.dp))
        // The heading and the hint below both switch on state.exists, just as the submit button's
        // label does.
        Text(
            if (!model.state.exists) "Create your private vault" else "Unlock vault",
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            if (!model.state.exists) "Choose a name and a master password to create a new local vault."
            else "Use your own filename so multiple vaults can share the same folder.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(18.dp))
        // The card groups the name preview, both fields and the checkbox on a surfaceVariant
        // background.
        Card(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(26.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
            ),
        ) {
            Column(Modifier.padding(14.dp)) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.background, RoundedCornerShape(20.dp))
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "🔐",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Falls back twice: the typed name, then model.username, then a fixed label.
                    // For example, an empty name with username "work" shows "work".
                    Text(
                        name.value.ifBlank { model.username }.ifBlank { "ext4 local storage" },
                        modifier = Modifier.padding(start = 10.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                Spacer(Modifier.height(12.dp))
                // The name field is not singleLine, so Enter can add line breaks to the name that
                // is passed on.
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    label = { Text("Vault name") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("vault-name")
                        .border(
                            BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                            RoundedCornerShape(16.dp),
                        ),
                )
                Spacer(Modifier.height(12.dp))
                // The trailing check icon is always shown, whatever the field contains, and its
                // description is the fixed text "ok".
                OutlinedTextField(
                    value = password.value,
                    onValueChange = { password.value = it },
                    label = { Text("Master password") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("master-password")
                        .border(
                            BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                            RoundedCornerShape(16.dp),
                        ),
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                    trailingIcon = {
                        Icon(
                            Icons.Default.CheckCircle, "ok",
                            tint = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.size(20.dp),
                        )
                    },
                )
                Spacer(Modifier.height(12.dp))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Only updates the local flag; its value reaches the model as the third
                    // argument of unlock.
                    Checkbox(
                        checked = remember.value,
                        onCheckedChange = { remember.value = it },
                        colors = CheckboxDefaults.colors(checkedColor = MaterialTheme.colorScheme.primary),
                    )
                    Text("Keep unlocked during this session")
                }
            }
        }
        // ifBlank turns a blank message into null, so the error text appears only when there is
        // something to show.
        model.message.ifBlank { null }?.let { e ->
            Text(
                e,
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.height(14.dp))
        // Enabled only when canSubmit holds and the model is not busy. Clicking reads both fields,
        // blanks them, then calls unlock with the keep-unlocked flag and the activity.
        Button(
            onClick = {
                // the typed credentials are cleared from the fields before the model gets them
                val enteredName = name.value
                val enteredPassword = password.value
                name.value = ""
                password.value = ""
                model.unlock(enteredName, enteredPassword, remember.value, activity)
            },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = canSubmit && !model.busy,
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.onPrimary),
            shape = RoundedCornerShape(22.dp),
        ) {
            // While busy, a small spinner is drawn inside the already disabled button, ahead of
            // the icon and label.
            if (model.busy) {
                CircularProgressIndicator(
                    Modifier.size(18.dp), strokeWidth = 2.dp,
                    color = MaterialTheme.colorScheme.onPrimary,
                )
                Spacer(Modifier.size(8.dp))
            }
            Icon(Icons.Default.Lock, "unlock", Modifier.size(16.dp))
            Spacer(Modifier.size(8.dp))
            // The label follows state.exists, like the heading above.
            Text(if (!model.state.exists) "Create vault" else "Open vault")
        }
        // Device-lock unlock is offered only for an existing vault that has biometric unlock
        // enabled.
        if (model.state.exists && model.biometricEnabled) {
            Spacer(Modifier.height(10.dp))
            // Both fields are cleared before the biometric attempt, so no typed password stays in
            // UI state. With no activity, the call is skipped.
            OutlinedButton(
                onClick = {
                    name.value = ""
                    password.value = ""
                    activity?.let(model::unlockBiometric)
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !model.busy,
                shape = RoundedCornerShape(22.dp),
            ) {
                Text("🔓", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(end = 8.dp))
                Text("Unlock with device lock")
            }
        }
        // Shown only while no vault exists. It just opens settings, where the remote-vault fields
        // appear.
        if (!model.state.exists) {
            Spacer(Modifier.height(10.dp))
            // An existing vault is opened from WebDAV in settings; neither field is cleared.
            TextButton(onClick = { model.settings = true }) {
                Text("Open an existing vault name")
            }
        }
        // Settings is always reachable from this screen, and leaving for it clears both typed
        // fields first.
        TextButton(onClick = {
            name.value = ""
            password.value = ""
            model.settings = true
        }) {
            Text("Settings")
        }
        Spacer(Modifier.height(6.dp))
        // Static hint text, with two words set in bold monospace through SpanStyle spans.
        Text(
            buildAnnotatedString {
                append("For local testing, the seeded vault is ")
                withStyle(SpanStyle(fontWeight = FontWeight.ExtraBold, fontFamily = FontFamily.Monospace)) {
                    append("demo")
                }
                append(" with the password ")
                withStyle(SpanStyle(fontWeight = FontWeight.ExtraBold, fontFamily = FontFamily.Monospace)) {
                    append("aurora")
                }
                append(".")
            },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Defined on ColumnScope so the list below can call weight(1f) and take all the height left in
 * VaultApp's column.
 */
@Composable
private fun ColumnScope.Library(model: VaultModel) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 12.dp, end = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The heading and the chips both follow model.trash, so the title always names the list
        // being shown.
        Text(
            if (model.trash) "Trash" else "Passwords",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.Bold,
        )
        // newLogin is left to the model; the editor then appears through VaultApp's check on
        // model.editor.
        FilledTonalIconButton(
            onClick = { model.newLogin() },
            modifier = Modifier.testTag("new-login"),
        ) {
            Icon(Icons.Default.Add, "New password", Modifier.size(16.dp))
        }
    }
    // Counts model.rows, the list currently displayed, so the number changes with the search text
    // and with the Trash view.
    Text(
        "Private vault · ${model.rows.size} logins",
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // Each keystroke stores the query first and then calls refresh, so the refresh already sees
    // the new text.
    OutlinedTextField(
        value = model.query,
        onValueChange = { model.query = it; model.refresh() },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .testTag("search"),
        singleLine = true,
        placeholder = { Text("Search library") },
        shape = RoundedCornerShape(24.dp),
    )
    Row(
        Modifier
            .padding(horizontal = 20.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The two chips are exclusive: each sets trash to its own value and then refreshes the
        // rows.
        FilterChip(
            selected = !model.trash,
            onClick = { model.trash = false; model.refresh() },
            label = { Text("Library") },
        )
        FilterChip(
            selected = model.trash,
            onClick = { model.trash = true; model.refresh() },
            label = { Text("Trash") },
        )
    }

    // weight(1f) gives the list the remaining height, and the contentPadding matches the 20 dp
    // margins of the header.
    LazyColumn(
        Modifier
            .fillMaxWidth()
            .weight(1f)
            .testTag("logins"),
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // When empty, a single message item explains why: loading while busy, otherwise an
        // empty-trash or empty-library note.
        if (model.rows.isEmpty()) {
            item {
                Text(
                    if (model.busy) "Loading passwords…"
                    else if (model.trash) "No deleted logins" else "Your logins will appear here",
                    modifier = Modifier.padding(vertical = 30.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            // Keys are login ids, which keeps each card's identity across refreshes. LazyColumn
            // rejects duplicate keys, so ids in rows must be unique.
            items(model.rows, key = { it.id }) {
                row ->
                LibraryCard(row) { model.open(row.id) }
            }
        }
    }
}

/** One library row: the login's title and username; a tap opens it. */
@Composable
private fun LibraryCard(row: Summary, onClick: () -> Unit) {
    // The test tag embeds the title, so two logins with the same title get the same tag.
    ElevatedCard(onClick = onClick, modifier = Modifier.fillMaxWidth().testTag("row-${row.title}")) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Text(row.title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A blank username omits the second line instead of showing an empty one.
            if (row.username.isNotBlank()) Text(row.username, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * Login add/edit form.
 *
 * All field values are hoisted to this composable level as [mutableStateOf] so they survive recompositions.
 * Back navigation is intercepted; unsaved changes trigger a confirmation dialog before discarding.
 * The save button is disabled while the title is blank or when [VaultModel.busy] is true.
 */
@Composable
private fun ColumnScope.LoginEditor(model: VaultModel, onAction: (String) -> Unit) {
    // The !! relies on VaultApp calling this only in the branch where model.editor is non-null.
    val login = model.editor!!
    // remember(login) recreates all five field states when model.editor becomes a different Login
    // by equality, so opening another login resets the form.
    val title = remember(login) { mutableStateOf(login.title) }
    val username = remember(login) { mutableStateOf(login.username) }
    val password = remember(login) { mutableStateOf(login.password) }
    val url = remember(login) { mutableStateOf(login.url) }
    val notes = remember(login) { mutableStateOf(login.notes) }
    // The two dialog flags are not keyed on login, so they persist if the editor's login changes
    // while this composable stays in place.
    val showCloseDialog = remember { mutableStateOf(false) }
    val showSaveDialog = remember { mutableStateOf(false) }
    // Recomputed on each recomposition by comparing every field with the loaded login. For
    // example, changing a title from "Mail" to "Mail2" and back to "Mail" makes it false again.
    val hasChanges =
        title.value != login.title ||
            username.value != login.username ||
            password.value != login.password ||
            url.value != login.url ||
            notes.value != login.notes

    // System Back follows the same path as the Close button: a confirmation when something
    // changed, otherwise the editor closes at once.
    BackHandler {
        closeLoginEditor(hasChanges, model, showCloseDialog)
    }

    // Runs whenever model.generated changes and copies a non-empty value into the password field.
    // An empty value leaves the field alone, and the same value produced twice in a row does not
    // retrigger the effect.
    LaunchedEffect(model.generated) {
        if (model.generated.isNotEmpty()) password.value = model.generated
    }

    // Discard closes the dialog and then the editor. Keep editing and outside taps only close the
    // dialog.
    if (showCloseDialog.value) {
        AlertDialog(
            onDismissRequest = { showCloseDialog.value = false },
            confirmButton = {
                TextButton(onClick = { confirmDialogAction(model, showCloseDialog) }) { Text("Discard") }
            },
            dismissButton = { TextButton(onClick = { showCloseDialog.value = false }) { Text("Keep editing") } },
            title = { Text("Discard changes?") },
        )
    }
    // Opened only by Done on the URL field. The confirm button hides the dialog and saves through
    // the same path as the Save button.
    if (showSaveDialog.value) {
        AlertDialog(
            onDismissRequest = { showSaveDialog.value = false },
            confirmButton = {
                TextButton(
                    onClick = { confirmSaveAction(model, login, showSaveDialog, title, username, password, url, notes) },
                ) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { showSaveDialog.value = false }) { Text("Cancel") } },
            title = { Text("Save login?") },
            text = { Text("Password changes cannot be undone once saved.") },
        )
    }

    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Uses the hasChanges value from the current composition, so the check reflects the latest
        // edits.
        TextButton(onClick = { closeLoginEditor(hasChanges, model, showCloseDialog) }) {
            Icon(Icons.Rounded.Close, contentDescription = null)
            Text("Close")
        }
        // An empty id marks a login that has not been stored yet.
        Text(
            if (login.id.isEmpty()) "New login" else "Login",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleLarge,
        )
        // The top Save button saves immediately with no dialog, and it stays disabled while busy
        // or while the title is blank.
        val canSave = !model.busy && title.value.isNotBlank()
        Button(
            onClick = { saveLogin(model, login, title, username, password, url, notes) },
            modifier = Modifier.testTag("save-login"),
            enabled = canSave,
        ) {
            Icon(Icons.Rounded.Save, contentDescription = null)
            Text("Save")
        }
    }

    LazyColumn(
        modifier = Modifier.weight(1f).fillMaxWidth(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The rows are built by a plain function that receives the LazyListScope and every field
        // state it edits.
        buildLoginFields(login, model, title, username, password, onAction, url, notes, showSaveDialog, this)
    }
}

// Asks for confirmation instead of closing when there are unsaved edits.
private fun closeLoginEditor(hasChanges: Boolean, model: VaultModel, showCloseDialog: MutableState<Boolean>) {
    // When there is nothing to lose, the editor closes directly through the model.
    if (hasChanges) {
        setFlag(showCloseDialog, true)
    } else {
        model.closeEditor()
    }
}

/**
 * The dialog flag is cleared first, then the editor is closed.
 */
private fun confirmDialogAction(model: VaultModel, showCloseDialog: MutableState<Boolean>) {
    setFlag(showCloseDialog, false)
    model.closeEditor()
}

// Save passes the login's own deleted flag through unchanged. Only the Trash and
// Restore paths change that flag.
private fun saveLogin(
    model: VaultModel,
    login: Login,
    title: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    url: MutableState<String>,
    notes: MutableState<String>,
) {
    // The arguments are positional, so their order has to follow Login's constructor: id, title,
    // username, password, url, notes, deleted, revision.
    model.save(
        Login(login.id, title.value, username.value, password.value, url.value, notes.value, login.deleted, login.revision),
    )
}

/**
 * The confirm action of the save dialog: it hides the dialog, then delegates to saveLogin.
 */
private fun confirmSaveAction(
    model: VaultModel,
    login: Login,
    showSaveDialog: MutableState<Boolean>,
    title: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    url: MutableState<String>,
    notes: MutableState<String>,
) {
    setFlag(showSaveDialog, false)
    saveLogin(model, login, title, username, password, url, notes)
}

/**
 * The editor's rows: the fields, generate and copy, and Trash or Restore for a stored login. Nothing
 * reaches the model until Save, Trash or Restore builds a new Login from the field states, always
 * keeping login.id and login.revision.
 */
private fun buildLoginFields(
    login: Login,
    model: VaultModel,
    title: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    onAction: (String) -> Unit,
    url: MutableState<String>,
    notes: MutableState<String>,
    showSaveDialog: MutableState<Boolean>,
    scope: LazyListScope,
) = with(scope) {
            // Every text field stores the new text, then calls model.touch(), and is disabled
            // while the model is busy.
            item {
                OutlinedTextField(
                    value = title.value,
                    onValueChange = {
                        setTitleField(title, it)
                        model.touch()
                    },
                    modifier = Modifier.fillMaxWidth().testTag("title"),
                    enabled = !model.busy,
                    label = { Text("Title") },
                    singleLine = true,
                )
            }
            item {
                OutlinedTextField(
                    value = username.value,
                    onValueChange = {
                        setUsernameField(username, it)
                        model.touch()
                    },
                    modifier = Modifier.fillMaxWidth().testTag("username"),
                    enabled = !model.busy,
                    label = { Text("Username") },
                    singleLine = true,
                )
            }
            // The tag and enabled flag are passed positionally, as SecretField's fourth and fifth
            // parameters.
            item {
                SecretField(
                    "Password",
                    password.value,
                    {
                        setPasswordField(password, it)
                        model.touch()
                    },
                    "password",
                    !model.busy,
                )
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Generate only asks the model; the editor puts the generated value into the
                    // password field when it arrives.
                    OutlinedButton(
                        onClick = { model.generate() },
                        enabled = !model.busy,
                        modifier = Modifier.testTag("generate"),
                    ) { Text("Generate") }
                    // Passes the current password to the copy callback from VaultApp. The button
                    // is disabled when the field is empty, so an empty string is never copied.
                    OutlinedButton(
                        onClick = { onAction(password.value) },
                        enabled = password.value.isNotEmpty(),
                        modifier = Modifier.testTag("copy-password"),
                        content = ComposableSingletons.copyPasswordText,
                    )
                }
            }
            item {
                // Done on the keyboard asks to save the login.
                OutlinedTextField(
                    value = url.value,
                    onValueChange = {
                        setUrlField(url, it)
                        model.touch()
                    },
                    modifier = Modifier.fillMaxWidth().testTag("url"),
                    enabled = !model.busy,
                    label = { Text("URL") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { if (title.value.isNotBlank()) setFlag(showSaveDialog, true) }),
                )
            }
            // Notes is the one field without singleLine, so it grows to hold multi-line text.
            item {
                OutlinedTextField(
                    value = notes.value,
                    onValueChange = {
                        setNotesField(notes, it)
                        model.touch()
                    },
                    modifier = Modifier.fillMaxWidth().testTag("notes"),
                    enabled = !model.busy,
                    label = { Text("Notes") },
                )
            }
            // Only logins that were already stored can be trashed or restored.
            if (login.id.isNotEmpty()) {
                // confirmTrash is remembered inside this lazy item, so it resets if the item
                // leaves composition. Confirming saves the current field values with deleted set
                // to true.
                item {
                    val confirmTrash = remember { mutableStateOf(false) }
                    if (readFlag(confirmTrash)) {
                        AlertDialog(
                            onDismissRequest = { setFlag(confirmTrash, false) },
                            title = ComposableSingletons.moveToTrashTitle,
                            text = ComposableSingletons.restoreHintText,
                            confirmButton = {
                                TextButton(
                                    onClick = {
                                        setFlag(confirmTrash, false)
                                        model.save(
                                            Login(login.id, title.value, username.value, password.value, url.value, notes.value, true, login.revision),
                                        )
                                    },
                                    modifier = Modifier.testTag("trash-confirm"),
                                    content = ComposableSingletons.moveToTrashText,
                                )
                            },
                            dismissButton = {
                                TextButton(onClick = { setFlag(confirmTrash, false) }, content = ComposableSingletons.cancelTrashText)
                            },
                        )
                    }
                    // Restore saves at once with deleted false and the current field values, while
                    // Move to Trash first opens the confirmation dialog.
                    TextButton(
                        onClick = {
                            if (login.deleted) {
                                model.save(
                                    Login(login.id, title.value, username.value, password.value, url.value, notes.value, false, login.revision),
                                )
                            } else {
                                setFlag(confirmTrash, true)
                            }
                        },
                        modifier = Modifier.testTag("trash-or-restore"),
                    ) {
                        // The label follows the loaded login's deleted flag, not any edits made in
                        // the form.
                        Text(if (login.deleted) "Restore login" else "Move to Trash")
                    }
                }
            }
}

// Connection settings screen: import, WebDAV sync, biometric unlock, lock and about groups.
private const val APP = "Aurora Passwords"

/**
 * The settings page. Several sections change with vault state: with no local vault it offers to
 * open a remote one, when unlocked it offers sync, publish and disconnect, and otherwise it asks
 * for unlock. Dialog flags and typed passphrases are local remembered state.
 */
@Composable
private fun ConnectionSettings(
    model: VaultModel,
    importCsv: () -> Unit,
    export: () -> Unit,
) {
    // Holds the passphrase typed to open the remote vault; it is remembered across recompositions
    // but not saved across configuration changes.
    val remoteMaster = remember { mutableStateOf("") }
    // Two ways of holding a dialog flag: this one is a MutableState read through readFlag and
    // setFlag, and the next is a delegated var.
    val showPublishDialog = remember { mutableStateOf(false) }
    var showDisconnectDialog by remember { mutableStateOf(false) }
    // Disconnect calls deleteWebDav and closes the dialog. The body text states that the local
    // vault stays on the device.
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
    // Confirming hides the dialog and asks the model to sync with "publish".
    if (readFlag(showPublishDialog)) {
        AlertDialog(
            onDismissRequest = { setFlag(showPublishDialog, false) },
            confirmButton = {
                AuroraTextAction(onClick = { onPublishClick(model, showPublishDialog) }, content = ComposableSingletons.createRemoteVaultText)
            },
            dismissButton = {
                AuroraTextAction(onClick = { setFlag(showPublishDialog, false) }, content = ComposableSingletons.cancelRemoteText)
            },
            title = ComposableSingletons.createRemoteVaultTitle,
            text = ComposableSingletons.createRemoteVaultBody,
        )
    }

    // Back only clears model.settings, which brings VaultApp's normal column back.
    SettingsPage(title = APP, onBack = { model.settings = false }) {
        SettingsGroup(title = "Import passwords") {
            // The import link is enabled only while the vault is unlocked and not busy.
            importSection(importCsv, model, this)
        }

        SettingsGroup(title = "WebDAV sync") {
            Text(
                text = "Use the same complete vault URL on both devices. Synology usernames do not need to be email addresses.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Endpoint and username are written to the model on every keystroke, with no trimming
            // or validation here.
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
            // The WebDAV password field has no tag, and the note below describes how long the
            // password is kept.
            SecretField("WebDAV password", model.transportPassword, { model.transportPassword = it })
            Text(
                "The WebDAV password stays in memory for this unlocked session.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // With no local vault, a passphrase field and an open button are shown; openRemote
            // blanks the field before syncing.
            if (!model.state.exists) {
                SecretField(
                    "Vault master passphrase",
                    remoteMasterValue(remoteMaster),
                    { setRemoteMaster(remoteMaster, it) },
                    "remote-master",
                )
                // Opening is not gated on a non-empty passphrase here; any check on an empty
                // value is left to the engine.
                Button(onClick = { openRemote(model, remoteMaster) }, enabled = !model.busy, content = ComposableSingletons.openEncryptedVaultText)
            } else if (model.state.unlocked) {
                // These three actions exist only while unlocked, and each is disabled while busy.
                Button(onClick = { model.sync() }, enabled = !model.busy) { Text("Sync now") }
                OutlinedButton(onClick = { setFlag(showPublishDialog, true) }, enabled = !model.busy, content = ComposableSingletons.createRemoteVaultButtonText)
                OutlinedButton(onClick = { showDisconnectDialog = true }, enabled = !model.busy) { Text("Disconnect") }
            } else {
                Text("Unlock your local vault before syncing.")
            }
            // Shown in any of the branches above whenever the model reports conflicts. It syncs
            // with keepBoth set to true.
            if (model.conflicts > 0) Button(onClick = { model.sync(keepBoth = true) }, enabled = !model.busy) { Text("Resolve conflict") }
            Box(Modifier.fillMaxWidth().height(4.dp), contentAlignment = Alignment.TopStart) {
                if (model.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            // Unlike the top bar, this line is shown even when the message is blank.
            Text(model.message, style = MaterialTheme.typography.bodySmall)
        }

        SettingsGroup(title = "Biometric unlock") {
            // One of three states: already enabled, which offers disable; available, which offers
            // enrolment; or unavailable, which shows setup advice.
            if (model.biometricEnabled) {
                SettingsLink(
                    title = "Disable biometric unlock",
                    subtitle = "Require the master passphrase on this device.",
                    onClick = { model.disableBiometric() },
                    enabled = !model.busy && !model.biometricBusy,
                )
            } else if (model.biometricAvailable) {
                // This passphrase is remembered only inside the enrolment branch, so it is dropped
                // once biometric unlock becomes enabled.
                var biometricMaster by remember { mutableStateOf("") }
                val activity = LocalActivity.current
                SecretField(
                    "Master passphrase",
                    biometricMaster,
                    { biometricMaster = it },
                    "biometric-master",
                )
                // Enrolment requires an unlocked vault, no work in progress, a non-empty
                // passphrase and an activity. The field is cleared right after enableBiometric is
                // called.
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
            // Export is enabled only while unlocked and not busy, like import.
            exportSection(export, model, this)
        }

        SettingsGroup(title = "About") {
            // The footer content is called with the group's scope, and the encryption statement
            // follows it.
            ComposableSingletons.settingsFooter(this)
            Text("AES-256-GCM local encryption. Passwords, domains, URLs, usernames, notes, files, icons, and WebDAV credentials are never transmitted in plaintext.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

// State helpers and settings-section content.
private fun setTitleField(state: MutableState<String>, s: String) { state.value = s }
/**
 * This and the setters below only assign the value; each one names which field state it writes.
 */
private fun setUsernameField(state: MutableState<String>, s: String) { state.value = s }
private fun setUrlField(state: MutableState<String>, s: String) { state.value = s }
private fun setNotesField(state: MutableState<String>, s: String) { state.value = s }
private fun setPasswordField(state: MutableState<String>, s: String) { state.value = s }
/**
 * Reading the value here subscribes the composable to changes in that flag.
 */
private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(state: MutableState<Boolean>, flag: Boolean) { state.value = flag }

private fun setUnlockInput(state: MutableState<String>, s: String) {
    state.value = s
}
private fun setUnlockConfirm(state: MutableState<String>, s: String) { state.value = s }
/**
 * The lock-timing text is fixed. Below it, the export link is enabled only for an unlocked vault
 * that is not busy.
 */
@Composable
private fun exportSection(onExport: () -> Unit, model: VaultModel, scope: ColumnScope) {
    Text(
        "Locks when leaving the app or after 5 minutes without interaction. Copies clear after 45 seconds when still owned by Aurora.",
        style = MaterialTheme.typography.bodySmall,
    )
    // Positional arguments: title, subtitle, click handler, a null fourth argument, and the
    // enabled flag.
    SettingsLink("Export encrypted backup", "Save a portable .kdbx copy. Keep the master passphrase separately.", onExport, null, model.state.unlocked && !model.busy)
}

@Composable
private fun importSection(
    onImport: () -> Unit,
    model: VaultModel,
    scope: ColumnScope,
) {
    // Reuses the same enable rule as export, so imports start only into an unlocked vault that is
    // not busy.
    SettingsLink("Import Apple Passwords CSV", "Review and add logins to your unlocked vault. Exact duplicates are skipped.", onImport, null, model.state.unlocked && !model.busy)
    Text("Apple CSV exports are unencrypted. Remove the source after verifying the import. Verification-code data is preserved in encrypted notes; code generation is not supported.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

/**
 * The dialog is hidden before the model starts, so it does not stay on screen during a long sync.
 */
private fun onPublishClick(model: VaultModel, state: MutableState<Boolean>) {
    setFlag(state, false)
    model.sync("publish")
}

private fun remoteMasterValue(state: MutableState<String>): String = state.value
private fun setRemoteMaster(state: MutableState<String>, s: String) { state.value = s }
/**
 * Helper for the open button on the settings page; it is used only while no local vault exists.
 */
private fun openRemote(model: VaultModel, state: MutableState<String>) {
    // The field is read before it is cleared, so the sync call gets the typed passphrase while the
    // input box is already empty for the next recomposition.
    val next = remoteMasterValue(state)
    setRemoteMaster(state, "")
    model.sync("open_remote", next)
}
private fun readPassword(state: MutableState<String>): String = state.value
private fun setPassword(state: MutableState<String>, s: String) { state.value = s }
/**
 * Shared by the unlock button and the keyboard's Done in the private Unlock, so both paths blank
 * the field the same way.
 */
private fun unlockWith(model: VaultModel, activity: Activity?, state: MutableState<String>) {
    // The passphrase is copied out first and the state is blanked before unlocking, so the typed
    // secret no longer sits in UI state while the model works.
    val password = readPassword(state)
    setPassword(state, "")
    model.unlock(password, activity = activity)
}
