/*
 * Orders logins by title alone, using whichever string comparator is supplied.
 */
package io.github.quatetix.passwords

class LoginTitleComparator(private val comparator: Comparator<String>) : Comparator<Login> {
  override fun compare(first: Login, second: Login): Int = comparator.compare(first.title, second.title)
}
