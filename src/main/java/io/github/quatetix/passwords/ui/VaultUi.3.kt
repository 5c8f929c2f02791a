package io.github.quatetix.passwords.ui

import android.app.Activity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import java.time.Year

@Composable
fun Unlock(model: VaultModel) {
    val name = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // The local is named remember and shadows the remember function for the rest of this body; the
    // state calls above it are unaffected because they run first.
    val remember = remember { mutableStateOf(false) }
    val ctx = LocalContext.current
    // The safe cast yields null instead of throwing when the context is a wrapper or non-Activity
    // context.
    val activity = ctx as? Activity
    // Submitting is gated on the model's stored name, not the typed one, so an existing vault with
    // a blank stored name keeps the button disabled even after a name is typed; a new vault can
    // always submit.
    val canSubmit = model.newVault || model.name.isNotBlank()
    val scroll = rememberScrollState()

    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(18.dp)
            .verticalScroll(scroll),
        verticalArrangement = Arrangement.Center,
    ) {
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
                // The year comes from the device clock on each composition, and the suffix after
                // it is fixed text.
                Text(
                    "${Year.now().value}-02 · Standard build",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        Spacer(Modifier.height(26.dp))
        Text(
            if (model.newVault) "Create your private vault" else "Unlock vault",
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            if (model.newVault) "Choose a name and a master password to create a new local vault."
            else "Use your own filename so multiple vaults can share the same folder.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(18.dp))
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
                    // The header shows the typed name first, falls back to the model's name, and
                    // only then to the fixed storage label, so a blank or whitespace-only entry
                    // never leaves it empty.
                    Text(
                        name.value.ifBlank { model.name }.ifBlank { "ext4 local storage" },
                        modifier = Modifier.padding(start = 10.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                Spacer(Modifier.height(12.dp))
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
                            tint = PrimaryGreen,
                            modifier = Modifier.size(20.dp),
                        )
                    },
                )
                Spacer(Modifier.height(12.dp))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = remember.value,
                        onCheckedChange = { remember.value = it },
                        colors = CheckboxDefaults.colors(checkedColor = PrimaryGreen),
                    )
                    Text("Keep unlocked during this session")
                }
            }
        }
        // The error line appears only while the model holds a non-null error and takes no space
        // otherwise.
        model.error?.let { e ->
            Text(
                e,
                modifier = Modifier.fillMaxWidth(),
                color = com.example.coreui.st.ErrorRedish,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.height(14.dp))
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
            colors = ButtonDefaults.buttonColors(containerColor = PrimaryGreen, contentColor = OnPrimaryGreen),
            shape = RoundedCornerShape(22.dp),
        ) {
            // While busy the spinner is shown in front of the lock icon, and the button is
            // disabled by the same flag, so a second tap cannot start another unlock.
            if (model.busy) {
                CircularProgressIndicator(
                    Modifier.size(18.dp), strokeWidth = 2.dp,
                    color = MaterialTheme.colorScheme.onPrimary,
                )
                Spacer(Modifier.size(8.dp))
            }
            Icon(Icons.Default.Lock, "unlock", Modifier.size(16.dp))
            Spacer(Modifier.size(8.dp))
            Text(if (model.newVault) "Create vault" else "Open vault")
        }
        // The device-lock button is offered only for an existing vault that has it enabled; a new
        // vault has no stored unlock to use.
        if (!model.newVault && model.hasBiometricUnlock) {
            Spacer(Modifier.height(10.dp))
            // Both fields are cleared before the biometric path runs, so nothing typed stays in
            // composition state while the device prompt is up.
            OutlinedButton(
                onClick = {
                    name.value = ""
                    password.value = ""
                    model.unlockBiometric(activity)
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !model.busy,
                shape = RoundedCornerShape(22.dp),
            ) {
                Text("🔓", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(end = 8.dp))
                Text("Unlock with device lock")
            }
        }
        if (model.newVault) {
            Spacer(Modifier.height(10.dp))
            // Unlike the other actions, this passes the typed name through without clearing either
            // field.
            TextButton(onClick = { model.openExisting(name.value) }) {
                Text("Open an existing vault name")
            }
        }
        // Leaving for settings also wipes the typed name and password, the same as both unlock
        // paths, so no entry on this screen keeps them once it is left.
        TextButton(onClick = {
            name.value = ""
            password.value = ""
            model.settings = true
        }) {
            Text("Settings")
        }
        Spacer(Modifier.height(6.dp))
        // These are the seeded vault's name and password as shown to the user; the text is fixed
        // and does not read the vault.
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
 * Extension on ColumnScope so the list below can take weight(1f) and fill the height left under
 * the header, search field and chips.
 */
@Composable
private fun ColumnScope.Library(model: VaultModel) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 12.dp, end = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            if (model.trash) "Trash" else "Passwords",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.Bold,
        )
        FilledTonalIconButton(
            onClick = { model.newLogin() },
            modifier = Modifier.testTag("new-login"),
        ) {
            Icon(Icons.Default.Add, "New password", Modifier.size(16.dp))
        }
    }
    // The count is the size of the current rows, so it follows the search query and the
    // library/trash filter rather than the vault's total.
    Text(
        "Private vault · ${model.rows.size} logins",
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // Every keystroke stores the query and then refreshes, so rows are reloaded per character; the
    // query must be set before refresh reads it.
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
        // Each chip sets the trash flag before refreshing, so the reload uses the newly chosen
        // view.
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

    LazyColumn(
        Modifier
            .fillMaxWidth()
            .weight(1f)
            .testTag("logins"),
        contentPadding = PaddingValues(start = 20.dp, end = 20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // An empty list shows one message: loading while busy, otherwise a text that depends on
        // whether trash is shown.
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
            // Rows are keyed by id, so ids must be unique within the list; a duplicate id makes
            // the lazy list throw.
            items(model.rows, key = { it.id }) {
                row ->
                LibraryCard(row) { model.openDetail(row.id) }
            }
        }
    }
}
