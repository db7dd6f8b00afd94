/*
 * Singleton price modifier for no price change, displayed as "Нет".
 */
package app.orderhistory

data object NoModifier : PriceModifier() {
    override fun toString(): String = "Нет"
}
