package io.github.quatetix.passwords.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import io.github.quatetix.passwords.Login

@Composable
internal fun LoginEditor(
    login: Login,
    model: VaultModel,
    strings: VaultStrings,
    onClose: () -> Unit,
) {
    // Every editor state is keyed on login.id, so opening a different login resets all fields and
    // flags, while recompositions for the same login keep the user's in-progress edits.
    var fieldOne by remember(login.id) { mutableStateOf(login.secret) }
    var fieldTwo by remember(login.id) { mutableStateOf(login.domain) }
    var fieldThree by remember(login.id) { mutableStateOf(login.username) }
    var firstEditor by remember(login.id) { mutableStateOf(login.address) }
    var secondEditor by remember(login.id) { mutableStateOf(login.title) }
    // Set once any secret field reports it was hidden by the platform, and it stays set for this
    // login until the dialog is reopened for another id; nothing here clears it.
    var hiddenByPlatform by remember(login.id) { mutableStateOf(false) }
    var deletePending by remember(login.id) { mutableStateOf(false) }
    // Recomputed on every recomposition from the current editor values against the stored login;
    // typing a value back to its original clears it, which hides Save and turns Discard back into
    // Close.
    val modified = firstEditor != login.address ||
        secondEditor != login.title ||
        fieldThree != login.username ||
        fieldOne != login.secret ||
        fieldTwo != login.domain

    Dialog(onDismissRequest = onClose) {
        Surface(
            shape = RoundedCornerShape(AuroraUi.CornerCard),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 18.dp, end = 18.dp, top = 16.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The title follows the stored deleted flag, not the edits, so it only changes
                // once a save reports a new login.
                SectionTitle(if (login.deleted) strings.deleted else strings.edit)
                if (deletePending) {
                    Surface(
                        color = MaterialTheme.colorScheme.errorContainer,
                        contentColor = MaterialTheme.colorScheme.onErrorContainer,
                        shape = RoundedCornerShape(14.dp),
                    ) {
                        Text(
                            text = strings.confirmDelete,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(12.dp),
                        )
                    }
                }
                // The protected-field chip has a no-op click and only labels the dialog; the
                // second chip appears only after some field has set hiddenByPlatform.
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    AssistChip(
                        onClick = {},
                        label = { Text(strings.protectedField) },
                        leadingIcon = { Icon(Icons.Default.Lock, null) },
                    )
                    if (hiddenByPlatform) {
                        Spacer(Modifier.width(8.dp))
                        AssistChip(
                            onClick = {},
                            label = { Text(strings.hiddenByPlatform) },
                            leadingIcon = { Icon(Icons.Default.VisibilityOff, null) },
                        )
                    }
                }
                // Editable fields are shown as lazy list items so long forms can scroll inside the dialog.
                LazyColumn(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    item {
                        // fieldOne, fieldTwo and fieldThree hold secret, domain and username
                        // respectively, all routed through SensitiveSecret rather than a plain
                        // text field.
                        SensitiveSecret(
                            value = fieldOne,
                            label = strings.fieldOne,
                            edit = true,
                            onChange = {
                                fieldOne = it
                                model.touch()
                            },
                            onHiddenByPlatform = { hiddenByPlatform = true },
                        )
                    }
                    item {
                        SensitiveSecret(
                            value = fieldTwo,
                            label = strings.fieldTwo,
                            edit = true,
                            onChange = {
                                fieldTwo = it
                                model.touch()
                            },
                            onHiddenByPlatform = { hiddenByPlatform = true },
                        )
                    }
                    item {
                        SensitiveSecret(
                            value = fieldThree,
                            label = strings.fieldThree,
                            edit = true,
                            onChange = {
                                fieldThree = it
                                model.touch()
                            },
                            onHiddenByPlatform = { hiddenByPlatform = true },
                        )
                    }
                    item {
                        OutlinedTextField(
                            value = firstEditor,
                            onValueChange = {
                                firstEditor = it
                                model.touch()
                            },
                            label = { Text(strings.field) },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !model.busy,
                            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Uri),
                            singleLine = true,
                        )
                    }
                    item {
                        OutlinedTextField(
                            value = secondEditor,
                            onValueChange = {
                                secondEditor = it
                                model.touch()
                            },
                            label = { Text(strings.editorTitle) },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !model.busy,
                            minLines = 3,
                        )
                    }
                    item {
                        Column {
                            EditorIdentity(login = login, strings = strings)
                            Spacer(Modifier.height(4.dp))
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                TextButton(
                                    onClick = {
                                        if (login.deleted) {
                                            // Restoring builds a new Login positionally from the
                                            // current edits, so field order must match the
                                            // constructor; deleted is passed as false and the
                                            // stored revision is kept, so any unsaved edits are
                                            // saved along with the restore.
                                            model.save(
                                                Login(
                                                    login.id,
                                                    fieldOne,
                                                    fieldTwo,
                                                    fieldThree,
                                                    firstEditor,
                                                    secondEditor,
                                                    false,
                                                    login.revision,
                                                ),
                                            )
                                        } else {
                                            // Deleting takes two steps: this only raises the
                                            // confirmation banner and swaps the action buttons;
                                            // nothing is removed until the confirm button below
                                            // calls model.delete.
                                            deletePending = true
                                        }
                                    },
                                    enabled = !model.busy,
                                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                                ) {
                                    Icon(Icons.Default.Delete, contentDescription = null)
                                    Spacer(Modifier.width(6.dp))
                                    // The same button restores a deleted login and starts delete
                                    // for an active one.
                                    Text(if (login.deleted) strings.restore else strings.delete)
                                }
                                Row {
                                    when {
                                        // With no confirmation pending, the left-hand button reads
                                        // Discard when there are edits and Close otherwise; both
                                        // just call onClose without saving, so unsaved edits are
                                        // dropped.
                                        !deletePending && modified -> TextButton(
                                            onClick = onClose,
                                        ) {
                                            Text(strings.discard)
                                        }
                                        !deletePending -> TextButton(onClick = onClose) {
                                            Text(strings.close)
                                        }
                                    }
                                    // While confirming a delete, Discard here only cancels the
                                    // confirmation and leaves the dialog and any edits in place,
                                    // unlike the Discard above, which closes.
                                    if (deletePending) {
                                        TextButton(onClick = { deletePending = false }) {
                                            Text(strings.discard)
                                        }
                                        // Deletes the login as passed in, not the edited values,
                                        // so unsaved edits are not saved by this path.
                                        Button(
                                            onClick = { model.delete(login) },
                                            enabled = !model.busy,
                                            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                                        ) {
                                            Text(strings.confirmDelete)
                                        }
                                    } else if (modified) {
                                        // Shown only when something changed and no delete is
                                        // pending; it always saves with deleted = false, so saving
                                        // a deleted login also restores it.
                                        Button(
                                            onClick = {
                                                model.save(
                                                    login.copy(
                                                        address = firstEditor,
                                                        title = secondEditor,
                                                        username = fieldThree,
                                                        secret = fieldOne,
                                                        domain = fieldTwo,
                                                        deleted = false,
                                                    ),
                                                )
                                            },
                                            enabled = !model.busy,
                                            shape = RoundedCornerShape(AuroraUi.CornerControl),
                                        ) {
                                            Text(strings.save)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
