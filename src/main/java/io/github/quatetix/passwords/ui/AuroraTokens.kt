/*
 * Color constants for the dark and light themes, one named slot per role in each. Some roles share
 * a value: the dark on-accent equals the dark background, and the light on-accent equals the light
 * surface.
 */
package io.github.quatetix.passwords.ui

import androidx.compose.ui.graphics.Color

// Visual tokens for both themes.
internal object AuroraTokens {
    // Dark.
    val darkBackground = Color(0xFF0B1424)
    val darkSurface = Color(0xFF111E32)
    val darkElevated = Color(0xFF18263B)
    val darkAccent = Color(0xFF3488F6)
    val darkText = Color(0xFFF2F6FC)
    val darkSecondary = Color(0xFF9CAEC5)
    val darkBorder = Color(0xFF30435E)
    val darkOnAccent = Color(0xFF0B1424)

    // Light.
    val lightBackground = Color(0xFFF2F6FC)
    val lightSurface = Color(0xFFFFFFFF)
    val lightElevated = Color(0xFFE5ECF6)
    val lightAccent = Color(0xFF155CB3)
    val lightText = Color(0xFF152238)
    val lightSecondary = Color(0xFF495D77)
    val lightBorder = Color(0xFFBDCADD)
    val lightOnAccent = Color(0xFFFFFFFF)
}
