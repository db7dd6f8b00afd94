/*
 * Turns an order-history record or a cached tariff into one positional INSERT OR REPLACE.
 * createQuery fixes the column list and the placeholders. bind fills those placeholders from a
 * value list built in exactly the same order. A column added to one side without the other shifts
 * every later value into the wrong column.
 */
package app.orders.db

import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteStatement
import app.orderhistory.CachedTariff
import app.orderhistory.OrderHistoryRecord

/**
 * Room's insert adapter for the two entities, selected by kind: 0 writes an OrderHistoryRecord
 * into order_history, any other kind a CachedTariff into cached_tariffs. Both replace the row
 * they conflict with. An id of 0 is bound through nullif as NULL, so SQLite assigns the key.
 */
class OrderDatabaseInsertionAdapter(database: RoomDatabase, private val kind: Int) : EntityInsertionAdapter<Any>(database) {
    /**
     * The placeholder counts must equal the column counts. For order_history that is nullif(?, 0)
     * plus 65 more, giving 66. For cached_tariffs it is one ? plus 22 more, giving 23.
     */
    override fun createQuery(): String = when (kind) {
        0 -> "INSERT OR REPLACE INTO `order_history` (`id`,`orderFingerprint`,`routeKey`,`status`,`createdAt`,`updatedAt`,`predictedAt`,`actualAt`,`pointA`,`pointB`,`waypoint`,`tariffClass`,`city`,`routeSource`,`predictedPrice`,`formulaPrice`,`priceSource`,`pricingTraceJson`,`predictedDistanceKm`,`predictedDurationMin`,`screenYandexPrice`,`screenBonus`,`surgeMultiplier`,`kCurveMultiplier`,`isIntercity`,`billingIntercity`,`pickupDistanceKm`,`pickupDurationMin`,`paidPickupAmount`,`paidPickupRawText`,`extrasJson`,`predictionRawTextsJson`,`screenPickupText`,`routeMethods`,`routeVariantCount`,`routeVariantPlanJson`,`routeSelectedVariantIndex`,`routeSelectedVariantJson`,`routeOriginPriority`,`routeCityContext`,`routeError`,`routeRejectReason`,`routeDiagState`,`routeConfidenceScore`,`routeConfidenceLevel`,`routeConfidenceReason`,`anchorAUsed`,`anchorADistanceKm`,`anchorARejectedReason`,`driverGpsAgeSec`,`driverGpsAccuracyM`,`appVersionName`,`appVersionCode`,`factCaptureStatus`,`factSkipReason`,`factPointB`,`factPriceSource`,`actualPrice`,`actualDurationMin`,`paymentMethod`,`factRawTextsJson`,`accuracyDeltaRub`,`accuracyDeltaPercent`,`predictionSyncedAt`,`factSyncedAt`,`passengerRating`) VALUES (nullif(?, 0)" + ",?".repeat(65) + ")"
        else -> "INSERT OR REPLACE INTO `cached_tariffs` (`city`,`tariffClass`,`displayName`,`oncePrice`,`perKm`,`perMin`,`freeWaitingMin`,`paidWaitingPerMin`,`includedMinutes`,`includedKm`,`minPrice`,`petPrice`,`animalPrice`,`skisPrice`,`snowboardPrice`,`bicyclePrice`,`childSeatPrice`,`boosterPrice`,`cradlePrice`,`strollerPrice`,`luggagePrice`,`extraPassengerPrice`,`updatedAt`) VALUES (?" + ",?".repeat(22) + ")"
    }

    /**
     * Binds the columns in the order of createQuery. Booleans are stored as 1 or 0, and a null
     * fact or rating column as NULL.
     */
    override fun bind(statement: SupportSQLiteStatement, entity: Any) {
        // kind selects the cast, so an entity of the other type throws ClassCastException here.
        val values = if (kind == 0) (entity as OrderHistoryRecord).let {
            // There are 66 values. id comes first, so a new record's id of 0 meets the nullif and
            // becomes NULL.
            listOf(it.id, it.orderFingerprint, it.routeKey, it.status, it.createdAt, it.updatedAt, it.predictedAt, it.actualAt, it.pointA, it.pointB, it.waypoint, it.tariffClass, it.city, it.routeSource, it.predictedPrice, it.formulaPrice, it.priceSource, it.pricingTraceJson, it.predictedDistanceKm, it.predictedDurationMin, it.screenYandexPrice, it.screenBonus, it.surgeMultiplier, it.kCurveMultiplier, it.isIntercity, it.billingIntercity, it.pickupDistanceKm, it.pickupDurationMin, it.paidPickupAmount, it.paidPickupRawText, it.extrasJson, it.predictionRawTextsJson, it.screenPickupText, it.routeMethods, it.routeVariantCount, it.routeVariantPlanJson, it.routeSelectedVariantIndex, it.routeSelectedVariantJson, it.routeOriginPriority, it.routeCityContext, it.routeError, it.routeRejectReason, it.routeDiagState, it.routeConfidenceScore, it.routeConfidenceLevel, it.routeConfidenceReason, it.anchorAUsed, it.anchorADistanceKm, it.anchorARejectedReason, it.driverGpsAgeSec, it.driverGpsAccuracyM, it.appVersionName, it.appVersionCode, it.factCaptureStatus, it.factSkipReason, it.factPointB, it.factPriceSource, it.actualPrice, it.actualDurationMin, it.paymentMethod, it.factRawTextsJson, it.accuracyDeltaRub, it.accuracyDeltaPercent, it.predictionSyncedAt, it.factSyncedAt, it.passengerRating)
        } else (entity as CachedTariff).let {
            // There are 23 values, in the cached_tariffs column order of createQuery.
            listOf(it.city, it.tariffClass, it.displayName, it.oncePrice, it.perKm, it.perMin, it.freeWaitingMin, it.paidWaitingPerMin, it.includedMinutes, it.includedKm, it.minPrice, it.petPrice, it.animalPrice, it.skisPrice, it.snowboardPrice, it.bicyclePrice, it.childSeatPrice, it.boosterPrice, it.cradlePrice, it.strollerPrice, it.luggagePrice, it.extraPassengerPrice, it.updatedAt)
        }
        // SQLite parameters start at 1, so the value at list index 0 binds to parameter 1. For a
        // tariff, city is index 0 and binds to ?1.
        values.forEachIndexed { index, value ->
            when (value) {
                // Int and Long values reach the last branch and bind as longs, so freeWaitingMin 5
                // binds as 5L. A true isIntercity binds as 1L.
                null -> statement.bindNull(index + 1)
                is String -> statement.bindString(index + 1, value)
                is Boolean -> statement.bindLong(index + 1, if (value) 1L else 0L)
                is Double -> statement.bindDouble(index + 1, value)
                else -> statement.bindLong(index + 1, (value as Number).toLong())
            }
        }
    }
}
