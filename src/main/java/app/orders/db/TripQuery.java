/*
 * Runs one prepared Room statement against the dao's database and turns the rows it returns into
 * OrderHistoryRecord objects, reading 66 columns by name. call() dispatches on mode. Mode 0 maps
 * only the first row and yields a record or null, modes 1 to 3 hand off to three private list
 * builders, and every other value uses an inline list builder. Modes 0 to 3 close the cursor and
 * release the statement at the end of their run, so each such instance serves one call. All five
 * readers resolve the same column names and pass the values to the record constructor in the same
 * positional order.
 */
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
     * Read only by call() and finalize(). In call(), 0 selects the single-record path, and 1, 2
     * and 3 select loadPendingPredictions, loadPendingFacts and loadRecent. Any other value,
     * negative ones included, falls to the default list branch. In finalize(), only 4 leads to a
     * release of the statement. The field is final, so an instance keeps one behaviour for its
     * whole life: for example, mode 2 returns a list and releases the statement at the end of
     * every run.
     */
    public final int mode;
    /**
     * The prepared statement whose SQL and bound arguments decide which rows come back and in what
     * order; nothing in this class changes its text or bindings. Whatever it selects must include
     * all 66 column names the readers look up, under those exact names or aliases. The position of
     * each column in the SELECT list does not matter, because every reader resolves columns by
     * name. Modes 0 to 3 hand it back with release() at the end of each run, while the default
     * branch keeps holding it.
     */
    public final RoomSQLiteQuery query;
    /**
     * Only the dao's database field is used, as the first argument to every DBUtil.query call; no
     * dao method is invoked anywhere in this class.
     */
    public final OrderHistoryDaoImpl dao;

    /**
     * The arguments come in a different order from the fields: dao first, statement second,
     * mode last. Nothing is checked here. A null dao or statement only shows up as an
     * exception when call() runs.
     */
    public TripQuery(OrderHistoryDaoImpl dao, RoomSQLiteQuery query, int mode) {
        this.mode = mode;
        this.dao = dao;
        this.query = query;
    }

    /**
     * Reached from call() when mode is 1. It executes the statement once, builds one
     * OrderHistoryRecord per returned row in the cursor's order, and returns the list typed as
     * Object so call() can hand it straight back. Whether the rows are mapped fully or a lookup
     * throws midway, the finally block closes the cursor and releases the statement. Any exception
     * still propagates to whoever invoked call().
     */
    private final Object loadPendingPredictions() {
        // DBUtil.query runs the statement on the given database and returns its cursor. The false
        // argument turns off Room's optional copying of the result into a separate in-memory
        // cursor, and the null passes no cancellation signal, so the query cannot be cancelled
        // from here once started. The cursor is opened before the try, and the try that follows
        // owns it until the finally block closes it.
        Cursor query = DBUtil.query(this.dao.database, this.query, false, null);
        try {
            // Every index is looked up once, before the row loop, and reused for each row, so
            // matching names costs once per run rather than once per row.
            // CursorUtil.getColumnIndexOrThrow throws IllegalArgumentException when a name is
            // absent from the result. A statement that omits even one of these 66 columns
            // therefore fails here before any record is built, and the finally block still closes
            // the cursor and releases the statement. Columns the statement returns beyond these
            // are not read.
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
            // The capacity is the cursor's row count, so the list does not have to grow while the
            // loop adds records; with 12 matching rows it starts with room for exactly 12. A
            // statement that matches nothing gives a count of 0, the loop body never runs, and the
            // method returns an empty list rather than null.
            ArrayList arrayList = new ArrayList(query.getCount());
            // A fresh cursor sits before its first row, so the first moveToNext() lands on row one
            // and each later call advances by one. It returns false once the last row has been
            // passed, which ends the loop. With 3 rows the body runs exactly 3 times, and the list
            // keeps the order in which the statement delivered them.
            while (query.moveToNext()) {
                // The arguments are positional and must stay in the constructor's order. Text
                // columns come through getString, which gives null for a SQL NULL. On Android's
                // SQLite cursor, getInt, getLong and getDouble read a NULL as 0 or 0.0, so those
                // fields cannot tell a missing value from zero. The three flag columns become true
                // for any nonzero value, so 1 or 2 give true, and 0 or NULL give false. Only
                // actualPrice, actualDurationMin, accuracyDeltaRub, accuracyDeltaPercent and
                // passengerRating are checked with isNull first and then boxed, so a NULL arrives
                // as null and 450 as Integer 450.
                arrayList.add(new OrderHistoryRecord(query.getLong(idIndex), query.getString(orderFingerprintIndex), query.getString(routeKeyIndex), query.getString(statusIndex), query.getLong(createdAtIndex), query.getLong(updatedAtIndex), query.getLong(predictedAtIndex), query.getLong(actualAtIndex), query.getString(pointAIndex), query.getString(pointBIndex), query.getString(waypointIndex), query.getString(tariffClassIndex), query.getString(cityIndex), query.getString(routeSourceIndex), query.getInt(predictedPriceIndex), query.getDouble(formulaPriceIndex), query.getString(priceSourceIndex), query.getString(pricingTraceJsonIndex), query.getDouble(predictedDistanceKmIndex), query.getDouble(predictedDurationMinIndex), query.getInt(screenYandexPriceIndex), query.getInt(screenBonusIndex), query.getDouble(surgeMultiplierIndex), query.getDouble(kCurveMultiplierIndex), query.getInt(isIntercityIndex) != 0, query.getInt(billingIntercityIndex) != 0, query.getDouble(pickupDistanceKmIndex), query.getInt(pickupDurationMinIndex), query.getInt(paidPickupAmountIndex), query.getString(paidPickupRawTextIndex), query.getString(extrasJsonIndex), query.getString(predictionRawTextsJsonIndex), query.getString(screenPickupTextIndex), query.getString(routeMethodsIndex), query.getInt(routeVariantCountIndex), query.getString(routeVariantPlanJsonIndex), query.getInt(routeSelectedVariantIndexIndex), query.getString(routeSelectedVariantJsonIndex), query.getString(routeOriginPriorityIndex), query.getString(routeCityContextIndex), query.getString(routeErrorIndex), query.getString(routeRejectReasonIndex), query.getString(routeDiagStateIndex), query.getInt(routeConfidenceScoreIndex), query.getString(routeConfidenceLevelIndex), query.getString(routeConfidenceReasonIndex), query.getInt(anchorAUsedIndex) != 0, query.getDouble(anchorADistanceKmIndex), query.getString(anchorARejectedReasonIndex), query.getInt(driverGpsAgeSecIndex), query.getInt(driverGpsAccuracyMIndex), query.getString(appVersionNameIndex), query.getInt(appVersionCodeIndex), query.getString(factCaptureStatusIndex), query.getString(factSkipReasonIndex), query.getString(factPointBIndex), query.getString(factPriceSourceIndex), query.isNull(actualPriceIndex) ? null : Integer.valueOf(query.getInt(actualPriceIndex)), query.isNull(actualDurationMinIndex) ? null : Double.valueOf(query.getDouble(actualDurationMinIndex)), query.getString(paymentMethodIndex), query.getString(factRawTextsJsonIndex), query.isNull(accuracyDeltaRubIndex) ? null : Integer.valueOf(query.getInt(accuracyDeltaRubIndex)), query.isNull(accuracyDeltaPercentIndex) ? null : Double.valueOf(query.getDouble(accuracyDeltaPercentIndex)), query.getLong(predictionSyncedAtIndex), query.getLong(factSyncedAtIndex), query.isNull(passengerRatingIndex) ? null : Double.valueOf(query.getDouble(passengerRatingIndex))));
            }
            // The return value is fixed here, but the finally block runs before the caller
            // receives it. The records hold Java strings, primitives and boxed numbers read out of
            // the cursor, not the cursor itself, so the list stays usable after the close and
            // release below.
            return arrayList;
        } finally {
            // Closing the cursor frees the result window it held. Being in finally, it runs both
            // after a normal return and after an exception from the column lookups or the reads.
            query.close();
            // release() hands the statement back to Room's shared pool of statements, so this
            // instance must not run it again. A second call() in mode 1 would execute an object
            // the pool may already have given to another query. The release comes after close(),
            // so the cursor built from the statement is gone before the statement is returned.
            this.query.release();
        }
    }

    /**
     * This has the same column mapping and the same cleanup as loadPendingPredictions. Each value
     * is read into a local first and then passed on. Which rows come back depends only on the statement this
     * instance was built with.
     */
    private final Object loadPendingFacts() {
        // Reached from call() when mode is 2. The cursor comes from the same DBUtil.query call as
        // in loadPendingPredictions, and the try that follows owns it until its finally block
        // closes it.
        Cursor query = DBUtil.query(this.dao.database, this.query, false, null);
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
            // Sized to the row count as in the other list builders, so a statement that matches
            // nothing still yields an empty list, not null.
            ArrayList arrayList = new ArrayList(query.getCount());
            while (query.moveToNext()) {
                // Reading each column into a local before the constructor call keeps one getter
                // per line. A type mismatch between a column and a constructor parameter then
                // shows up at a single named variable. The order of these reads has no effect on
                // the result, because cursor getters access columns of the current row by index
                // without moving the row.
                long id = query.getLong(idIndex);
                String orderFingerprint = query.getString(orderFingerprintIndex);
                String routeKey = query.getString(routeKeyIndex);
                String status = query.getString(statusIndex);
                long createdAt = query.getLong(createdAtIndex);
                long updatedAt = query.getLong(updatedAtIndex);
                long predictedAt = query.getLong(predictedAtIndex);
                long actualAt = query.getLong(actualAtIndex);
                String pointA = query.getString(pointAIndex);
                String pointB = query.getString(pointBIndex);
                String waypoint = query.getString(waypointIndex);
                String tariffClass = query.getString(tariffClassIndex);
                String city = query.getString(cityIndex);
                String routeSource = query.getString(routeSourceIndex);
                // predictedPrice and the other plain int fields read a NULL as 0, unlike
                // actualPrice further down, which keeps a NULL as null. A row whose predictedPrice
                // column is NULL therefore yields 0 here.
                int predictedPrice = query.getInt(predictedPriceIndex);
                double formulaPrice = query.getDouble(formulaPriceIndex);
                String priceSource = query.getString(priceSourceIndex);
                String pricingTraceJson = query.getString(pricingTraceJsonIndex);
                double predictedDistanceKm = query.getDouble(predictedDistanceKmIndex);
                double predictedDurationMin = query.getDouble(predictedDurationMinIndex);
                int screenYandexPrice = query.getInt(screenYandexPriceIndex);
                int screenBonus = query.getInt(screenBonusIndex);
                double surgeMultiplier = query.getDouble(surgeMultiplierIndex);
                double kCurveMultiplier = query.getDouble(kCurveMultiplierIndex);
                // The flags are stored as integers and map to true for any nonzero value. So 1
                // gives true, 0 gives false, and a NULL, read as 0, also gives false; the same
                // holds for billingIntercity and anchorAUsed.
                boolean isIntercity = query.getInt(isIntercityIndex) != 0;
                boolean billingIntercity = query.getInt(billingIntercityIndex) != 0;
                double pickupDistanceKm = query.getDouble(pickupDistanceKmIndex);
                int pickupDurationMin = query.getInt(pickupDurationMinIndex);
                int paidPickupAmount = query.getInt(paidPickupAmountIndex);
                String paidPickupRawText = query.getString(paidPickupRawTextIndex);
                String extrasJson = query.getString(extrasJsonIndex);
                String predictionRawTextsJson = query.getString(predictionRawTextsJsonIndex);
                String screenPickupText = query.getString(screenPickupTextIndex);
                String routeMethods = query.getString(routeMethodsIndex);
                int routeVariantCount = query.getInt(routeVariantCountIndex);
                String routeVariantPlanJson = query.getString(routeVariantPlanJsonIndex);
                int routeSelectedVariantIndex = query.getInt(routeSelectedVariantIndexIndex);
                String routeSelectedVariantJson = query.getString(routeSelectedVariantJsonIndex);
                String routeOriginPriority = query.getString(routeOriginPriorityIndex);
                String routeCityContext = query.getString(routeCityContextIndex);
                String routeError = query.getString(routeErrorIndex);
                String routeRejectReason = query.getString(routeRejectReasonIndex);
                String routeDiagState = query.getString(routeDiagStateIndex);
                int routeConfidenceScore = query.getInt(routeConfidenceScoreIndex);
                String routeConfidenceLevel = query.getString(routeConfidenceLevelIndex);
                String routeConfidenceReason = query.getString(routeConfidenceReasonIndex);
                boolean anchorAUsed = query.getInt(anchorAUsedIndex) != 0;
                double anchorADistanceKm = query.getDouble(anchorADistanceKmIndex);
                String anchorARejectedReason = query.getString(anchorARejectedReasonIndex);
                int driverGpsAgeSec = query.getInt(driverGpsAgeSecIndex);
                int driverGpsAccuracyM = query.getInt(driverGpsAccuracyMIndex);
                String appVersionName = query.getString(appVersionNameIndex);
                int appVersionCode = query.getInt(appVersionCodeIndex);
                String factCaptureStatus = query.getString(factCaptureStatusIndex);
                String factSkipReason = query.getString(factSkipReasonIndex);
                String factPointB = query.getString(factPointBIndex);
                String factPriceSource = query.getString(factPriceSourceIndex);
                // The isNull check comes first because getInt alone would turn a NULL into 0. With
                // it, a NULL actualPrice yields a null Integer, and a stored 520 yields Integer
                // 520. The other four nullable fields below follow the same pattern, with Double
                // in place of Integer where the column is read as a double.
                Integer actualPrice = query.isNull(actualPriceIndex) ? null : Integer.valueOf(query.getInt(actualPriceIndex));
                Double actualDurationMin = query.isNull(actualDurationMinIndex) ? null : Double.valueOf(query.getDouble(actualDurationMinIndex));
                String paymentMethod = query.getString(paymentMethodIndex);
                String factRawTextsJson = query.getString(factRawTextsJsonIndex);
                Integer accuracyDeltaRub = query.isNull(accuracyDeltaRubIndex) ? null : Integer.valueOf(query.getInt(accuracyDeltaRubIndex));
                Double accuracyDeltaPercent = query.isNull(accuracyDeltaPercentIndex) ? null : Double.valueOf(query.getDouble(accuracyDeltaPercentIndex));
                long predictionSyncedAt = query.getLong(predictionSyncedAtIndex);
                long factSyncedAt = query.getLong(factSyncedAtIndex);
                // The local is named rating but reads the passengerRating column. It goes into the
                // last constructor argument, after predictionSyncedAt and factSyncedAt.
                Double rating = query.isNull(passengerRatingIndex) ? null : Double.valueOf(query.getDouble(passengerRatingIndex));
                // The arguments follow the same order as in loadPendingPredictions and call(), so all
                // four readers build identical records from identical rows.
                arrayList.add(new OrderHistoryRecord(id, orderFingerprint, routeKey, status, createdAt, updatedAt, predictedAt, actualAt, pointA, pointB, waypoint, tariffClass, city, routeSource, predictedPrice, formulaPrice, priceSource, pricingTraceJson, predictedDistanceKm, predictedDurationMin, screenYandexPrice, screenBonus, surgeMultiplier, kCurveMultiplier, isIntercity, billingIntercity, pickupDistanceKm, pickupDurationMin, paidPickupAmount, paidPickupRawText, extrasJson, predictionRawTextsJson, screenPickupText, routeMethods, routeVariantCount, routeVariantPlanJson, routeSelectedVariantIndex, routeSelectedVariantJson, routeOriginPriority, routeCityContext, routeError, routeRejectReason, routeDiagState, routeConfidenceScore, routeConfidenceLevel, routeConfidenceReason, anchorAUsed, anchorADistanceKm, anchorARejectedReason, driverGpsAgeSec, driverGpsAccuracyM, appVersionName, appVersionCode, factCaptureStatus, factSkipReason, factPointB, factPriceSource, actualPrice, actualDurationMin, paymentMethod, factRawTextsJson, accuracyDeltaRub, accuracyDeltaPercent, predictionSyncedAt, factSyncedAt, rating));
            }
            // The list holds one record per row in cursor order and is returned as Object; call()
            // passes it on without casting.
            return arrayList;
        } finally {
            query.close();
            // As in loadPendingPredictions, the statement goes back to Room's pool here, so a mode
            // 2 instance runs its statement once.
            this.query.release();
        }
    }

    /**
     * A third copy of the loadPendingPredictions mapping, reached for mode 3. It differs from
     * loadPendingFacts only in reading passengerRating inline in the constructor call.
     */
    private final Object loadRecent() {
        // Reached from call() when mode is 3. It uses the same cursor setup as the other helpers,
        // and the finally block below closes the cursor and releases the statement.
        Cursor query = DBUtil.query(this.dao.database, this.query, false, null);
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
                long id = query.getLong(idIndex);
                String orderFingerprint = query.getString(orderFingerprintIndex);
                String routeKey = query.getString(routeKeyIndex);
                String status = query.getString(statusIndex);
                long createdAt = query.getLong(createdAtIndex);
                long updatedAt = query.getLong(updatedAtIndex);
                long predictedAt = query.getLong(predictedAtIndex);
                long actualAt = query.getLong(actualAtIndex);
                String pointA = query.getString(pointAIndex);
                String pointB = query.getString(pointBIndex);
                String waypoint = query.getString(waypointIndex);
                String tariffClass = query.getString(tariffClassIndex);
                String city = query.getString(cityIndex);
                String routeSource = query.getString(routeSourceIndex);
                int predictedPrice = query.getInt(predictedPriceIndex);
                double formulaPrice = query.getDouble(formulaPriceIndex);
                String priceSource = query.getString(priceSourceIndex);
                String pricingTraceJson = query.getString(pricingTraceJsonIndex);
                double predictedDistanceKm = query.getDouble(predictedDistanceKmIndex);
                double predictedDurationMin = query.getDouble(predictedDurationMinIndex);
                int screenYandexPrice = query.getInt(screenYandexPriceIndex);
                int screenBonus = query.getInt(screenBonusIndex);
                double surgeMultiplier = query.getDouble(surgeMultiplierIndex);
                double kCurveMultiplier = query.getDouble(kCurveMultiplierIndex);
                boolean isIntercity = query.getInt(isIntercityIndex) != 0;
                boolean billingIntercity = query.getInt(billingIntercityIndex) != 0;
                double pickupDistanceKm = query.getDouble(pickupDistanceKmIndex);
                int pickupDurationMin = query.getInt(pickupDurationMinIndex);
                int paidPickupAmount = query.getInt(paidPickupAmountIndex);
                String paidPickupRawText = query.getString(paidPickupRawTextIndex);
                String extrasJson = query.getString(extrasJsonIndex);
                String predictionRawTextsJson = query.getString(predictionRawTextsJsonIndex);
                String screenPickupText = query.getString(screenPickupTextIndex);
                String routeMethods = query.getString(routeMethodsIndex);
                int routeVariantCount = query.getInt(routeVariantCountIndex);
                String routeVariantPlanJson = query.getString(routeVariantPlanJsonIndex);
                int routeSelectedVariantIndex = query.getInt(routeSelectedVariantIndexIndex);
                String routeSelectedVariantJson = query.getString(routeSelectedVariantJsonIndex);
                String routeOriginPriority = query.getString(routeOriginPriorityIndex);
                String routeCityContext = query.getString(routeCityContextIndex);
                String routeError = query.getString(routeErrorIndex);
                String routeRejectReason = query.getString(routeRejectReasonIndex);
                String routeDiagState = query.getString(routeDiagStateIndex);
                int routeConfidenceScore = query.getInt(routeConfidenceScoreIndex);
                String routeConfidenceLevel = query.getString(routeConfidenceLevelIndex);
                String routeConfidenceReason = query.getString(routeConfidenceReasonIndex);
                boolean anchorAUsed = query.getInt(anchorAUsedIndex) != 0;
                double anchorADistanceKm = query.getDouble(anchorADistanceKmIndex);
                String anchorARejectedReason = query.getString(anchorARejectedReasonIndex);
                int driverGpsAgeSec = query.getInt(driverGpsAgeSecIndex);
                int driverGpsAccuracyM = query.getInt(driverGpsAccuracyMIndex);
                String appVersionName = query.getString(appVersionNameIndex);
                int appVersionCode = query.getInt(appVersionCodeIndex);
                String factCaptureStatus = query.getString(factCaptureStatusIndex);
                String factSkipReason = query.getString(factSkipReasonIndex);
                String factPointB = query.getString(factPointBIndex);
                String factPriceSource = query.getString(factPriceSourceIndex);
                Integer actualPrice = query.isNull(actualPriceIndex) ? null : Integer.valueOf(query.getInt(actualPriceIndex));
                Double actualDurationMin = query.isNull(actualDurationMinIndex) ? null : Double.valueOf(query.getDouble(actualDurationMinIndex));
                String paymentMethod = query.getString(paymentMethodIndex);
                String factRawTextsJson = query.getString(factRawTextsJsonIndex);
                Integer accuracyDeltaRub = query.isNull(accuracyDeltaRubIndex) ? null : Integer.valueOf(query.getInt(accuracyDeltaRubIndex));
                Double accuracyDeltaPercent = query.isNull(accuracyDeltaPercentIndex) ? null : Double.valueOf(query.getDouble(accuracyDeltaPercentIndex));
                long predictionSyncedAt = query.getLong(predictionSyncedAtIndex);
                long factSyncedAt = query.getLong(factSyncedAtIndex);
                // Here passengerRating is read inside the constructor call rather than into a
                // local. Java evaluates arguments left to right, so it is read last, after every
                // other value of the row, which matches its position as the final parameter.
                arrayList.add(new OrderHistoryRecord(id, orderFingerprint, routeKey, status, createdAt, updatedAt, predictedAt, actualAt, pointA, pointB, waypoint, tariffClass, city, routeSource, predictedPrice, formulaPrice, priceSource, pricingTraceJson, predictedDistanceKm, predictedDurationMin, screenYandexPrice, screenBonus, surgeMultiplier, kCurveMultiplier, isIntercity, billingIntercity, pickupDistanceKm, pickupDurationMin, paidPickupAmount, paidPickupRawText, extrasJson, predictionRawTextsJson, screenPickupText, routeMethods, routeVariantCount, routeVariantPlanJson, routeSelectedVariantIndex, routeSelectedVariantJson, routeOriginPriority, routeCityContext, routeError, routeRejectReason, routeDiagState, routeConfidenceScore, routeConfidenceLevel, routeConfidenceReason, anchorAUsed, anchorADistanceKm, anchorARejectedReason, driverGpsAgeSec, driverGpsAccuracyM, appVersionName, appVersionCode, factCaptureStatus, factSkipReason, factPointB, factPriceSource, actualPrice, actualDurationMin, paymentMethod, factRawTextsJson, accuracyDeltaRub, accuracyDeltaPercent, predictionSyncedAt, factSyncedAt, query.isNull(passengerRatingIndex) ? null : Double.valueOf(query.getDouble(passengerRatingIndex))));
            }
            return arrayList;
        } finally {
            query.close();
            // Mode 3 instances therefore also give up the statement after one run.
            this.query.release();
        }
    }

    /**
     * The Callable is raw, so the result is typed Object and callers cast it. Mode 0 gives an
     * OrderHistoryRecord or null, and every other mode gives an ArrayList of records. The override
     * declares no checked exceptions, so only unchecked ones leave it, such as
     * IllegalArgumentException from a missing column or a SQLiteException raised while running the
     * statement.
     */
    @Override // java.util.concurrent.Callable
    public final Object call() {
        // Shared by the two branches that read inline, mode 0 and the default. Each assigns its
        // own cursor before use, and the helper methods open cursors of their own.
        Cursor query;
        // The switch decides both the shape of the result and what happens to the statement
        // afterwards: the branches for 0 to 3 release it, and the default does not.
        switch (this.mode) {
            // Mode 0 yields a single record or null, never a list.
            case 0:
                // The single-record path runs the statement the same way as the list builders; the
                // statement's own SQL decides whether more than one row can match.
                query = DBUtil.query(this.dao.database, this.query, false, null);
                try {
                    // The index lookups happen before the cursor is moved, even when the result is
                    // empty. A statement missing a column therefore throws here rather than
                    // returning null.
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
                    // same 66-argument call as in loadPendingPredictions.
                    return query.moveToFirst() ? new OrderHistoryRecord(query.getLong(idIndex), query.getString(orderFingerprintIndex), query.getString(routeKeyIndex), query.getString(statusIndex), query.getLong(createdAtIndex), query.getLong(updatedAtIndex), query.getLong(predictedAtIndex), query.getLong(actualAtIndex), query.getString(pointAIndex), query.getString(pointBIndex), query.getString(waypointIndex), query.getString(tariffClassIndex), query.getString(cityIndex), query.getString(routeSourceIndex), query.getInt(predictedPriceIndex), query.getDouble(formulaPriceIndex), query.getString(priceSourceIndex), query.getString(pricingTraceJsonIndex), query.getDouble(predictedDistanceKmIndex), query.getDouble(predictedDurationMinIndex), query.getInt(screenYandexPriceIndex), query.getInt(screenBonusIndex), query.getDouble(surgeMultiplierIndex), query.getDouble(kCurveMultiplierIndex), query.getInt(isIntercityIndex) != 0, query.getInt(billingIntercityIndex) != 0, query.getDouble(pickupDistanceKmIndex), query.getInt(pickupDurationMinIndex), query.getInt(paidPickupAmountIndex), query.getString(paidPickupRawTextIndex), query.getString(extrasJsonIndex), query.getString(predictionRawTextsJsonIndex), query.getString(screenPickupTextIndex), query.getString(routeMethodsIndex), query.getInt(routeVariantCountIndex), query.getString(routeVariantPlanJsonIndex), query.getInt(routeSelectedVariantIndexIndex), query.getString(routeSelectedVariantJsonIndex), query.getString(routeOriginPriorityIndex), query.getString(routeCityContextIndex), query.getString(routeErrorIndex), query.getString(routeRejectReasonIndex), query.getString(routeDiagStateIndex), query.getInt(routeConfidenceScoreIndex), query.getString(routeConfidenceLevelIndex), query.getString(routeConfidenceReasonIndex), query.getInt(anchorAUsedIndex) != 0, query.getDouble(anchorADistanceKmIndex), query.getString(anchorARejectedReasonIndex), query.getInt(driverGpsAgeSecIndex), query.getInt(driverGpsAccuracyMIndex), query.getString(appVersionNameIndex), query.getInt(appVersionCodeIndex), query.getString(factCaptureStatusIndex), query.getString(factSkipReasonIndex), query.getString(factPointBIndex), query.getString(factPriceSourceIndex), query.isNull(actualPriceIndex) ? null : Integer.valueOf(query.getInt(actualPriceIndex)), query.isNull(actualDurationMinIndex) ? null : Double.valueOf(query.getDouble(actualDurationMinIndex)), query.getString(paymentMethodIndex), query.getString(factRawTextsJsonIndex), query.isNull(accuracyDeltaRubIndex) ? null : Integer.valueOf(query.getInt(accuracyDeltaRubIndex)), query.isNull(accuracyDeltaPercentIndex) ? null : Double.valueOf(query.getDouble(accuracyDeltaPercentIndex)), query.getLong(predictionSyncedAtIndex), query.getLong(factSyncedAtIndex), query.isNull(passengerRatingIndex) ? null : Double.valueOf(query.getDouble(passengerRatingIndex))) : null;
                } finally {
                    // The record, or null, is fully computed before this block runs, so closing
                    // the cursor cannot cut the mapping short.
                    query.close();
                    // Mode 0 also returns the statement to Room's pool, which limits the instance
                    // to one run, as with modes 1 to 3.
                    this.query.release();
                }
            // Cases 1 to 3 return the helper's result directly, so no case falls through into the
            // next, and each helper does its own closing and releasing.
            case 1:
                return loadPendingPredictions();
            case 2:
                return loadPendingFacts();
            case 3:
                return loadRecent();
            // Taken for 4 and for every value outside 0 to 3. This branch does not release the
            // statement when it finishes, so the same instance can run it again on a later call.
            default:
                // The statement is kept for repeated runs and released in finalize().
                query = DBUtil.query(this.dao.database, this.query, false, null);
                try {
                    // The indexes are looked up afresh on each run because every run gets a new
                    // cursor; nothing from an earlier call is kept on the instance.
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
                    // A new list is built per run, so two calls return two independent lists, each
                    // holding the rows the statement matched at the time of that call. An empty
                    // result gives an empty list.
                    ArrayList arrayList = new ArrayList(query.getCount());
                    while (query.moveToNext()) {
                        // The same 66-argument mapping as loadPendingPredictions, reading through this
                        // branch's own column indexes. A column added there must be added here too, at the
                        // same position.
                        arrayList.add(new OrderHistoryRecord(query.getLong(idIndex), query.getString(orderFingerprintIndex), query.getString(routeKeyIndex), query.getString(statusIndex), query.getLong(createdAtIndex), query.getLong(updatedAtIndex), query.getLong(predictedAtIndex), query.getLong(actualAtIndex), query.getString(pointAIndex), query.getString(pointBIndex), query.getString(waypointIndex), query.getString(tariffClassIndex), query.getString(cityIndex), query.getString(routeSourceIndex), query.getInt(predictedPriceIndex), query.getDouble(formulaPriceIndex), query.getString(priceSourceIndex), query.getString(pricingTraceJsonIndex), query.getDouble(predictedDistanceKmIndex), query.getDouble(predictedDurationMinIndex), query.getInt(screenYandexPriceIndex), query.getInt(screenBonusIndex), query.getDouble(surgeMultiplierIndex), query.getDouble(kCurveMultiplierIndex), query.getInt(isIntercityIndex) != 0, query.getInt(billingIntercityIndex) != 0, query.getDouble(pickupDistanceKmIndex), query.getInt(pickupDurationMinIndex), query.getInt(paidPickupAmountIndex), query.getString(paidPickupRawTextIndex), query.getString(extrasJsonIndex), query.getString(predictionRawTextsJsonIndex), query.getString(screenPickupTextIndex), query.getString(routeMethodsIndex), query.getInt(routeVariantCountIndex), query.getString(routeVariantPlanJsonIndex), query.getInt(routeSelectedVariantIndexIndex), query.getString(routeSelectedVariantJsonIndex), query.getString(routeOriginPriorityIndex), query.getString(routeCityContextIndex), query.getString(routeErrorIndex), query.getString(routeRejectReasonIndex), query.getString(routeDiagStateIndex), query.getInt(routeConfidenceScoreIndex), query.getString(routeConfidenceLevelIndex), query.getString(routeConfidenceReasonIndex), query.getInt(anchorAUsedIndex) != 0, query.getDouble(anchorADistanceKmIndex), query.getString(anchorARejectedReasonIndex), query.getInt(driverGpsAgeSecIndex), query.getInt(driverGpsAccuracyMIndex), query.getString(appVersionNameIndex), query.getInt(appVersionCodeIndex), query.getString(factCaptureStatusIndex), query.getString(factSkipReasonIndex), query.getString(factPointBIndex), query.getString(factPriceSourceIndex), query.isNull(actualPriceIndex) ? null : Integer.valueOf(query.getInt(actualPriceIndex)), query.isNull(actualDurationMinIndex) ? null : Double.valueOf(query.getDouble(actualDurationMinIndex)), query.getString(paymentMethodIndex), query.getString(factRawTextsJsonIndex), query.isNull(accuracyDeltaRubIndex) ? null : Integer.valueOf(query.getInt(accuracyDeltaRubIndex)), query.isNull(accuracyDeltaPercentIndex) ? null : Double.valueOf(query.getDouble(accuracyDeltaPercentIndex)), query.getLong(predictionSyncedAtIndex), query.getLong(factSyncedAtIndex), query.isNull(passengerRatingIndex) ? null : Double.valueOf(query.getDouble(passengerRatingIndex))));
                    }
                    // The list is returned before the finally block closes the cursor. As in the
                    // helpers, the records carry the values read, not the cursor, so they stay
                    // usable after it closes.
                    return arrayList;
                } finally {
                    // Only the cursor is closed here. The statement stays with this instance, so a
                    // later call() can execute it again with the same bound arguments.
                    query.close();
                }
        }
    }

    /**
     * finalize() runs only if and when the garbage collector reclaims the instance, so the release
     * below happens at no fixed time. Until then, a mode 4 instance keeps its statement out of
     * Room's pool.
     */
    @Override // java.lang.Object
    public void finalize() throws Throwable {
        // Modes 0 to 3 have already released the statement at the end of each run, so only mode 4
        // releases it here.
        switch (this.mode) {
            case 4:
                // Releasing from finalize() returns the statement to the pool only once the
                // instance is unreachable, so no call() on it can still be running at that moment.
                this.query.release();
                // Returns without calling super.finalize(). Object.finalize() does nothing, so
                // skipping it changes no behaviour.
                return;
            default:
                // For every mode other than 4, nothing is released here, and the call reaches
                // Object.finalize(), which does nothing.
                super.finalize();
                return;
        }
    }
}
