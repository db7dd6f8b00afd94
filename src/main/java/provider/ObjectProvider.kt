package provider

/** Hands out the object it holds. */
interface ObjectProvider {
    fun get(): Any?
}
