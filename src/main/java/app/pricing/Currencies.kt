/*
 * Holds seven supported currencies and a map from country code to currency code; fromCode finds a
 * currency by its code without using that map.
 */
package app.pricing

/**
 * Справочник валют.
 */
object Currencies {
    val all = listOf(
        Currency("RUB", "₽"),
        Currency("KZT", "₸"),
        Currency("BYN", "Br"),
        Currency("KGS", "с"),
        Currency("UZS", "so'm"),
        Currency("GEL", "₾"),
        Currency("AMD", "֏"),
    )

    /** Код страны → код валюты. */
    val byCountry = mapOf(
        "RU" to "RUB",
        "KZ" to "KZT",
        "BY" to "BYN",
        "KG" to "KGS",
        "UZ" to "UZS",
        "GE" to "GEL",
        "AM" to "AMD",
    )

    fun fromCode(code: String?): Currency? {
        // Trimming and uppercasing let " rub " match RUB; a null code returns null, and an unknown
        // one also gives null.
        val c = code?.trim()?.uppercase() ?: return null
        return all.firstOrNull { it.code == c }
    }
}
