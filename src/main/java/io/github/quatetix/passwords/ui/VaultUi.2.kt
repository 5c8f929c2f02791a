package io.github.quatetix.passwords.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.foundation.text.KeyboardOptions

/**
 * Single-line password input with a Show/Hide toggle. The reveal flag lives in remember, so it
 * survives recomposition but resets to hidden whenever the field leaves and re-enters composition.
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
        // Starts false so the secret is masked by default until the user asks to see it.
        val revealed = remember { mutableStateOf(false) }
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            enabled = enabled,
            singleLine = true,
            label = { Text(label) },
            visualTransformation = if (revealed.value) {
                VisualTransformation.None
            } else {
                // Masks every character for display only; value and onChange still carry the plain
                // text.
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
                    // Label names the action the tap performs, not the current state.
                    Text(if (revealed.value) "Hide" else "Show")
                }
            },
        )
    }
}
