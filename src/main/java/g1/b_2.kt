package g1

/**
 * Work done under the event store's guard (a database transaction): [execute] gives its result.
 */
interface b_2<T> {
    fun execute(): T
}
