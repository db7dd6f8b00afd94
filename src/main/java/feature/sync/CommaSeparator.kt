/*
 * A function object that returns a comma whatever string it receives.
 */
package feature.sync

object CommaSeparator : (String) -> String {
    override fun invoke(ignored: String): String = ","
}
