package app.pricing

/** RU: Единый verified-контекст города. EN: Single verified city context. */
internal data class CityContext(
    /** RU: Подтверждённый населённый пункт для UI. EN: Verified settlement used for display. */
    val settlement: String = "",
    /** RU: Город тарифной матрицы. EN: Tariff matrix city. */
    val tariffCity: String = "",
    /** RU: Источник определения. EN: Detection source. */
    val source: String = "",
    /** RU: Время обновления в мс. EN: Update timestamp in ms. */
    val updatedAtMs: Long = 0L,
    /** RU: Время последнего reverse-геокодирования. EN: Last reverse geocoding timestamp. */
    val lastReverseAtMs: Long = 0L,
    /** RU: Последние использованные координаты. EN: Last resolved source coordinates. */
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val accuracyM: Float = Float.MAX_VALUE,
    val locationAtMs: Long = 0L,
    val confirmed: Boolean = false,
    val transitionPending: Boolean = false,
    val countryCode: String = ""
) {
    /**
     * Ready only when confirmed, no transition is pending, and both names are non-blank. A
     * default-constructed context is never ready, because confirmed defaults to false.
     */
    val isReady: Boolean
        get() = confirmed &&
            !transitionPending &&
            !settlement.isNullOrBlank() &&
            !tariffCity.isNullOrBlank()

    /** The detected settlement. */
    val city: String get() = settlement
    val isConfirmed: Boolean get() = confirmed
    /** The tariff city once confirmed, blank before. */
    val confirmedTariffCity: String get() = if (confirmed) tariffCity else ""
    val countryKnown: Boolean get() = countryCode.isNotBlank()
    /** A switch to another city is pending, so the country may no longer hold. */
    val countryStale: Boolean get() = transitionPending
}
