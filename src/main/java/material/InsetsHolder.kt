package material

/** A view that keeps the left, right and bottom system insets it was given and lays itself out by them. */
abstract class InsetsHolder {
    var left = 0
    var right = 0
    var bottom = 0

    abstract fun update()
}
