/*
 * Fixed text labels held as composable lambdas, so each one is created once and reused wherever it
 * is passed in.
 */
package io.github.quatetix.passwords.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared button and field labels of the credential picker.
internal object CredentialPickerLabels {
    /**
     * The RowScope receiver lets these lambdas fill row-content slots, such as button content.
     */
    val cancelText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    val biometricText: @Composable RowScope.() -> Unit = {
        Text("Use fingerprint or face")
    }

    /**
     * Unlike the others, this one has no RowScope receiver, so it fits a plain composable slot.
     */
    val passphraseLabel: @Composable () -> Unit = {
        Text("Master passphrase")
    }

    val unlockText: @Composable RowScope.() -> Unit = {
        Text("Unlock for this website")
    }
}
