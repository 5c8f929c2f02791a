package io.github.quatetix.passwords.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Login add/edit form.
 *
 * All field values are hoisted to this composable level as [mutableStateOf] so they survive recompositions.
 * Back navigation is intercepted; unsaved changes trigger a confirmation dialog before discarding.
 * The save button is disabled while the title is blank or when [VaultModel.busy] is true.
 */
@Composable
private fun ColumnScope.LoginEditor(model: VaultModel, onAction: (String) -> Unit) {
    // Requires model.editor to be set while this form is shown; a null value throws here.
    val login = model.editor!!
    // Keyed on login so that switching to another login resets every field to that login's stored
    // values instead of keeping edits from the previous one.
    val title = remember(login) { mutableStateOf(login.title) }
    val username = remember(login) { mutableStateOf(login.username) }
    val password = remember(login) { mutableStateOf(login.password) }
    val url = remember(login) { mutableStateOf(login.url) }
    val notes = remember(login) { mutableStateOf(login.notes) }
    // Not keyed on login, so an open dialog stays open if the edited login object changes.
    val showCloseDialog = remember { mutableStateOf(false) }
    val showSaveDialog = remember { mutableStateOf(false) }
    // Recomputed on each recomposition from current field values against the stored login;
    // reverting a field to its original text clears the change.
    val hasChanges =
        title.value != login.title ||
            username.value != login.username ||
            password.value != login.password ||
            url.value != login.url ||
            notes.value != login.notes

    // Back uses the same path as the Close button, so both ask for confirmation under the same
    // rule.
    BackHandler {
        closeLoginEditor(hasChanges, model, showCloseDialog)
    }

    // Keyed on model.generated so a new generated value replaces the password field; an empty
    // value is ignored, which keeps what the user typed when nothing was generated.
    LaunchedEffect(model.generated) {
        if (model.generated.isNotEmpty()) password.value = model.generated
    }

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
        // Save stays disabled while the model is busy, which prevents a second save from starting
        // before the first finishes, and while the title is blank or whitespace only.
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
        // Passes showSaveDialog so a field action can open the save confirmation that is drawn
        // above.
        buildLoginFields(login, model, title, username, password, onAction, url, notes, showSaveDialog, this)
    }
}
