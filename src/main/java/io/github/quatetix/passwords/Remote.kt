/*
 * Pairs a byte array with an etag string.
 */
package io.github.quatetix.passwords

class Remote(val bytes: ByteArray, val etag: String)
