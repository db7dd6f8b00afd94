package callback

/** Receives each item a stream sink dispatches. */
interface ItemCallback {
    fun dispatch(item: Any?)
}
