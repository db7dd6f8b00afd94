/*
 * Holds a snapshot of one node's text, identity and screen rectangle, with derived strings for
 * display.
 */
package app.orderhistory

/**
 * Node information together with its bounds.
 */
data class NodeInfoWithBounds(
    val text: String?,
    val contentDescription: String?,
    val viewId: String?,
    val className: String?,
    val boundsLeft: Int,
    val boundsTop: Int,
    val boundsRight: Int,
    val boundsBottom: Int,
    val depth: Int,
    val childCount: Int
) {
    val boundsText: String
        get() = "[$boundsLeft,$boundsTop -> $boundsRight,$boundsBottom]"

    /**
     * Text wins over contentDescription whenever it is non-null, even if it is blank.
     */
    val trimmedText: String
        get() = (text ?: contentDescription ?: "").trim()

    val simpleClassName: String
        get() = (className ?: "").substringAfterLast('.')

    /**
     * For "app:id/title" this yields "id/title"; a value without a colon is returned whole.
     */
    val simpleViewId: String
        get() = (viewId ?: "").substringAfterLast(':')
}
