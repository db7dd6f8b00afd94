package app.orderhistory

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Полная запись aналитики заказа.
 */
@Entity(
    tableName = "order_history",
    indices = [
        Index(value = ["orderFingerprint"], unique = true),
        Index(value = ["status"]),
        Index(value = ["createdAt"]),
        Index(value = ["predictionSyncedAt"]),
        Index(value = ["factSyncedAt"]),
    ],
)
/**
 * Only one row per orderFingerprint can exist because of its unique index. An id of 0 lets Room
 * assign the key on insert. Each timestamp default calls System.currentTimeMillis() on its own, so
 * createdAt, updatedAt and predictedAt can differ by a millisecond or more unless passed
 * explicitly. actualAt, predictionSyncedAt and factSyncedAt start at 0L before anything sets them.
 * The fact fields actualPrice, actualDurationMin, the accuracy deltas and passengerRating are
 * nullable, so "absent" stays distinct from a real zero. driverGpsAgeSec and driverGpsAccuracyM
 * default to -1, not 0, because 0 is a valid reading.
 */
data class OrderHistoryRecord(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,

    // ── Ключ заказа ──────────────────────────────────────────────────────────
    val orderFingerprint: String,
    val routeKey: String,
    val status: String = "predicted",

    // ── Время ────────────────────────────────────────────────────────────────
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val predictedAt: Long = System.currentTimeMillis(),
    val actualAt: Long = 0L,

    // ── Маршрут и тариф ──────────────────────────────────────────────────────
    val pointA: String = "",
    val pointB: String = "",
    val waypoint: String = "",
    val tariffClass: String = "",
    val city: String = "",
    val routeSource: String = "",

    // ── Прогноз: цена ────────────────────────────────────────────────────────
    val predictedPrice: Int = 0,
    @ColumnInfo(defaultValue = "0") val formulaPrice: Double = 0.0,
    @ColumnInfo(defaultValue = "''") val priceSource: String = "",
    @ColumnInfo(defaultValue = "'{}'") val pricingTraceJson: String = "{}",

    // ── Прогноз: маршрут ─────────────────────────────────────────────────────
    val predictedDistanceKm: Double = 0.0,
    val predictedDurationMin: Double = 0.0,

    // ── Прогноз: экран Яндекс ────────────────────────────────────────────────
    val screenYandexPrice: Int = 0,
    val screenBonus: Int = 0,

    // ── Прогноз: параметры расчёта ───────────────────────────────────────────
    val surgeMultiplier: Double = 1.0,
    val kCurveMultiplier: Double = 0.0,
    val isIntercity: Boolean = false,
    val billingIntercity: Boolean = false,
    val pickupDistanceKm: Double = 0.0,
    val pickupDurationMin: Int = 0,
    val paidPickupAmount: Int = 0,
    val paidPickupRawText: String = "",
    val extrasJson: String = "[]",
    val predictionRawTextsJson: String = "[]",
    val screenPickupText: String = "",

    // ── Прогноз: полный маршрутный контекст ──────────────────────────────────
    val routeMethods: String = "",
    val routeVariantCount: Int = 0,
    val routeVariantPlanJson: String = "[]",
    val routeSelectedVariantIndex: Int = 0,
    val routeSelectedVariantJson: String = "[]",
    val routeOriginPriority: String = "",
    val routeCityContext: String = "",
    val routeError: String = "",
    val routeRejectReason: String = "",
    val routeDiagState: String = "",
    val routeConfidenceScore: Int = 0,
    val routeConfidenceLevel: String = "",
    val routeConfidenceReason: String = "",
    val anchorAUsed: Boolean = false,
    val anchorADistanceKm: Double = 0.0,
    val anchorARejectedReason: String = "",
    val driverGpsAgeSec: Int = -1,
    val driverGpsAccuracyM: Int = -1,
    val appVersionName: String = "",
    val appVersionCode: Int = 0,

    // ── Факт и сверка ────────────────────────────────────────────────────────
    val factCaptureStatus: String = "",
    val factSkipReason: String = "",
    val factPointB: String = "",
    val factPriceSource: String = "",
    val actualPrice: Int? = null,
    val actualDurationMin: Double? = null,
    val paymentMethod: String = "",
    val factRawTextsJson: String = "[]",
    val accuracyDeltaRub: Int? = null,
    val accuracyDeltaPercent: Double? = null,

    // ── Синхронизация ─────────────────────────────────────────────────────────
    val predictionSyncedAt: Long = 0L,
    val factSyncedAt: Long = 0L,

    // ── Рейтинг пассажира ────────────────────────────────────────────────────
    val passengerRating: Double? = null,
)
