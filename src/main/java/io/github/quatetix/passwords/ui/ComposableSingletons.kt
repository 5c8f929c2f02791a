/*
 * Holds fixed pieces of vault UI content (icons, field labels, dialog titles and button captions)
 * as composable lambda values in one object, so screens can pass the same instances into slot
 * parameters instead of building new lambdas inline. None of the lambdas takes parameters or reads
 * state other than the current theme, so they can be shared and invoked in any order. Lambdas with
 * a RowScope receiver fit row-based slots such as Material 3 button content. Those without a
 * receiver fit plain slots such as titles, labels and placeholders. The single ColumnScope lambda
 * stacks two texts vertically.
 */
package io.github.quatetix.passwords.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Static composable lambdas shared by the vault UI.
 */
internal object ComposableSingletons {
    /**
     * Stored as a val, so the lambda is created once when the object initialises and keeps the
     * same identity afterwards. Callers reuse that instance rather than allocating a new lambda at
     * each call site. The non-null content description gives screen readers a label for the icon.
     */
    internal val lockVaultIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Lock, "Lock vault")
    }

    internal val syncVaultIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Refresh, "Sync vault")
    }

    /**
     * The RowScope receiver lets this be passed straight in as the content of a Material 3 button,
     * whose content slot is typed RowScope.() -> Unit.
     */
    internal val importText: @Composable RowScope.() -> Unit = {
        Text("Import")
    }

    internal val cancelImportText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val importAppleTitle: @Composable () -> Unit = {
        Text("Import Apple passwords?")
    }

    /**
     * Decorative badge: its contentDescription is null, so accessibility services skip it. The
     * tint reads the theme's primary colour at composition time. Padding comes before size in the
     * chain, so the 34 dp icon gets 22 dp on every side, giving 34 + 2 × 22 = 78 dp square
     * overall.
     */
    internal val lockBadgeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Lock,
            contentDescription = null,
            modifier = Modifier
                .padding(22.dp)
                .size(34.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    internal val unlockBiometricsText: @Composable RowScope.() -> Unit = {
        Text("Unlock with biometrics")
    }

    internal val cancelUnlockText: @Composable RowScope.() -> Unit = {
        Text("Cancel unlock")
    }

    internal val openWebDavText: @Composable RowScope.() -> Unit = {
        Text("Open from WebDAV")
    }

    internal val newLoginIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Add, "New login")
    }

    /**
     * No-receiver lambdas like this suit slots such as a text field's placeholder or label
     * parameter.
     */
    internal val searchPlaceholderText: @Composable () -> Unit = {
        Text("Search passwords")
    }

    internal val allFilterText: @Composable () -> Unit = {
        Text("All")
    }

    internal val trashFilterText: @Composable () -> Unit = {
        Text("Trash")
    }

    internal val discardText: @Composable RowScope.() -> Unit = {
        Text("Discard")
    }

    internal val keepEditingText: @Composable RowScope.() -> Unit = {
        Text("Keep editing")
    }

    internal val discardChangesTitle: @Composable () -> Unit = {
        Text("Discard unsaved changes?")
    }

    internal val moveToTrashText: @Composable RowScope.() -> Unit = {
        Text("Move to Trash")
    }

    internal val cancelTrashText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val moveToTrashTitle: @Composable () -> Unit = {
        Text("Move login to Trash?")
    }

    internal val restoreHintText: @Composable () -> Unit = {
        Text("You can restore it from Trash.")
    }

    internal val cancelEditText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val saveText: @Composable RowScope.() -> Unit = {
        Text("Save")
    }

    internal val titleLabel: @Composable () -> Unit = {
        Text("Title")
    }

    internal val usernameLabel: @Composable () -> Unit = {
        Text("Username")
    }

    internal val generateText: @Composable RowScope.() -> Unit = {
        Text("Generate")
    }

    internal val copyPasswordText: @Composable RowScope.() -> Unit = {
        Text("Copy password")
    }

    internal val websiteLabel: @Composable () -> Unit = {
        Text("Website")
    }

    internal val notesLabel: @Composable () -> Unit = {
        Text("Notes")
    }

    internal val createRemoteVaultText: @Composable RowScope.() -> Unit = {
        Text("Create remote vault")
    }

    internal val cancelRemoteText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val createRemoteVaultTitle: @Composable () -> Unit = {
        Text("Create remote vault?")
    }

    /**
     * Two string literals are joined with +. The trailing space in the first keeps the two
     * sentences apart in the rendered text.
     */
    internal val createRemoteVaultBody: @Composable () -> Unit = {
        Text(
            "Upload your encrypted vault to this new WebDAV destination. " +
                "Existing remote files will not be overwritten.",
        )
    }

    internal val httpsUrlLabel: @Composable () -> Unit = {
        Text("HTTPS vault URL")
    }

    /**
     * Shown only as hint text. Nothing here checks, parses or uses this URL.
     */
    internal val vaultUrlPlaceholder: @Composable () -> Unit = {
        Text("https://nas.example/Passwords/vault.kdbx")
    }

    internal val webDavUsernameLabel: @Composable () -> Unit = {
        Text("WebDAV username")
    }

    internal val openEncryptedVaultText: @Composable RowScope.() -> Unit = {
        Text("Open encrypted vault")
    }

    internal val syncNowText: @Composable RowScope.() -> Unit = {
        Text("Sync now")
    }

    internal val createRemoteVaultButtonText: @Composable RowScope.() -> Unit = {
        Text("Create remote vault")
    }

    internal val keepBothSyncText: @Composable RowScope.() -> Unit = {
        Text("Keep both versions and sync")
    }

    internal val enableBiometricText: @Composable RowScope.() -> Unit = {
        Text("Enable biometric unlock")
    }

    /**
     * The ColumnScope receiver lets both Texts stack when the lambda is used as column content.
     * The first Text keeps the default style. The second uses the theme's onSurfaceVariant colour
     * and bodySmall typography, so it reads as secondary text beneath the first.
     */
    internal val settingsFooter: @Composable ColumnScope.() -> Unit = {
        Text("Aurora Passwords 0.2.0 · Development preview")
        Text(
            text = "Biometric unlock is optional on this device. " +
                "System-wide Android autofill remains a separate feature.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
