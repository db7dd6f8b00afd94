package app.pricing

/** The merged runnable under the name the constraint-tracking step uses (kind 13 hands on a delegate's result). */
typealias BoundRunnable = SwitchRunnable
