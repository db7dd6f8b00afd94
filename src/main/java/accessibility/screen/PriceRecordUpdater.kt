package accessibility.screen

import java.util.function.UnaryOperator
import ru.landador.service.BetaPriceComparison
import ru.landador.service.YandexProAccessibilityService

/** Для записи с [requestId] подставляет статус из [update]; остальные записи возвращаются без изменений. */
class PriceRecordUpdater(val requestId: Long, val update: YandexProAccessibilityService.ComparisonUpdate) : UnaryOperator<Any?> {
  override fun apply(value: Any?): Any? {
    val record = value as BetaPriceComparison?
    if (record == null || record.requestId != requestId) return record
    // A new record is built rather than changing record, and only the status comes from update.
    return BetaPriceComparison(
      record.requestId,
      record.fingerprint,
      record.startedAt,
      record.currency,
      update.status,
      record.s8,
      record.web,
    )
  }
}
