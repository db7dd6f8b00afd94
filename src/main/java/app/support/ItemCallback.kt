package app.support

/** Told of each item value that is bound. */
interface ItemCallback {
    fun onBindViewHolder(value: Any?)
}
