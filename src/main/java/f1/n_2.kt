package f1

/**
 * A step the event store applies to its open database.
 */
interface n_2<T, U> {
    fun apply(database: T): U
}
