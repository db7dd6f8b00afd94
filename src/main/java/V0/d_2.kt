package V0

/**
 * The priority an event is sent with.
 */
enum class d_2 { DEFAULT, VERY_LOW, HIGHEST }
