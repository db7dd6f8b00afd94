/*
 * Packs many small lambdas into one callable chosen by an integer mode: each mode casts its
 * argument to the type it expects, then either returns a derived value or calls an overlay method
 * and returns Unit. Any unlisted mode parses the first capture group as a decimal, turning a comma
 * into a dot, so 4,5 becomes 4.5, and yields null when it is not a number.
 */
package accessibility.screen

import android.view.accessibility.AccessibilityWindowInfo
import app.orderhistory.NodeInfoWithBounds
import ru.landador.service.OrderOverlay
import java.util.Locale

internal class NodeTextMapper(private val mode: Int) : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? {
        // A wrong argument type for the chosen mode throws ClassCastException.
        when (mode) {
            // true when the normalized text mentions a child seat, animals, pets or a booster
            0 -> return (it as String).lowercase(Locale.ROOT).replace('ё', 'е').replace('–', '-').replace('—', '-').replace('−', '-').replace(Regex("\\s+"), " ").trim().let { s -> s.contains("кресл", ignoreCase = false) || s.contains("живот", ignoreCase = false) || s.contains("питом", ignoreCase = false) || s.contains("бустер", ignoreCase = false) }
            // Needs a regex with at least one capture group, or groupValues[1] throws.
            1 -> return (it as MatchResult).groupValues[1]
            2 -> return (it as AccessibilityWindowInfo).root
            3 -> { (it as OrderOverlay).showStatus("Читаю..."); return Unit }
            4 -> { (it as OrderOverlay).showStatus("Загрузка..."); return Unit }
            5 -> { (it as OrderOverlay).showStatus("Работает"); return Unit }
            6 -> return "${(it as NodeInfoWithBounds).trimmedText.take(28)} ${it.boundsText}"
            7 -> return "${(it as NodeInfoWithBounds).trimmedText.take(32)} ${it.boundsText} id=${it.simpleViewId} cls=${it.simpleClassName}"
            8, 9, 10, 11, 15, 17 -> { (it as OrderOverlay).setIconVisible(false); return Unit }
            12, 13 -> { (it as OrderOverlay).showError("не вижу точку Б"); return Unit }
            14 -> return (it as List<*>).joinToString(" -> ")
            16 -> return (it as NodeInfoWithBounds).trimmedText
            18 -> { (it as OrderOverlay).showError("Нет связи"); return Unit }
            19, 20, 24 -> return (it as List<*>).joinToString(" -> ")
            21, 23 -> { (it as OrderOverlay).showError("Нет координат"); return Unit }
            22 -> { (it as OrderOverlay).showError("Нет связи"); return Unit }
            // A byte of -1 formats as ff, two lowercase hex digits.
            25 -> return String.format("%02x", it as Byte)
            else -> return (it as MatchResult).groupValues[1].replace(",", ".").toDoubleOrNull()
        }
    }
}
