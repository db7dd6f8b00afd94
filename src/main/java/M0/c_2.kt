package M0

/**
 * A constraint-tracker listener told the tracked [a] state.
 */
fun interface c_2 : L0.a_2 {
    fun a(state: Any?)
}
