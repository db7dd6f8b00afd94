package app.data

/**
 * Known places of a city (a mall, a terminal) with the address each stands at. Nothing in the app
 * adds places yet, so the store holds none.
 */
class PlaceStore private constructor() {
    val places: List<Place> = emptyList()

    /** One known place; a disabled place is not offered. */
    data class Place(val enabled: Boolean, val name: String, val city: String, val address: String)

    companion object {
        private val instance = PlaceStore()

        @JvmStatic
        fun get(): PlaceStore = instance
    }
}
