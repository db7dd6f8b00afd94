package app.orders.db;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import app.orderhistory.OrderHistoryRecord;

import java.util.ArrayList;
import java.util.concurrent.Callable;

// Runs a trip query on the Room database; mode selects a single record (0), a list (1-3) or an observed list (4).
public final class TripQuery implements Callable {
    /**
     * Selects the branch in call(). 0 reads one row, 1 to 3 go to the three list loaders, and
     * every other value, negative ones included, takes the default branch.
     */
    public final int mode;
    /**
     * Once the constructor has run, this instance owns the statement. Modes 0 to 3 release it when
     * their read finishes, so each such instance must run call() only once. Mode 4 keeps it until
     * finalize().
     */
    public final RoomSQLiteQuery query;
    public final OrderHistoryDaoImpl database;

    /**
     * The arguments come in a different order from the fields: database first, statement second,
     * mode last. Nothing is checked here. A null database or statement only shows up as an
     * exception when call() runs.
     */
    public TripQuery(OrderHistoryDaoImpl tripEntry, RoomSQLiteQuery roomSQLiteQuery, int i) {
        this.mode = i;
        this.database = tripEntry;
        this.query = roomSQLiteQuery;
    }

    /**
     * Reads every row of the statement into a list of OrderHistoryRecord, in the order the
     * statement returns them. An empty result gives an empty list, never null. The statement is
     * released on the way out, so this runs at most once per instance.
     */
    private final Object loadTrips() {
        // Passing false returns the cursor as the database produced it, without copying, and null
        // means the read cannot be cancelled. Rows are read straight from this cursor, so it has
        // to stay open until the loop ends, which the finally block ensures.
        Cursor query = DBUtil.query(this.database.database, this.query, false, null);
        try {
            // Columns are found by name, so the SELECT may list them in any order and may include
            // extra columns. All 66 names below must be present, though. A missing one throws
            // IllegalArgumentException before any row is read, and the finally block still closes
            // the cursor and releases the statement.
            int idIndex = CursorUtil.getColumnIndexOrThrow(query, "id");
            int orderFingerprintIndex = CursorUtil.getColumnIndexOrThrow(query, "orderFingerprint");
            int routeKeyIndex = CursorUtil.getColumnIndexOrThrow(query, "routeKey");
            int statusIndex = CursorUtil.getColumnIndexOrThrow(query, "status");
            int createdAtIndex = CursorUtil.getColumnIndexOrThrow(query, "createdAt");
            int updatedAtIndex = CursorUtil.getColumnIndexOrThrow(query, "updatedAt");
            int predictedAtIndex = CursorUtil.getColumnIndexOrThrow(query, "predictedAt");
            int actualAtIndex = CursorUtil.getColumnIndexOrThrow(query, "actualAt");
            int pointAIndex = CursorUtil.getColumnIndexOrThrow(query, "pointA");
            int pointBIndex = CursorUtil.getColumnIndexOrThrow(query, "pointB");
            int waypointIndex = CursorUtil.getColumnIndexOrThrow(query, "waypoint");
            int tariffClassIndex = CursorUtil.getColumnIndexOrThrow(query, "tariffClass");
            int cityIndex = CursorUtil.getColumnIndexOrThrow(query, "city");
            int routeSourceIndex = CursorUtil.getColumnIndexOrThrow(query, "routeSource");
            int predictedPriceIndex = CursorUtil.getColumnIndexOrThrow(query, "predictedPrice");
            int formulaPriceIndex = CursorUtil.getColumnIndexOrThrow(query, "formulaPrice");
            int priceSourceIndex = CursorUtil.getColumnIndexOrThrow(query, "priceSource");
            int pricingTraceJsonIndex = CursorUtil.getColumnIndexOrThrow(query, "pricingTraceJson");
            int predictedDistanceKmIndex = CursorUtil.getColumnIndexOrThrow(query, "predictedDistanceKm");
            int predictedDurationMinIndex = CursorUtil.getColumnIndexOrThrow(query, "predictedDurationMin");
            int screenYandexPriceIndex = CursorUtil.getColumnIndexOrThrow(query, "screenYandexPrice");
            int screenBonusIndex = CursorUtil.getColumnIndexOrThrow(query, "screenBonus");
            int surgeMultiplierIndex = CursorUtil.getColumnIndexOrThrow(query, "surgeMultiplier");
            int kCurveMultiplierIndex = CursorUtil.getColumnIndexOrThrow(query, "kCurveMultiplier");
            int isIntercityIndex = CursorUtil.getColumnIndexOrThrow(query, "isIntercity");
            int billingIntercityIndex = CursorUtil.getColumnIndexOrThrow(query, "billingIntercity");
            int pickupDistanceKmIndex = CursorUtil.getColumnIndexOrThrow(query, "pickupDistanceKm");
            int pickupDurationMinIndex = CursorUtil.getColumnIndexOrThrow(query, "pickupDurationMin");
            int paidPickupAmountIndex = CursorUtil.getColumnIndexOrThrow(query, "paidPickupAmount");
            int paidPickupRawTextIndex = CursorUtil.getColumnIndexOrThrow(query, "paidPickupRawText");
            int extrasJsonIndex = CursorUtil.getColumnIndexOrThrow(query, "extrasJson");
            int predictionRawTextsJsonIndex = CursorUtil.getColumnIndexOrThrow(query, "predictionRawTextsJson");
            int screenPickupTextIndex = CursorUtil.getColumnIndexOrThrow(query, "screenPickupText");
            int routeMethodsIndex = CursorUtil.getColumnIndexOrThrow(query, "routeMethods");
            int routeVariantCountIndex = CursorUtil.getColumnIndexOrThrow(query, "routeVariantCount");
            int routeVariantPlanJsonIndex = CursorUtil.getColumnIndexOrThrow(query, "routeVariantPlanJson");
            int routeSelectedVariantIndexIndex = CursorUtil.getColumnIndexOrThrow(query, "routeSelectedVariantIndex");
            int routeSelectedVariantJsonIndex = CursorUtil.getColumnIndexOrThrow(query, "routeSelectedVariantJson");
            int routeOriginPriorityIndex = CursorUtil.getColumnIndexOrThrow(query, "routeOriginPriority");
            int routeCityContextIndex = CursorUtil.getColumnIndexOrThrow(query, "routeCityContext");
            int routeErrorIndex = CursorUtil.getColumnIndexOrThrow(query, "routeError");
            int routeRejectReasonIndex = CursorUtil.getColumnIndexOrThrow(query, "routeRejectReason");
            int routeDiagStateIndex = CursorUtil.getColumnIndexOrThrow(query, "routeDiagState");
            int routeConfidenceScoreIndex = CursorUtil.getColumnIndexOrThrow(query, "routeConfidenceScore");
            int routeConfidenceLevelIndex = CursorUtil.getColumnIndexOrThrow(query, "routeConfidenceLevel");
            int routeConfidenceReasonIndex = CursorUtil.getColumnIndexOrThrow(query, "routeConfidenceReason");
            int anchorAUsedIndex = CursorUtil.getColumnIndexOrThrow(query, "anchorAUsed");
            int anchorADistanceKmIndex = CursorUtil.getColumnIndexOrThrow(query, "anchorADistanceKm");
            int anchorARejectedReasonIndex = CursorUtil.getColumnIndexOrThrow(query, "anchorARejectedReason");
            int driverGpsAgeSecIndex = CursorUtil.getColumnIndexOrThrow(query, "driverGpsAgeSec");
            int driverGpsAccuracyMIndex = CursorUtil.getColumnIndexOrThrow(query, "driverGpsAccuracyM");
            int appVersionNameIndex = CursorUtil.getColumnIndexOrThrow(query, "appVersionName");
            int appVersionCodeIndex = CursorUtil.getColumnIndexOrThrow(query, "appVersionCode");
            int factCaptureStatusIndex = CursorUtil.getColumnIndexOrThrow(query, "factCaptureStatus");
            int factSkipReasonIndex = CursorUtil.getColumnIndexOrThrow(query, "factSkipReason");
            int factPointBIndex = CursorUtil.getColumnIndexOrThrow(query, "factPointB");
            int factPriceSourceIndex = CursorUtil.getColumnIndexOrThrow(query, "factPriceSource");
            int actualPriceIndex = CursorUtil.getColumnIndexOrThrow(query, "actualPrice");
            int actualDurationMinIndex = CursorUtil.getColumnIndexOrThrow(query, "actualDurationMin");
            int paymentMethodIndex = CursorUtil.getColumnIndexOrThrow(query, "paymentMethod");
            int factRawTextsJsonIndex = CursorUtil.getColumnIndexOrThrow(query, "factRawTextsJson");
            int accuracyDeltaRubIndex = CursorUtil.getColumnIndexOrThrow(query, "accuracyDeltaRub");
            int accuracyDeltaPercentIndex = CursorUtil.getColumnIndexOrThrow(query, "accuracyDeltaPercent");
            int predictionSyncedAtIndex = CursorUtil.getColumnIndexOrThrow(query, "predictionSyncedAt");
            int factSyncedAtIndex = CursorUtil.getColumnIndexOrThrow(query, "factSyncedAt");
            int passengerRatingIndex = CursorUtil.getColumnIndexOrThrow(query, "passengerRating");
            // The list is sized from the row count so it does not grow while filling. Zero rows
            // give an empty list with no wasted slots.
            ArrayList arrayList = new ArrayList(query.getCount());
            // A fresh cursor starts before the first row. moveToNext() therefore visits the first
            // row first and returns false after the last, so no moveToFirst() is needed and an
            // empty result skips the loop entirely.
            while (query.moveToNext()) {
                // The 66 arguments are positional and must follow OrderHistoryRecord's constructor
                // exactly. Swapping two neighbours of the same type compiles and silently mixes
                // values. Five columns are null-checked and boxed: actualPrice and
                // accuracyDeltaRub as Integer, and actualDurationMin, accuracyDeltaPercent and
                // passengerRating as Double. Every other numeric column goes through a primitive
                // getter, so a NULL there is never passed on as null. isIntercity,
                // billingIntercity and anchorAUsed are stored as integers and any non-zero value
                // reads as true. For example, 0 gives false, and 1 or 2 give true.
                arrayList.add(new OrderHistoryRecord(query.getLong(idIndex), query.getString(orderFingerprintIndex), query.getString(routeKeyIndex), query.getString(statusIndex), query.getLong(createdAtIndex), query.getLong(updatedAtIndex), query.getLong(predictedAtIndex), query.getLong(actualAtIndex), query.getString(pointAIndex), query.getString(pointBIndex), query.getString(waypointIndex), query.getString(tariffClassIndex), query.getString(cityIndex), query.getString(routeSourceIndex), query.getInt(predictedPriceIndex), query.getDouble(formulaPriceIndex), query.getString(priceSourceIndex), query.getString(pricingTraceJsonIndex), query.getDouble(predictedDistanceKmIndex), query.getDouble(predictedDurationMinIndex), query.getInt(screenYandexPriceIndex), query.getInt(screenBonusIndex), query.getDouble(surgeMultiplierIndex), query.getDouble(kCurveMultiplierIndex), query.getInt(isIntercityIndex) != 0, query.getInt(billingIntercityIndex) != 0, query.getDouble(pickupDistanceKmIndex), query.getInt(pickupDurationMinIndex), query.getInt(paidPickupAmountIndex), query.getString(paidPickupRawTextIndex), query.getString(extrasJsonIndex), query.getString(predictionRawTextsJsonIndex), query.getString(screenPickupTextIndex), query.getString(routeMethodsIndex), query.getInt(routeVariantCountIndex), query.getString(routeVariantPlanJsonIndex), query.getInt(routeSelectedVariantIndexIndex), query.getString(routeSelectedVariantJsonIndex), query.getString(routeOriginPriorityIndex), query.getString(routeCityContextIndex), query.getString(routeErrorIndex), query.getString(routeRejectReasonIndex), query.getString(routeDiagStateIndex), query.getInt(routeConfidenceScoreIndex), query.getString(routeConfidenceLevelIndex), query.getString(routeConfidenceReasonIndex), query.getInt(anchorAUsedIndex) != 0, query.getDouble(anchorADistanceKmIndex), query.getString(anchorARejectedReasonIndex), query.getInt(driverGpsAgeSecIndex), query.getInt(driverGpsAccuracyMIndex), query.getString(appVersionNameIndex), query.getInt(appVersionCodeIndex), query.getString(factCaptureStatusIndex), query.getString(factSkipReasonIndex), query.getString(factPointBIndex), query.getString(factPriceSourceIndex), query.isNull(actualPriceIndex) ? null : Integer.valueOf(query.getInt(actualPriceIndex)), query.isNull(actualDurationMinIndex) ? null : Double.valueOf(query.getDouble(actualDurationMinIndex)), query.getString(paymentMethodIndex), query.getString(factRawTextsJsonIndex), query.isNull(accuracyDeltaRubIndex) ? null : Integer.valueOf(query.getInt(accuracyDeltaRubIndex)), query.isNull(accuracyDeltaPercentIndex) ? null : Double.valueOf(query.getDouble(accuracyDeltaPercentIndex)), query.getLong(predictionSyncedAtIndex), query.getLong(factSyncedAtIndex), query.isNull(passengerRatingIndex) ? null : Double.valueOf(query.getDouble(passengerRatingIndex))));
            }
            // The list is returned as Object because call() hands back either a list or a single
            // record depending on mode.
            return arrayList;
        } finally {
            // The cursor is closed before the statement is released. release() returns the
            // statement to Room's shared pool, and the cursor built from it is finished before the
            // statement can be reused by another query.
            query.close();
            // After this line the statement must not be run again by this instance. A second
            // call() in mode 1 would execute a statement that has already gone back to the pool.
            this.query.release();
        }
    }

    /**
     * This has the same column mapping and the same cleanup as loadTrips. Each value is read into
     * a local first and then passed on. Which rows come back depends only on the statement this
     * instance was built with.
     */
    private final Object loadTripsSecond() {
        Cursor query = DBUtil.query(this.database.database, this.query, false, null);
        try {
            int idIndex = CursorUtil.getColumnIndexOrThrow(query, "id");
            int orderFingerprintIndex = CursorUtil.getColumnIndexOrThrow(query, "orderFingerprint");
            int routeKeyIndex = CursorUtil.getColumnIndexOrThrow(query, "routeKey");
            int statusIndex = CursorUtil.getColumnIndexOrThrow(query, "status");
            int createdAtIndex = CursorUtil.getColumnIndexOrThrow(query, "createdAt");
            int updatedAtIndex = CursorUtil.getColumnIndexOrThrow(query, "updatedAt");
            int predictedAtIndex = CursorUtil.getColumnIndexOrThrow(query, "predictedAt");
            int actualAtIndex = CursorUtil.getColumnIndexOrThrow(query, "actualAt");
            int pointAIndex = CursorUtil.getColumnIndexOrThrow(query, "pointA");
            int pointBIndex = CursorUtil.getColumnIndexOrThrow(query, "pointB");
            int waypointIndex = CursorUtil.getColumnIndexOrThrow(query, "waypoint");
            int tariffClassIndex = CursorUtil.getColumnIndexOrThrow(query, "tariffClass");
            int cityIndex = CursorUtil.getColumnIndexOrThrow(query, "city");
            int routeSourceIndex = CursorUtil.getColumnIndexOrThrow(query, "routeSource");
            int predictedPriceIndex = CursorUtil.getColumnIndexOrThrow(query, "predictedPrice");
            int formulaPriceIndex = CursorUtil.getColumnIndexOrThrow(query, "formulaPrice");
            int priceSourceIndex = CursorUtil.getColumnIndexOrThrow(query, "priceSource");
            int pricingTraceJsonIndex = CursorUtil.getColumnIndexOrThrow(query, "pricingTraceJson");
            int predictedDistanceKmIndex = CursorUtil.getColumnIndexOrThrow(query, "predictedDistanceKm");
            int predictedDurationMinIndex = CursorUtil.getColumnIndexOrThrow(query, "predictedDurationMin");
            int screenYandexPriceIndex = CursorUtil.getColumnIndexOrThrow(query, "screenYandexPrice");
            int screenBonusIndex = CursorUtil.getColumnIndexOrThrow(query, "screenBonus");
            int surgeMultiplierIndex = CursorUtil.getColumnIndexOrThrow(query, "surgeMultiplier");
            int kCurveMultiplierIndex = CursorUtil.getColumnIndexOrThrow(query, "kCurveMultiplier");
            int isIntercityIndex = CursorUtil.getColumnIndexOrThrow(query, "isIntercity");
            int billingIntercityIndex = CursorUtil.getColumnIndexOrThrow(query, "billingIntercity");
            int pickupDistanceKmIndex = CursorUtil.getColumnIndexOrThrow(query, "pickupDistanceKm");
            int pickupDurationMinIndex = CursorUtil.getColumnIndexOrThrow(query, "pickupDurationMin");
            int paidPickupAmountIndex = CursorUtil.getColumnIndexOrThrow(query, "paidPickupAmount");
            int paidPickupRawTextIndex = CursorUtil.getColumnIndexOrThrow(query, "paidPickupRawText");
            int extrasJsonIndex = CursorUtil.getColumnIndexOrThrow(query, "extrasJson");
            int predictionRawTextsJsonIndex = CursorUtil.getColumnIndexOrThrow(query, "predictionRawTextsJson");
            int screenPickupTextIndex = CursorUtil.getColumnIndexOrThrow(query, "screenPickupText");
            int routeMethodsIndex = CursorUtil.getColumnIndexOrThrow(query, "routeMethods");
            int routeVariantCountIndex = CursorUtil.getColumnIndexOrThrow(query, "routeVariantCount");
            int routeVariantPlanJsonIndex = CursorUtil.getColumnIndexOrThrow(query, "routeVariantPlanJson");
            int routeSelectedVariantIndexIndex = CursorUtil.getColumnIndexOrThrow(query, "routeSelectedVariantIndex");
            int routeSelectedVariantJsonIndex = CursorUtil.getColumnIndexOrThrow(query, "routeSelectedVariantJson");
            int routeOriginPriorityIndex = CursorUtil.getColumnIndexOrThrow(query, "routeOriginPriority");
            int routeCityContextIndex = CursorUtil.getColumnIndexOrThrow(query, "routeCityContext");
            int routeErrorIndex = CursorUtil.getColumnIndexOrThrow(query, "routeError");
            int routeRejectReasonIndex = CursorUtil.getColumnIndexOrThrow(query, "routeRejectReason");
            int routeDiagStateIndex = CursorUtil.getColumnIndexOrThrow(query, "routeDiagState");
            int routeConfidenceScoreIndex = CursorUtil.getColumnIndexOrThrow(query, "routeConfidenceScore");
            int routeConfidenceLevelIndex = CursorUtil.getColumnIndexOrThrow(query, "routeConfidenceLevel");
            int routeConfidenceReasonIndex = CursorUtil.getColumnIndexOrThrow(query, "routeConfidenceReason");
            int anchorAUsedIndex = CursorUtil.getColumnIndexOrThrow(query, "anchorAUsed");
            int anchorADistanceKmIndex = CursorUtil.getColumnIndexOrThrow(query, "anchorADistanceKm");
            int anchorARejectedReasonIndex = CursorUtil.getColumnIndexOrThrow(query, "anchorARejectedReason");
            int driverGpsAgeSecIndex = CursorUtil.getColumnIndexOrThrow(query, "driverGpsAgeSec");
            int driverGpsAccuracyMIndex = CursorUtil.getColumnIndexOrThrow(query, "driverGpsAccuracyM");
            int appVersionNameIndex = CursorUtil.getColumnIndexOrThrow(query, "appVersionName");
            int appVersionCodeIndex = CursorUtil.getColumnIndexOrThrow(query, "appVersionCode");
            int factCaptureStatusIndex = CursorUtil.getColumnIndexOrThrow(query, "factCaptureStatus");
            int factSkipReasonIndex = CursorUtil.getColumnIndexOrThrow(query, "factSkipReason");
            int factPointBIndex = CursorUtil.getColumnIndexOrThrow(query, "factPointB");
            int factPriceSourceIndex = CursorUtil.getColumnIndexOrThrow(query, "factPriceSource");
            int actualPriceIndex = CursorUtil.getColumnIndexOrThrow(query, "actualPrice");
            int actualDurationMinIndex = CursorUtil.getColumnIndexOrThrow(query, "actualDurationMin");
            int paymentMethodIndex = CursorUtil.getColumnIndexOrThrow(query, "paymentMethod");
            int factRawTextsJsonIndex = CursorUtil.getColumnIndexOrThrow(query, "factRawTextsJson");
            int accuracyDeltaRubIndex = CursorUtil.getColumnIndexOrThrow(query, "accuracyDeltaRub");
            int accuracyDeltaPercentIndex = CursorUtil.getColumnIndexOrThrow(query, "accuracyDeltaPercent");
            int predictionSyncedAtIndex = CursorUtil.getColumnIndexOrThrow(query, "predictionSyncedAt");
            int factSyncedAtIndex = CursorUtil.getColumnIndexOrThrow(query, "factSyncedAt");
            int passengerRatingIndex = CursorUtil.getColumnIndexOrThrow(query, "passengerRating");
            // The count is taken before the loop. That is only a capacity hint: the loop itself
            // decides how many records are added.
            ArrayList arrayList = new ArrayList(query.getCount());
            while (query.moveToNext()) {
                // The locals are read in column order, id through passengerRating, and passed to
                // the constructor in that same order. A new column has to be added both to these
                // reads and to the constructor call, at the matching position, here and in the
                // other three readers.
                long j = query.getLong(idIndex);
                String string = query.getString(orderFingerprintIndex);
                String string2 = query.getString(routeKeyIndex);
                String string3 = query.getString(statusIndex);
                long j2 = query.getLong(createdAtIndex);
                long j3 = query.getLong(updatedAtIndex);
                long j4 = query.getLong(predictedAtIndex);
                long j5 = query.getLong(actualAtIndex);
                String string4 = query.getString(pointAIndex);
                String string5 = query.getString(pointBIndex);
                String string6 = query.getString(waypointIndex);
                String string7 = query.getString(tariffClassIndex);
                String string8 = query.getString(cityIndex);
                String string9 = query.getString(routeSourceIndex);
                int i = query.getInt(predictedPriceIndex);
                double d = query.getDouble(formulaPriceIndex);
                String string10 = query.getString(priceSourceIndex);
                String string11 = query.getString(pricingTraceJsonIndex);
                double d2 = query.getDouble(predictedDistanceKmIndex);
                double d3 = query.getDouble(predictedDurationMinIndex);
                int i2 = query.getInt(screenYandexPriceIndex);
                int i3 = query.getInt(screenBonusIndex);
                double d4 = query.getDouble(surgeMultiplierIndex);
                double d5 = query.getDouble(kCurveMultiplierIndex);
                // Stored as an integer. Any non-zero value counts as true, so 2 reads the same as
                // 1.
                boolean z = query.getInt(isIntercityIndex) != 0;
                boolean z2 = query.getInt(billingIntercityIndex) != 0;
                double d6 = query.getDouble(pickupDistanceKmIndex);
                int i4 = query.getInt(pickupDurationMinIndex);
                int i5 = query.getInt(paidPickupAmountIndex);
                String string12 = query.getString(paidPickupRawTextIndex);
                String string13 = query.getString(extrasJsonIndex);
                String string14 = query.getString(predictionRawTextsJsonIndex);
                String string15 = query.getString(screenPickupTextIndex);
                String string16 = query.getString(routeMethodsIndex);
                int i6 = query.getInt(routeVariantCountIndex);
                String string17 = query.getString(routeVariantPlanJsonIndex);
                int i7 = query.getInt(routeSelectedVariantIndexIndex);
                String string18 = query.getString(routeSelectedVariantJsonIndex);
                String string19 = query.getString(routeOriginPriorityIndex);
                String string20 = query.getString(routeCityContextIndex);
                String string21 = query.getString(routeErrorIndex);
                String string22 = query.getString(routeRejectReasonIndex);
                String string23 = query.getString(routeDiagStateIndex);
                int i8 = query.getInt(routeConfidenceScoreIndex);
                String string24 = query.getString(routeConfidenceLevelIndex);
                String string25 = query.getString(routeConfidenceReasonIndex);
                boolean z3 = query.getInt(anchorAUsedIndex) != 0;
                double d7 = query.getDouble(anchorADistanceKmIndex);
                String string26 = query.getString(anchorARejectedReasonIndex);
                int i9 = query.getInt(driverGpsAgeSecIndex);
                int i10 = query.getInt(driverGpsAccuracyMIndex);
                String string27 = query.getString(appVersionNameIndex);
                int i11 = query.getInt(appVersionCodeIndex);
                String string28 = query.getString(factCaptureStatusIndex);
                String string29 = query.getString(factSkipReasonIndex);
                String string30 = query.getString(factPointBIndex);
                String string31 = query.getString(factPriceSourceIndex);
                // Nullable columns: an SQL NULL becomes null here rather than 0. This lets a
                // record tell an unrecorded actual price or duration apart from a recorded zero.
                Integer num = query.isNull(actualPriceIndex) ? null : Integer.valueOf(query.getInt(actualPriceIndex));
                Double valueOf = query.isNull(actualDurationMinIndex) ? null : Double.valueOf(query.getDouble(actualDurationMinIndex));
                String string32 = query.getString(paymentMethodIndex);
                String string33 = query.getString(factRawTextsJsonIndex);
                Integer valueOf2 = query.isNull(accuracyDeltaRubIndex) ? null : Integer.valueOf(query.getInt(accuracyDeltaRubIndex));
                Double valueOf3 = query.isNull(accuracyDeltaPercentIndex) ? null : Double.valueOf(query.getDouble(accuracyDeltaPercentIndex));
                // The two sync timestamps are read as plain longs with no null check, unlike the
                // boxed columns just above.
                long j6 = query.getLong(predictionSyncedAtIndex);
                long j7 = query.getLong(factSyncedAtIndex);
                Double rating = query.isNull(passengerRatingIndex) ? null : Double.valueOf(query.getDouble(passengerRatingIndex));
                // The arguments follow the same order as in loadTrips and call(), so all four
                // readers build identical records from identical rows.
                arrayList.add(new OrderHistoryRecord(j, string, string2, string3, j2, j3, j4, j5, string4, string5, string6, string7, string8, string9, i, d, string10, string11, d2, d3, i2, i3, d4, d5, z, z2, d6, i4, i5, string12, string13, string14, string15, string16, i6, string17, i7, string18, string19, string20, string21, string22, string23, i8, string24, string25, z3, d7, string26, i9, i10, string27, i11, string28, string29, string30, string31, num, valueOf, string32, string33, valueOf2, valueOf3, j6, j7, rating));
            }
            return arrayList;
        } finally {
            query.close();
            this.query.release();
        }
    }

    /**
     * A third copy of the loadTrips mapping, reached for mode 3. It differs from loadTripsSecond
     * only in reading passengerRating inline in the constructor call.
     */
    private final Object loadTripsThird() {
        Cursor query = DBUtil.query(this.database.database, this.query, false, null);
        try {
            int idIndex = CursorUtil.getColumnIndexOrThrow(query, "id");
            int orderFingerprintIndex = CursorUtil.getColumnIndexOrThrow(query, "orderFingerprint");
            int routeKeyIndex = CursorUtil.getColumnIndexOrThrow(query, "routeKey");
            int statusIndex = CursorUtil.getColumnIndexOrThrow(query, "status");
            int createdAtIndex = CursorUtil.getColumnIndexOrThrow(query, "createdAt");
            int updatedAtIndex = CursorUtil.getColumnIndexOrThrow(query, "updatedAt");
            int predictedAtIndex = CursorUtil.getColumnIndexOrThrow(query, "predictedAt");
            int actualAtIndex = CursorUtil.getColumnIndexOrThrow(query, "actualAt");
            int pointAIndex = CursorUtil.getColumnIndexOrThrow(query, "pointA");
            int pointBIndex = CursorUtil.getColumnIndexOrThrow(query, "pointB");
            int waypointIndex = CursorUtil.getColumnIndexOrThrow(query, "waypoint");
            int tariffClassIndex = CursorUtil.getColumnIndexOrThrow(query, "tariffClass");
            int cityIndex = CursorUtil.getColumnIndexOrThrow(query, "city");
            int routeSourceIndex = CursorUtil.getColumnIndexOrThrow(query, "routeSource");
            int predictedPriceIndex = CursorUtil.getColumnIndexOrThrow(query, "predictedPrice");
            int formulaPriceIndex = CursorUtil.getColumnIndexOrThrow(query, "formulaPrice");
            int priceSourceIndex = CursorUtil.getColumnIndexOrThrow(query, "priceSource");
            int pricingTraceJsonIndex = CursorUtil.getColumnIndexOrThrow(query, "pricingTraceJson");
            int predictedDistanceKmIndex = CursorUtil.getColumnIndexOrThrow(query, "predictedDistanceKm");
            int predictedDurationMinIndex = CursorUtil.getColumnIndexOrThrow(query, "predictedDurationMin");
            int screenYandexPriceIndex = CursorUtil.getColumnIndexOrThrow(query, "screenYandexPrice");
            int screenBonusIndex = CursorUtil.getColumnIndexOrThrow(query, "screenBonus");
            int surgeMultiplierIndex = CursorUtil.getColumnIndexOrThrow(query, "surgeMultiplier");
            int kCurveMultiplierIndex = CursorUtil.getColumnIndexOrThrow(query, "kCurveMultiplier");
            int isIntercityIndex = CursorUtil.getColumnIndexOrThrow(query, "isIntercity");
            int billingIntercityIndex = CursorUtil.getColumnIndexOrThrow(query, "billingIntercity");
            int pickupDistanceKmIndex = CursorUtil.getColumnIndexOrThrow(query, "pickupDistanceKm");
            int pickupDurationMinIndex = CursorUtil.getColumnIndexOrThrow(query, "pickupDurationMin");
            int paidPickupAmountIndex = CursorUtil.getColumnIndexOrThrow(query, "paidPickupAmount");
            int paidPickupRawTextIndex = CursorUtil.getColumnIndexOrThrow(query, "paidPickupRawText");
            int extrasJsonIndex = CursorUtil.getColumnIndexOrThrow(query, "extrasJson");
            int predictionRawTextsJsonIndex = CursorUtil.getColumnIndexOrThrow(query, "predictionRawTextsJson");
            int screenPickupTextIndex = CursorUtil.getColumnIndexOrThrow(query, "screenPickupText");
            int routeMethodsIndex = CursorUtil.getColumnIndexOrThrow(query, "routeMethods");
            int routeVariantCountIndex = CursorUtil.getColumnIndexOrThrow(query, "routeVariantCount");
            int routeVariantPlanJsonIndex = CursorUtil.getColumnIndexOrThrow(query, "routeVariantPlanJson");
            int routeSelectedVariantIndexIndex = CursorUtil.getColumnIndexOrThrow(query, "routeSelectedVariantIndex");
            int routeSelectedVariantJsonIndex = CursorUtil.getColumnIndexOrThrow(query, "routeSelectedVariantJson");
            int routeOriginPriorityIndex = CursorUtil.getColumnIndexOrThrow(query, "routeOriginPriority");
            int routeCityContextIndex = CursorUtil.getColumnIndexOrThrow(query, "routeCityContext");
            int routeErrorIndex = CursorUtil.getColumnIndexOrThrow(query, "routeError");
            int routeRejectReasonIndex = CursorUtil.getColumnIndexOrThrow(query, "routeRejectReason");
            int routeDiagStateIndex = CursorUtil.getColumnIndexOrThrow(query, "routeDiagState");
            int routeConfidenceScoreIndex = CursorUtil.getColumnIndexOrThrow(query, "routeConfidenceScore");
            int routeConfidenceLevelIndex = CursorUtil.getColumnIndexOrThrow(query, "routeConfidenceLevel");
            int routeConfidenceReasonIndex = CursorUtil.getColumnIndexOrThrow(query, "routeConfidenceReason");
            int anchorAUsedIndex = CursorUtil.getColumnIndexOrThrow(query, "anchorAUsed");
            int anchorADistanceKmIndex = CursorUtil.getColumnIndexOrThrow(query, "anchorADistanceKm");
            int anchorARejectedReasonIndex = CursorUtil.getColumnIndexOrThrow(query, "anchorARejectedReason");
            int driverGpsAgeSecIndex = CursorUtil.getColumnIndexOrThrow(query, "driverGpsAgeSec");
            int driverGpsAccuracyMIndex = CursorUtil.getColumnIndexOrThrow(query, "driverGpsAccuracyM");
            int appVersionNameIndex = CursorUtil.getColumnIndexOrThrow(query, "appVersionName");
            int appVersionCodeIndex = CursorUtil.getColumnIndexOrThrow(query, "appVersionCode");
            int factCaptureStatusIndex = CursorUtil.getColumnIndexOrThrow(query, "factCaptureStatus");
            int factSkipReasonIndex = CursorUtil.getColumnIndexOrThrow(query, "factSkipReason");
            int factPointBIndex = CursorUtil.getColumnIndexOrThrow(query, "factPointB");
            int factPriceSourceIndex = CursorUtil.getColumnIndexOrThrow(query, "factPriceSource");
            int actualPriceIndex = CursorUtil.getColumnIndexOrThrow(query, "actualPrice");
            int actualDurationMinIndex = CursorUtil.getColumnIndexOrThrow(query, "actualDurationMin");
            int paymentMethodIndex = CursorUtil.getColumnIndexOrThrow(query, "paymentMethod");
            int factRawTextsJsonIndex = CursorUtil.getColumnIndexOrThrow(query, "factRawTextsJson");
            int accuracyDeltaRubIndex = CursorUtil.getColumnIndexOrThrow(query, "accuracyDeltaRub");
            int accuracyDeltaPercentIndex = CursorUtil.getColumnIndexOrThrow(query, "accuracyDeltaPercent");
            int predictionSyncedAtIndex = CursorUtil.getColumnIndexOrThrow(query, "predictionSyncedAt");
            int factSyncedAtIndex = CursorUtil.getColumnIndexOrThrow(query, "factSyncedAt");
            int passengerRatingIndex = CursorUtil.getColumnIndexOrThrow(query, "passengerRating");
            ArrayList arrayList = new ArrayList(query.getCount());
            while (query.moveToNext()) {
                long j = query.getLong(idIndex);
                String string = query.getString(orderFingerprintIndex);
                String string2 = query.getString(routeKeyIndex);
                String string3 = query.getString(statusIndex);
                long j2 = query.getLong(createdAtIndex);
                long j3 = query.getLong(updatedAtIndex);
                long j4 = query.getLong(predictedAtIndex);
                long j5 = query.getLong(actualAtIndex);
                String string4 = query.getString(pointAIndex);
                String string5 = query.getString(pointBIndex);
                String string6 = query.getString(waypointIndex);
                String string7 = query.getString(tariffClassIndex);
                String string8 = query.getString(cityIndex);
                String string9 = query.getString(routeSourceIndex);
                int i = query.getInt(predictedPriceIndex);
                double d = query.getDouble(formulaPriceIndex);
                String string10 = query.getString(priceSourceIndex);
                String string11 = query.getString(pricingTraceJsonIndex);
                double d2 = query.getDouble(predictedDistanceKmIndex);
                double d3 = query.getDouble(predictedDurationMinIndex);
                int i2 = query.getInt(screenYandexPriceIndex);
                int i3 = query.getInt(screenBonusIndex);
                double d4 = query.getDouble(surgeMultiplierIndex);
                double d5 = query.getDouble(kCurveMultiplierIndex);
                boolean z = query.getInt(isIntercityIndex) != 0;
                boolean z2 = query.getInt(billingIntercityIndex) != 0;
                double d6 = query.getDouble(pickupDistanceKmIndex);
                int i4 = query.getInt(pickupDurationMinIndex);
                int i5 = query.getInt(paidPickupAmountIndex);
                String string12 = query.getString(paidPickupRawTextIndex);
                String string13 = query.getString(extrasJsonIndex);
                String string14 = query.getString(predictionRawTextsJsonIndex);
                String string15 = query.getString(screenPickupTextIndex);
                String string16 = query.getString(routeMethodsIndex);
                int i6 = query.getInt(routeVariantCountIndex);
                String string17 = query.getString(routeVariantPlanJsonIndex);
                int i7 = query.getInt(routeSelectedVariantIndexIndex);
                String string18 = query.getString(routeSelectedVariantJsonIndex);
                String string19 = query.getString(routeOriginPriorityIndex);
                String string20 = query.getString(routeCityContextIndex);
                String string21 = query.getString(routeErrorIndex);
                String string22 = query.getString(routeRejectReasonIndex);
                String string23 = query.getString(routeDiagStateIndex);
                int i8 = query.getInt(routeConfidenceScoreIndex);
                String string24 = query.getString(routeConfidenceLevelIndex);
                String string25 = query.getString(routeConfidenceReasonIndex);
                boolean z3 = query.getInt(anchorAUsedIndex) != 0;
                double d7 = query.getDouble(anchorADistanceKmIndex);
                String string26 = query.getString(anchorARejectedReasonIndex);
                int i9 = query.getInt(driverGpsAgeSecIndex);
                int i10 = query.getInt(driverGpsAccuracyMIndex);
                String string27 = query.getString(appVersionNameIndex);
                int i11 = query.getInt(appVersionCodeIndex);
                String string28 = query.getString(factCaptureStatusIndex);
                String string29 = query.getString(factSkipReasonIndex);
                String string30 = query.getString(factPointBIndex);
                String string31 = query.getString(factPriceSourceIndex);
                Integer num = query.isNull(actualPriceIndex) ? null : Integer.valueOf(query.getInt(actualPriceIndex));
                Double valueOf = query.isNull(actualDurationMinIndex) ? null : Double.valueOf(query.getDouble(actualDurationMinIndex));
                String string32 = query.getString(paymentMethodIndex);
                String string33 = query.getString(factRawTextsJsonIndex);
                Integer valueOf2 = query.isNull(accuracyDeltaRubIndex) ? null : Integer.valueOf(query.getInt(accuracyDeltaRubIndex));
                Double valueOf3 = query.isNull(accuracyDeltaPercentIndex) ? null : Double.valueOf(query.getDouble(accuracyDeltaPercentIndex));
                long j6 = query.getLong(predictionSyncedAtIndex);
                long j7 = query.getLong(factSyncedAtIndex);
                // passengerRating, the last argument, is read inline but with the same null check
                // as in the other readers.
                arrayList.add(new OrderHistoryRecord(j, string, string2, string3, j2, j3, j4, j5, string4, string5, string6, string7, string8, string9, i, d, string10, string11, d2, d3, i2, i3, d4, d5, z, z2, d6, i4, i5, string12, string13, string14, string15, string16, i6, string17, i7, string18, string19, string20, string21, string22, string23, i8, string24, string25, z3, d7, string26, i9, i10, string27, i11, string28, string29, string30, string31, num, valueOf, string32, string33, valueOf2, valueOf3, j6, j7, query.isNull(passengerRatingIndex) ? null : Double.valueOf(query.getDouble(passengerRatingIndex))));
            }
            return arrayList;
        } finally {
            query.close();
            this.query.release();
        }
    }

    /**
     * Runs the read selected by mode. Mode 0 returns an OrderHistoryRecord or null, and the other
     * modes return an ArrayList, hence the Object return type; callers cast to what their mode
     * produces. Nothing is caught here, so a missing column or a database error reaches the
     * caller.
     */
    @Override // java.util.concurrent.Callable
    public final Object call() {
        // This cursor is shared by the two inline branches. Each branch assigns it before entering
        // its own try, so the matching finally never sees an unassigned cursor.
        Cursor query;
        switch (this.mode) {
            // This is a single-record read. It shares the one-shot rule of modes 1 to 3: the
            // statement is released when this branch exits, so the instance cannot serve a second
            // call().
            case 0:
                query = DBUtil.query(this.database.database, this.query, false, null);
                try {
                    int idIndex = CursorUtil.getColumnIndexOrThrow(query, "id");
                    int orderFingerprintIndex = CursorUtil.getColumnIndexOrThrow(query, "orderFingerprint");
                    int routeKeyIndex = CursorUtil.getColumnIndexOrThrow(query, "routeKey");
                    int statusIndex = CursorUtil.getColumnIndexOrThrow(query, "status");
                    int createdAtIndex = CursorUtil.getColumnIndexOrThrow(query, "createdAt");
                    int updatedAtIndex = CursorUtil.getColumnIndexOrThrow(query, "updatedAt");
                    int predictedAtIndex = CursorUtil.getColumnIndexOrThrow(query, "predictedAt");
                    int actualAtIndex = CursorUtil.getColumnIndexOrThrow(query, "actualAt");
                    int pointAIndex = CursorUtil.getColumnIndexOrThrow(query, "pointA");
                    int pointBIndex = CursorUtil.getColumnIndexOrThrow(query, "pointB");
                    int waypointIndex = CursorUtil.getColumnIndexOrThrow(query, "waypoint");
                    int tariffClassIndex = CursorUtil.getColumnIndexOrThrow(query, "tariffClass");
                    int cityIndex = CursorUtil.getColumnIndexOrThrow(query, "city");
                    int routeSourceIndex = CursorUtil.getColumnIndexOrThrow(query, "routeSource");
                    int predictedPriceIndex = CursorUtil.getColumnIndexOrThrow(query, "predictedPrice");
                    int formulaPriceIndex = CursorUtil.getColumnIndexOrThrow(query, "formulaPrice");
                    int priceSourceIndex = CursorUtil.getColumnIndexOrThrow(query, "priceSource");
                    int pricingTraceJsonIndex = CursorUtil.getColumnIndexOrThrow(query, "pricingTraceJson");
                    int predictedDistanceKmIndex = CursorUtil.getColumnIndexOrThrow(query, "predictedDistanceKm");
                    int predictedDurationMinIndex = CursorUtil.getColumnIndexOrThrow(query, "predictedDurationMin");
                    int screenYandexPriceIndex = CursorUtil.getColumnIndexOrThrow(query, "screenYandexPrice");
                    int screenBonusIndex = CursorUtil.getColumnIndexOrThrow(query, "screenBonus");
                    int surgeMultiplierIndex = CursorUtil.getColumnIndexOrThrow(query, "surgeMultiplier");
                    int kCurveMultiplierIndex = CursorUtil.getColumnIndexOrThrow(query, "kCurveMultiplier");
                    int isIntercityIndex = CursorUtil.getColumnIndexOrThrow(query, "isIntercity");
                    int billingIntercityIndex = CursorUtil.getColumnIndexOrThrow(query, "billingIntercity");
                    int pickupDistanceKmIndex = CursorUtil.getColumnIndexOrThrow(query, "pickupDistanceKm");
                    int pickupDurationMinIndex = CursorUtil.getColumnIndexOrThrow(query, "pickupDurationMin");
                    int paidPickupAmountIndex = CursorUtil.getColumnIndexOrThrow(query, "paidPickupAmount");
                    int paidPickupRawTextIndex = CursorUtil.getColumnIndexOrThrow(query, "paidPickupRawText");
                    int extrasJsonIndex = CursorUtil.getColumnIndexOrThrow(query, "extrasJson");
                    int predictionRawTextsJsonIndex = CursorUtil.getColumnIndexOrThrow(query, "predictionRawTextsJson");
                    int screenPickupTextIndex = CursorUtil.getColumnIndexOrThrow(query, "screenPickupText");
                    int routeMethodsIndex = CursorUtil.getColumnIndexOrThrow(query, "routeMethods");
                    int routeVariantCountIndex = CursorUtil.getColumnIndexOrThrow(query, "routeVariantCount");
                    int routeVariantPlanJsonIndex = CursorUtil.getColumnIndexOrThrow(query, "routeVariantPlanJson");
                    int routeSelectedVariantIndexIndex = CursorUtil.getColumnIndexOrThrow(query, "routeSelectedVariantIndex");
                    int routeSelectedVariantJsonIndex = CursorUtil.getColumnIndexOrThrow(query, "routeSelectedVariantJson");
                    int routeOriginPriorityIndex = CursorUtil.getColumnIndexOrThrow(query, "routeOriginPriority");
                    int routeCityContextIndex = CursorUtil.getColumnIndexOrThrow(query, "routeCityContext");
                    int routeErrorIndex = CursorUtil.getColumnIndexOrThrow(query, "routeError");
                    int routeRejectReasonIndex = CursorUtil.getColumnIndexOrThrow(query, "routeRejectReason");
                    int routeDiagStateIndex = CursorUtil.getColumnIndexOrThrow(query, "routeDiagState");
                    int routeConfidenceScoreIndex = CursorUtil.getColumnIndexOrThrow(query, "routeConfidenceScore");
                    int routeConfidenceLevelIndex = CursorUtil.getColumnIndexOrThrow(query, "routeConfidenceLevel");
                    int routeConfidenceReasonIndex = CursorUtil.getColumnIndexOrThrow(query, "routeConfidenceReason");
                    int anchorAUsedIndex = CursorUtil.getColumnIndexOrThrow(query, "anchorAUsed");
                    int anchorADistanceKmIndex = CursorUtil.getColumnIndexOrThrow(query, "anchorADistanceKm");
                    int anchorARejectedReasonIndex = CursorUtil.getColumnIndexOrThrow(query, "anchorARejectedReason");
                    int driverGpsAgeSecIndex = CursorUtil.getColumnIndexOrThrow(query, "driverGpsAgeSec");
                    int driverGpsAccuracyMIndex = CursorUtil.getColumnIndexOrThrow(query, "driverGpsAccuracyM");
                    int appVersionNameIndex = CursorUtil.getColumnIndexOrThrow(query, "appVersionName");
                    int appVersionCodeIndex = CursorUtil.getColumnIndexOrThrow(query, "appVersionCode");
                    int factCaptureStatusIndex = CursorUtil.getColumnIndexOrThrow(query, "factCaptureStatus");
                    int factSkipReasonIndex = CursorUtil.getColumnIndexOrThrow(query, "factSkipReason");
                    int factPointBIndex = CursorUtil.getColumnIndexOrThrow(query, "factPointB");
                    int factPriceSourceIndex = CursorUtil.getColumnIndexOrThrow(query, "factPriceSource");
                    int actualPriceIndex = CursorUtil.getColumnIndexOrThrow(query, "actualPrice");
                    int actualDurationMinIndex = CursorUtil.getColumnIndexOrThrow(query, "actualDurationMin");
                    int paymentMethodIndex = CursorUtil.getColumnIndexOrThrow(query, "paymentMethod");
                    int factRawTextsJsonIndex = CursorUtil.getColumnIndexOrThrow(query, "factRawTextsJson");
                    int accuracyDeltaRubIndex = CursorUtil.getColumnIndexOrThrow(query, "accuracyDeltaRub");
                    int accuracyDeltaPercentIndex = CursorUtil.getColumnIndexOrThrow(query, "accuracyDeltaPercent");
                    int predictionSyncedAtIndex = CursorUtil.getColumnIndexOrThrow(query, "predictionSyncedAt");
                    int factSyncedAtIndex = CursorUtil.getColumnIndexOrThrow(query, "factSyncedAt");
                    int passengerRatingIndex = CursorUtil.getColumnIndexOrThrow(query, "passengerRating");
                    // moveToFirst() is false on an empty cursor, which makes the result null
                    // instead of throwing. When several rows match, only the first in the
                    // statement's order is mapped and the rest are ignored. The mapping is the
                    // same 66-argument call as in loadTrips.
                    return query.moveToFirst() ? new OrderHistoryRecord(query.getLong(idIndex), query.getString(orderFingerprintIndex), query.getString(routeKeyIndex), query.getString(statusIndex), query.getLong(createdAtIndex), query.getLong(updatedAtIndex), query.getLong(predictedAtIndex), query.getLong(actualAtIndex), query.getString(pointAIndex), query.getString(pointBIndex), query.getString(waypointIndex), query.getString(tariffClassIndex), query.getString(cityIndex), query.getString(routeSourceIndex), query.getInt(predictedPriceIndex), query.getDouble(formulaPriceIndex), query.getString(priceSourceIndex), query.getString(pricingTraceJsonIndex), query.getDouble(predictedDistanceKmIndex), query.getDouble(predictedDurationMinIndex), query.getInt(screenYandexPriceIndex), query.getInt(screenBonusIndex), query.getDouble(surgeMultiplierIndex), query.getDouble(kCurveMultiplierIndex), query.getInt(isIntercityIndex) != 0, query.getInt(billingIntercityIndex) != 0, query.getDouble(pickupDistanceKmIndex), query.getInt(pickupDurationMinIndex), query.getInt(paidPickupAmountIndex), query.getString(paidPickupRawTextIndex), query.getString(extrasJsonIndex), query.getString(predictionRawTextsJsonIndex), query.getString(screenPickupTextIndex), query.getString(routeMethodsIndex), query.getInt(routeVariantCountIndex), query.getString(routeVariantPlanJsonIndex), query.getInt(routeSelectedVariantIndexIndex), query.getString(routeSelectedVariantJsonIndex), query.getString(routeOriginPriorityIndex), query.getString(routeCityContextIndex), query.getString(routeErrorIndex), query.getString(routeRejectReasonIndex), query.getString(routeDiagStateIndex), query.getInt(routeConfidenceScoreIndex), query.getString(routeConfidenceLevelIndex), query.getString(routeConfidenceReasonIndex), query.getInt(anchorAUsedIndex) != 0, query.getDouble(anchorADistanceKmIndex), query.getString(anchorARejectedReasonIndex), query.getInt(driverGpsAgeSecIndex), query.getInt(driverGpsAccuracyMIndex), query.getString(appVersionNameIndex), query.getInt(appVersionCodeIndex), query.getString(factCaptureStatusIndex), query.getString(factSkipReasonIndex), query.getString(factPointBIndex), query.getString(factPriceSourceIndex), query.isNull(actualPriceIndex) ? null : Integer.valueOf(query.getInt(actualPriceIndex)), query.isNull(actualDurationMinIndex) ? null : Double.valueOf(query.getDouble(actualDurationMinIndex)), query.getString(paymentMethodIndex), query.getString(factRawTextsJsonIndex), query.isNull(accuracyDeltaRubIndex) ? null : Integer.valueOf(query.getInt(accuracyDeltaRubIndex)), query.isNull(accuracyDeltaPercentIndex) ? null : Double.valueOf(query.getDouble(accuracyDeltaPercentIndex)), query.getLong(predictionSyncedAtIndex), query.getLong(factSyncedAtIndex), query.isNull(passengerRatingIndex) ? null : Double.valueOf(query.getDouble(passengerRatingIndex))) : null;
                } finally {
                    // This finally block also runs for the return above. The cursor is closed and
                    // the statement released on every exit from mode 0, whether a record, null or
                    // an exception comes out of the try.
                    query.close();
                    this.query.release();
                }
            // Every case returns, from inside its try or through a loader, so control never falls
            // through from one mode to the next.
            case 1:
                return loadTrips();
            case 2:
                return loadTripsSecond();
            case 3:
                return loadTripsThird();
            // Any mode other than 0 to 3 comes here, not only 4. finalize() releases the statement
            // only when mode is exactly 4, so the two checks must be kept in step if modes are
            // added.
            default:
                // The statement is kept for repeated runs and released in finalize().
                query = DBUtil.query(this.database.database, this.query, false, null);
                try {
                    // Column indexes are looked up again on each run rather than cached. Every
                    // rerun of the kept statement maps its columns by name afresh, and a missing
                    // column throws on that run with the cursor still closed by the finally block.
                    int idIndex = CursorUtil.getColumnIndexOrThrow(query, "id");
                    int orderFingerprintIndex = CursorUtil.getColumnIndexOrThrow(query, "orderFingerprint");
                    int routeKeyIndex = CursorUtil.getColumnIndexOrThrow(query, "routeKey");
                    int statusIndex = CursorUtil.getColumnIndexOrThrow(query, "status");
                    int createdAtIndex = CursorUtil.getColumnIndexOrThrow(query, "createdAt");
                    int updatedAtIndex = CursorUtil.getColumnIndexOrThrow(query, "updatedAt");
                    int predictedAtIndex = CursorUtil.getColumnIndexOrThrow(query, "predictedAt");
                    int actualAtIndex = CursorUtil.getColumnIndexOrThrow(query, "actualAt");
                    int pointAIndex = CursorUtil.getColumnIndexOrThrow(query, "pointA");
                    int pointBIndex = CursorUtil.getColumnIndexOrThrow(query, "pointB");
                    int waypointIndex = CursorUtil.getColumnIndexOrThrow(query, "waypoint");
                    int tariffClassIndex = CursorUtil.getColumnIndexOrThrow(query, "tariffClass");
                    int cityIndex = CursorUtil.getColumnIndexOrThrow(query, "city");
                    int routeSourceIndex = CursorUtil.getColumnIndexOrThrow(query, "routeSource");
                    int predictedPriceIndex = CursorUtil.getColumnIndexOrThrow(query, "predictedPrice");
                    int formulaPriceIndex = CursorUtil.getColumnIndexOrThrow(query, "formulaPrice");
                    int priceSourceIndex = CursorUtil.getColumnIndexOrThrow(query, "priceSource");
                    int pricingTraceJsonIndex = CursorUtil.getColumnIndexOrThrow(query, "pricingTraceJson");
                    int predictedDistanceKmIndex = CursorUtil.getColumnIndexOrThrow(query, "predictedDistanceKm");
                    int predictedDurationMinIndex = CursorUtil.getColumnIndexOrThrow(query, "predictedDurationMin");
                    int screenYandexPriceIndex = CursorUtil.getColumnIndexOrThrow(query, "screenYandexPrice");
                    int screenBonusIndex = CursorUtil.getColumnIndexOrThrow(query, "screenBonus");
                    int surgeMultiplierIndex = CursorUtil.getColumnIndexOrThrow(query, "surgeMultiplier");
                    int kCurveMultiplierIndex = CursorUtil.getColumnIndexOrThrow(query, "kCurveMultiplier");
                    int isIntercityIndex = CursorUtil.getColumnIndexOrThrow(query, "isIntercity");
                    int billingIntercityIndex = CursorUtil.getColumnIndexOrThrow(query, "billingIntercity");
                    int pickupDistanceKmIndex = CursorUtil.getColumnIndexOrThrow(query, "pickupDistanceKm");
                    int pickupDurationMinIndex = CursorUtil.getColumnIndexOrThrow(query, "pickupDurationMin");
                    int paidPickupAmountIndex = CursorUtil.getColumnIndexOrThrow(query, "paidPickupAmount");
                    int paidPickupRawTextIndex = CursorUtil.getColumnIndexOrThrow(query, "paidPickupRawText");
                    int extrasJsonIndex = CursorUtil.getColumnIndexOrThrow(query, "extrasJson");
                    int predictionRawTextsJsonIndex = CursorUtil.getColumnIndexOrThrow(query, "predictionRawTextsJson");
                    int screenPickupTextIndex = CursorUtil.getColumnIndexOrThrow(query, "screenPickupText");
                    int routeMethodsIndex = CursorUtil.getColumnIndexOrThrow(query, "routeMethods");
                    int routeVariantCountIndex = CursorUtil.getColumnIndexOrThrow(query, "routeVariantCount");
                    int routeVariantPlanJsonIndex = CursorUtil.getColumnIndexOrThrow(query, "routeVariantPlanJson");
                    int routeSelectedVariantIndexIndex = CursorUtil.getColumnIndexOrThrow(query, "routeSelectedVariantIndex");
                    int routeSelectedVariantJsonIndex = CursorUtil.getColumnIndexOrThrow(query, "routeSelectedVariantJson");
                    int routeOriginPriorityIndex = CursorUtil.getColumnIndexOrThrow(query, "routeOriginPriority");
                    int routeCityContextIndex = CursorUtil.getColumnIndexOrThrow(query, "routeCityContext");
                    int routeErrorIndex = CursorUtil.getColumnIndexOrThrow(query, "routeError");
                    int routeRejectReasonIndex = CursorUtil.getColumnIndexOrThrow(query, "routeRejectReason");
                    int routeDiagStateIndex = CursorUtil.getColumnIndexOrThrow(query, "routeDiagState");
                    int routeConfidenceScoreIndex = CursorUtil.getColumnIndexOrThrow(query, "routeConfidenceScore");
                    int routeConfidenceLevelIndex = CursorUtil.getColumnIndexOrThrow(query, "routeConfidenceLevel");
                    int routeConfidenceReasonIndex = CursorUtil.getColumnIndexOrThrow(query, "routeConfidenceReason");
                    int anchorAUsedIndex = CursorUtil.getColumnIndexOrThrow(query, "anchorAUsed");
                    int anchorADistanceKmIndex = CursorUtil.getColumnIndexOrThrow(query, "anchorADistanceKm");
                    int anchorARejectedReasonIndex = CursorUtil.getColumnIndexOrThrow(query, "anchorARejectedReason");
                    int driverGpsAgeSecIndex = CursorUtil.getColumnIndexOrThrow(query, "driverGpsAgeSec");
                    int driverGpsAccuracyMIndex = CursorUtil.getColumnIndexOrThrow(query, "driverGpsAccuracyM");
                    int appVersionNameIndex = CursorUtil.getColumnIndexOrThrow(query, "appVersionName");
                    int appVersionCodeIndex = CursorUtil.getColumnIndexOrThrow(query, "appVersionCode");
                    int factCaptureStatusIndex = CursorUtil.getColumnIndexOrThrow(query, "factCaptureStatus");
                    int factSkipReasonIndex = CursorUtil.getColumnIndexOrThrow(query, "factSkipReason");
                    int factPointBIndex = CursorUtil.getColumnIndexOrThrow(query, "factPointB");
                    int factPriceSourceIndex = CursorUtil.getColumnIndexOrThrow(query, "factPriceSource");
                    int actualPriceIndex = CursorUtil.getColumnIndexOrThrow(query, "actualPrice");
                    int actualDurationMinIndex = CursorUtil.getColumnIndexOrThrow(query, "actualDurationMin");
                    int paymentMethodIndex = CursorUtil.getColumnIndexOrThrow(query, "paymentMethod");
                    int factRawTextsJsonIndex = CursorUtil.getColumnIndexOrThrow(query, "factRawTextsJson");
                    int accuracyDeltaRubIndex = CursorUtil.getColumnIndexOrThrow(query, "accuracyDeltaRub");
                    int accuracyDeltaPercentIndex = CursorUtil.getColumnIndexOrThrow(query, "accuracyDeltaPercent");
                    int predictionSyncedAtIndex = CursorUtil.getColumnIndexOrThrow(query, "predictionSyncedAt");
                    int factSyncedAtIndex = CursorUtil.getColumnIndexOrThrow(query, "factSyncedAt");
                    int passengerRatingIndex = CursorUtil.getColumnIndexOrThrow(query, "passengerRating");
                    // A new list is built on every run. A list returned by an earlier run is never
                    // changed by a later one.
                    ArrayList arrayList = new ArrayList(query.getCount());
                    while (query.moveToNext()) {
                        // The same 66-argument mapping as loadTrips, reading through this branch's
                        // own column indexes. A column added there must be added here too, at the
                        // same position.
                        arrayList.add(new OrderHistoryRecord(query.getLong(idIndex), query.getString(orderFingerprintIndex), query.getString(routeKeyIndex), query.getString(statusIndex), query.getLong(createdAtIndex), query.getLong(updatedAtIndex), query.getLong(predictedAtIndex), query.getLong(actualAtIndex), query.getString(pointAIndex), query.getString(pointBIndex), query.getString(waypointIndex), query.getString(tariffClassIndex), query.getString(cityIndex), query.getString(routeSourceIndex), query.getInt(predictedPriceIndex), query.getDouble(formulaPriceIndex), query.getString(priceSourceIndex), query.getString(pricingTraceJsonIndex), query.getDouble(predictedDistanceKmIndex), query.getDouble(predictedDurationMinIndex), query.getInt(screenYandexPriceIndex), query.getInt(screenBonusIndex), query.getDouble(surgeMultiplierIndex), query.getDouble(kCurveMultiplierIndex), query.getInt(isIntercityIndex) != 0, query.getInt(billingIntercityIndex) != 0, query.getDouble(pickupDistanceKmIndex), query.getInt(pickupDurationMinIndex), query.getInt(paidPickupAmountIndex), query.getString(paidPickupRawTextIndex), query.getString(extrasJsonIndex), query.getString(predictionRawTextsJsonIndex), query.getString(screenPickupTextIndex), query.getString(routeMethodsIndex), query.getInt(routeVariantCountIndex), query.getString(routeVariantPlanJsonIndex), query.getInt(routeSelectedVariantIndexIndex), query.getString(routeSelectedVariantJsonIndex), query.getString(routeOriginPriorityIndex), query.getString(routeCityContextIndex), query.getString(routeErrorIndex), query.getString(routeRejectReasonIndex), query.getString(routeDiagStateIndex), query.getInt(routeConfidenceScoreIndex), query.getString(routeConfidenceLevelIndex), query.getString(routeConfidenceReasonIndex), query.getInt(anchorAUsedIndex) != 0, query.getDouble(anchorADistanceKmIndex), query.getString(anchorARejectedReasonIndex), query.getInt(driverGpsAgeSecIndex), query.getInt(driverGpsAccuracyMIndex), query.getString(appVersionNameIndex), query.getInt(appVersionCodeIndex), query.getString(factCaptureStatusIndex), query.getString(factSkipReasonIndex), query.getString(factPointBIndex), query.getString(factPriceSourceIndex), query.isNull(actualPriceIndex) ? null : Integer.valueOf(query.getInt(actualPriceIndex)), query.isNull(actualDurationMinIndex) ? null : Double.valueOf(query.getDouble(actualDurationMinIndex)), query.getString(paymentMethodIndex), query.getString(factRawTextsJsonIndex), query.isNull(accuracyDeltaRubIndex) ? null : Integer.valueOf(query.getInt(accuracyDeltaRubIndex)), query.isNull(accuracyDeltaPercentIndex) ? null : Double.valueOf(query.getDouble(accuracyDeltaPercentIndex)), query.getLong(predictionSyncedAtIndex), query.getLong(factSyncedAtIndex), query.isNull(passengerRatingIndex) ? null : Double.valueOf(query.getDouble(passengerRatingIndex))));
                    }
                    return arrayList;
                } finally {
                    // Only the cursor is closed in this branch. The statement stays bound to this
                    // instance so the same call() can run again and read fresh rows; releasing it
                    // here would hand it back to Room's pool while this instance still refers to
                    // it.
                    query.close();
                }
        }
    }

    /**
     * This is the only release point for the statement used by the default branch. The garbage
     * collector calls it at an unspecified time after the instance becomes unreachable, and may
     * never call it. Until then the statement is not back in Room's pool.
     */
    @Override // java.lang.Object
    public void finalize() throws Throwable {
        switch (this.mode) {
            case 4:
                // This returns without calling super.finalize(). Object's own finalize() does
                // nothing, so nothing is skipped by returning here.
                this.query.release();
                return;
            default:
                // Modes 0 to 3 have already released their statement at the end of call(), so this
                // path frees nothing.
                super.finalize();
                return;
        }
    }
}
