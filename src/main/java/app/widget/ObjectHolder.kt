package app.widget

/**
 * Holds one [value] for a posted runnable.
 */
class ObjectHolder(@JvmField val value: Any?)
