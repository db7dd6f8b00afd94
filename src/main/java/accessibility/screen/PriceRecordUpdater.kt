package accessibility.screen

import java.util.function.UnaryOperator
import ru.landador.service.BetaPriceComparison
import ru.landador.service.YandexProAccessibilityService

/** Для записи с [requestId] подставляет статус из [update]; остальные записи возвращаются без изменений. */
class PriceRecordUpdater(val requestId: Long, val update: YandexProAccessibilityService.ComparisonUpdate) : UnaryOperator<Any?> {
  override fun apply(p1: Any?): Any? {
    val r = p1 as BetaPriceComparison?
    if (r == null || r.requestId != requestId) return r
    // A new record is built rather than changing r, and only the status comes from update.
    return BetaPriceComparison(
      r.requestId,
      r.fingerprint,
      r.startedAt,
      r.currency,
      update.status,
      r.s8,
      r.web,
    )
  }
}
