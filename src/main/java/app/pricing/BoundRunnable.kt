package app.pricing

/** The merged runnable that the constraint-tracking step runs (kind 13 hands on a delegate's result). */
typealias BoundRunnable = SwitchRunnable
