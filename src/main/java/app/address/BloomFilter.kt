/*
 * Holds a bit array with its bit count and hash count.
 */
package app.address

internal data class BloomFilter(val bitCount: Int, val hashCount: Int, val data: ByteArray)
