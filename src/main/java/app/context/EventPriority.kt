package app.context

/**
 * The priority an event is sent with.
 */
enum class EventPriority { DEFAULT, VERY_LOW, HIGHEST }
