package ru.s8.price

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SubscriptionMessageRulesTest {

    // Midday UTC, so the date is the same in every time zone from -11 to +11.
    private val jan1 = 1735732800L
    private val jan8 = 1736337600L

    @Test
    fun activeTextNamesTheExtensionOnlyWhenThePlanEndsLater() {
        val extended = SubscriptionMessageRules.activeStatusText("weekly", "Неделя", 350, jan1, jan8)
        assertTrue(extended.contains("01.01.2025") && extended.contains("350 ₽ — до 08.01.2025"))
        assertEquals(
            "Подписка «weekly» активна до 01.01.2025",
            SubscriptionMessageRules.activeStatusText("weekly", "", 350, jan1, jan1)
        )
    }
}
