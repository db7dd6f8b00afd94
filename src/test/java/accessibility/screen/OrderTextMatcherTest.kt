/*
 * Exercises three OrderTextMatcher functions on screen texts. normalizeText repairs UTF-8 text
 * that was misread as windows-1251, lowercases it, folds ё to е, turns a long dash into a hyphen,
 * and trims and collapses spaces. matchesAcceptCommand needs an accept word and also a completion
 * text somewhere in the list. classifyConflict returns the first reason code that applies, or
 * null.
 */
package accessibility.screen

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.charset.Charset

class OrderTextMatcherTest {

    /** UTF-8 bytes read as windows-1251, as a double-encoded screen text arrives. */
    private fun mojibake(text: String) = String(text.toByteArray(Charsets.UTF_8), Charset.forName("windows-1251"))

    @Test
    fun repairsDoubleEncodedText() {
        val repaired = OrderTextMatcher.normalizeText(mojibake("Принять"))
        // Passing the repaired text as the message prints it when the check fails, and endsWith
        // pins only the tail of the result.
        assertTrue(repaired, repaired.endsWith("принять"))
        assertTrue(OrderTextMatcher.matchesAcceptCommand(listOf(mojibake("Принять"), "Оплата картой")))
    }

    @Test
    fun foldsCaseDashesAndSpaces() {
        assertEquals("елка - дом", OrderTextMatcher.normalizeText("  Ёлка —  Дом "))
    }

    @Test
    fun acceptNeedsACompletionTextToo() {
        assertFalse(OrderTextMatcher.matchesAcceptCommand(listOf("Принять", "Отклонить")))
        assertTrue(OrderTextMatcher.matchesAcceptCommand(listOf("Отклонить", "ПРИНЯТЬ", "Расчёт стоимости")))
    }

    @Test
    fun conflictsAreCheckedInOrder() {
        // The same street and house in both texts conflict as same_endpoint when no city is given;
        // the same pair with Казань yields null.
        assertEquals("same_endpoint", OrderTextMatcher.classifyConflict("ул. Ленина 5, подъезд 2", "ул Ленина 5", ""))
        assertNull(OrderTextMatcher.classifyConflict("ул. Ленина 5", "ул Ленина 5", "Казань"))
        assertEquals("embedded_route_marker", OrderTextMatcher.classifyConflict("Б\nул Мира 1", "ул Ленина 5", null))
        // A screen command in the second text marks a mixed fragment, and a blank first text
        // yields no conflict at all.
        assertEquals("mixed_screen_fragment", OrderTextMatcher.classifyConflict("ул Мира 1", "Принять заказ", null))
        assertNull(OrderTextMatcher.classifyConflict(" ", "ул Ленина 5", null))
    }
}
