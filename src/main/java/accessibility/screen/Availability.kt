package accessibility.screen

/** Whether the price card can currently be shown; the overlay starts out not knowing. */
enum class Availability {
    UNKNOWN,
}
