/*
 * Pairs a piece of text with an integer y position.
 */
package app.orderhistory

data class TextWithY(@JvmField val text: String, @JvmField val y: Int)
