package p0

/**
 * A fragment strict-mode policy violation.
 */
open class g_2(message: String) : RuntimeException(message)
