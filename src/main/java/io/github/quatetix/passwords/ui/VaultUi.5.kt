package io.github.quatetix.passwords.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import io.github.quatetix.passwords.Login

/**
 * Edits are held as local copies of the login's fields. Nothing reaches the model until Save,
 * Trash or Restore builds a new Login from the copies, always keeping login.id and login.revision.
 */
@Composable
private fun LoginEditor(
    login: Login,
    model: VaultModel,
    onUsePassword: (String) -> Unit,
) {
    // rememberSaveable keeps in-progress edits across configuration changes and process
    // recreation. The keys stay the same when a different login is passed in, so the copies keep
    // their old values instead of reloading.
    var title by rememberSaveable { mutableStateOf(login.title) }
    var username by rememberSaveable { mutableStateOf(login.username) }
    var password by rememberSaveable { mutableStateOf(login.password) }
    var notes by rememberSaveable { mutableStateOf(login.notes) }
    var url by rememberSaveable { mutableStateOf(login.url) }

    // These dialog flags are saveable, so an open confirmation dialog survives a configuration
    // change along with the edits it protects.
    var closeRequested by rememberSaveable { mutableStateOf(false) }
    var confirmTrash by rememberSaveable { mutableStateOf(false) }

    // Asks for confirmation instead of closing when there are unsaved edits.
    fun close(dirty: Boolean) {
        if (dirty) {
            closeRequested = true
        } else {
            model.closeEditor()
        }
    }

    // Dirty is recomputed on every recomposition by comparing each copy with the login as passed
    // in. Typing a field back to its stored value makes it clean again.
    val dirty =
        title != login.title ||
            username != login.username ||
            password != login.password ||
            notes != login.notes ||
            url != login.url

    // System back goes through the same unsaved-edits check as the Cancel button, so neither path
    // can drop edits without the dialog.
    BackHandler { close(dirty) }

    if (closeRequested) {
        AlertDialog(
            onDismissRequest = { closeRequested = false },
            title = { Text("Discard changes?") },
            text = { Text("This entry has unsaved changes.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        closeRequested = false
                        model.closeEditor()
                    },
                ) {
                    Text("Discard")
                }
            },
            dismissButton = {
                TextButton(onClick = { closeRequested = false }) { Text("Keep editing") }
            },
        )
    }

    // Trashing saves the current edits together with deleted set to true. Any unsaved field
    // changes are therefore stored as part of the move.
    if (confirmTrash) {
        AlertDialog(
            onDismissRequest = { confirmTrash = false },
            title = { Text("Move to Trash?") },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmTrash = false
                        model.save(
                            Login(login.id, title, username, password, notes, url, true, login.revision),
                        )
                    },
                ) {
                    Text("Move to Trash")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmTrash = false }) { Text("Cancel") }
            },
        )
    }

    Scaffold(
        bottomBar = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { close(dirty) }) { Text("Cancel") }
                // Save passes the login's own deleted flag through unchanged. Only the Trash and
                // Restore paths change that flag. Unlike the fields, this button is not disabled
                // while model.busy is true.
                Button(
                    onClick = {
                        model.save(
                            Login(login.id, title, username, password, notes, url, login.deleted, login.revision),
                        )
                    },
                ) { Text("Save") }
            }
        },
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Every edit also calls model.touch(), whatever the new value is.
            item {
                OutlinedTextField(
                    value = title,
                    onValueChange = {
                        title = it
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
                    value = username,
                    onValueChange = {
                        username = it
                        model.touch()
                    },
                    modifier = Modifier.fillMaxWidth().testTag("username"),
                    enabled = !model.busy,
                    label = { Text("Username") },
                    singleLine = true,
                )
            }
            item {
                // The arguments are label, value, change callback, test tag and enabled flag,
                // given by position.
                SecretField(
                    "Password",
                    password,
                    {
                        password = it
                        model.touch()
                    },
                    "password",
                    !model.busy,
                )
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Generate only asks the model. This screen's password copy is not updated by
                    // that call, because it was seeded once from login.password.
                    OutlinedButton(
                        onClick = { model.generate() },
                        enabled = !model.busy,
                    ) { Text("Generate") }
                    // This button passes on the edited, possibly unsaved password and is enabled
                    // only when it is non-empty. It does not depend on model.busy.
                    OutlinedButton(
                        onClick = { onUsePassword(password) },
                        enabled = password.isNotEmpty(),
                    ) { Text("Use in autofill") }
                }
            }
            item {
                OutlinedTextField(
                    value = notes,
                    onValueChange = {
                        notes = it
                        model.touch()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !model.busy,
                    label = { Text("Notes") },
                )
            }
            item {
                OutlinedTextField(
                    value = url,
                    onValueChange = {
                        url = it
                        model.touch()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !model.busy,
                    label = { Text("URL") },
                    singleLine = true,
                )
            }
            // Only logins that were already stored can be trashed or restored.
            if (login.id.isNotEmpty()) {
                // Restore saves immediately with no confirmation, and it also stores any pending
                // field edits. Moving to the Trash goes through the confirmation dialog first.
                item {
                    TextButton(
                        onClick = {
                            if (login.deleted) {
                                model.save(
                                    Login(login.id, title, username, password, notes, url, false, login.revision),
                                )
                            } else {
                                confirmTrash = true
                            }
                        },
                    ) {
                        Text(if (login.deleted) "Restore login" else "Move to Trash")
                    }
                }
            }
        }
    }
}
