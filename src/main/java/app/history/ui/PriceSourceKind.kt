package app.history.ui

/** Where a saved order's predicted price came from: the fare formula, the order screen, or neither. */
enum class PriceSourceKind { FORMULA, SCREEN, UNKNOWN }
