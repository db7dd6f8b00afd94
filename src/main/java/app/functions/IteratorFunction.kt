/*
 * Adapts a sequence to its iterator wherever a function value is expected.
 */
package app.functions

object IteratorFunction : (Sequence<*>) -> Iterator<*> {
    override fun invoke(sequence: Sequence<*>): Iterator<*> = sequence.iterator()
}
