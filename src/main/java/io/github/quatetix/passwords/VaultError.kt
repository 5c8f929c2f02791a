/*
 * Exception carrying a short category, such as "unlock", beside its message.
 */
package io.github.quatetix.passwords

class VaultError(val category: String, message: String) : Exception(message)
