/*
 * Holds a session together with an import review and the logins it covers.
 */
package io.github.quatetix.passwords

internal class PendingImport(val session: Session, val review: ImportReview, val entries: List<Login>)
