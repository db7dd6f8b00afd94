package app.persistence

/**
 * A step the event store applies to its open database or to a cursor over it.
 */
interface StoreFunction<T, U> {
    fun apply(input: T): U
}
