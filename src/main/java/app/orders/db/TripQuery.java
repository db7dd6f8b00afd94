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
            int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(query, "id");
            int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(query, "orderFingerprint");
            int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(query, "routeKey");
            int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(query, "status");
            int columnIndexOrThrow5 = CursorUtil.getColumnIndexOrThrow(query, "createdAt");
            int columnIndexOrThrow6 = CursorUtil.getColumnIndexOrThrow(query, "updatedAt");
            int columnIndexOrThrow7 = CursorUtil.getColumnIndexOrThrow(query, "predictedAt");
            int columnIndexOrThrow8 = CursorUtil.getColumnIndexOrThrow(query, "actualAt");
            int columnIndexOrThrow9 = CursorUtil.getColumnIndexOrThrow(query, "pointA");
            int columnIndexOrThrow10 = CursorUtil.getColumnIndexOrThrow(query, "pointB");
            int columnIndexOrThrow11 = CursorUtil.getColumnIndexOrThrow(query, "waypoint");
            int columnIndexOrThrow12 = CursorUtil.getColumnIndexOrThrow(query, "tariffClass");
            int columnIndexOrThrow13 = CursorUtil.getColumnIndexOrThrow(query, "city");
            int columnIndexOrThrow14 = CursorUtil.getColumnIndexOrThrow(query, "routeSource");
            int columnIndexOrThrow15 = CursorUtil.getColumnIndexOrThrow(query, "predictedPrice");
            int columnIndexOrThrow16 = CursorUtil.getColumnIndexOrThrow(query, "formulaPrice");
            int columnIndexOrThrow17 = CursorUtil.getColumnIndexOrThrow(query, "priceSource");
            int columnIndexOrThrow18 = CursorUtil.getColumnIndexOrThrow(query, "pricingTraceJson");
            int columnIndexOrThrow19 = CursorUtil.getColumnIndexOrThrow(query, "predictedDistanceKm");
            int columnIndexOrThrow20 = CursorUtil.getColumnIndexOrThrow(query, "predictedDurationMin");
            int columnIndexOrThrow21 = CursorUtil.getColumnIndexOrThrow(query, "screenYandexPrice");
            int columnIndexOrThrow22 = CursorUtil.getColumnIndexOrThrow(query, "screenBonus");
            int columnIndexOrThrow23 = CursorUtil.getColumnIndexOrThrow(query, "surgeMultiplier");
            int columnIndexOrThrow24 = CursorUtil.getColumnIndexOrThrow(query, "kCurveMultiplier");
            int columnIndexOrThrow25 = CursorUtil.getColumnIndexOrThrow(query, "isIntercity");
            int columnIndexOrThrow26 = CursorUtil.getColumnIndexOrThrow(query, "billingIntercity");
            int columnIndexOrThrow27 = CursorUtil.getColumnIndexOrThrow(query, "pickupDistanceKm");
            int columnIndexOrThrow28 = CursorUtil.getColumnIndexOrThrow(query, "pickupDurationMin");
            int columnIndexOrThrow29 = CursorUtil.getColumnIndexOrThrow(query, "paidPickupAmount");
            int columnIndexOrThrow30 = CursorUtil.getColumnIndexOrThrow(query, "paidPickupRawText");
            int columnIndexOrThrow31 = CursorUtil.getColumnIndexOrThrow(query, "extrasJson");
            int columnIndexOrThrow32 = CursorUtil.getColumnIndexOrThrow(query, "predictionRawTextsJson");
            int columnIndexOrThrow33 = CursorUtil.getColumnIndexOrThrow(query, "screenPickupText");
            int columnIndexOrThrow34 = CursorUtil.getColumnIndexOrThrow(query, "routeMethods");
            int columnIndexOrThrow35 = CursorUtil.getColumnIndexOrThrow(query, "routeVariantCount");
            int columnIndexOrThrow36 = CursorUtil.getColumnIndexOrThrow(query, "routeVariantPlanJson");
            int columnIndexOrThrow37 = CursorUtil.getColumnIndexOrThrow(query, "routeSelectedVariantIndex");
            int columnIndexOrThrow38 = CursorUtil.getColumnIndexOrThrow(query, "routeSelectedVariantJson");
            int columnIndexOrThrow39 = CursorUtil.getColumnIndexOrThrow(query, "routeOriginPriority");
            int columnIndexOrThrow40 = CursorUtil.getColumnIndexOrThrow(query, "routeCityContext");
            int columnIndexOrThrow41 = CursorUtil.getColumnIndexOrThrow(query, "routeError");
            int columnIndexOrThrow42 = CursorUtil.getColumnIndexOrThrow(query, "routeRejectReason");
            int columnIndexOrThrow43 = CursorUtil.getColumnIndexOrThrow(query, "routeDiagState");
            int columnIndexOrThrow44 = CursorUtil.getColumnIndexOrThrow(query, "routeConfidenceScore");
            int columnIndexOrThrow45 = CursorUtil.getColumnIndexOrThrow(query, "routeConfidenceLevel");
            int columnIndexOrThrow46 = CursorUtil.getColumnIndexOrThrow(query, "routeConfidenceReason");
            int columnIndexOrThrow47 = CursorUtil.getColumnIndexOrThrow(query, "anchorAUsed");
            int columnIndexOrThrow48 = CursorUtil.getColumnIndexOrThrow(query, "anchorADistanceKm");
            int columnIndexOrThrow49 = CursorUtil.getColumnIndexOrThrow(query, "anchorARejectedReason");
            int columnIndexOrThrow50 = CursorUtil.getColumnIndexOrThrow(query, "driverGpsAgeSec");
            int columnIndexOrThrow51 = CursorUtil.getColumnIndexOrThrow(query, "driverGpsAccuracyM");
            int columnIndexOrThrow52 = CursorUtil.getColumnIndexOrThrow(query, "appVersionName");
            int columnIndexOrThrow53 = CursorUtil.getColumnIndexOrThrow(query, "appVersionCode");
            int columnIndexOrThrow54 = CursorUtil.getColumnIndexOrThrow(query, "factCaptureStatus");
            int columnIndexOrThrow55 = CursorUtil.getColumnIndexOrThrow(query, "factSkipReason");
            int columnIndexOrThrow56 = CursorUtil.getColumnIndexOrThrow(query, "factPointB");
            int columnIndexOrThrow57 = CursorUtil.getColumnIndexOrThrow(query, "factPriceSource");
            int columnIndexOrThrow58 = CursorUtil.getColumnIndexOrThrow(query, "actualPrice");
            int columnIndexOrThrow59 = CursorUtil.getColumnIndexOrThrow(query, "actualDurationMin");
            int columnIndexOrThrow60 = CursorUtil.getColumnIndexOrThrow(query, "paymentMethod");
            int columnIndexOrThrow61 = CursorUtil.getColumnIndexOrThrow(query, "factRawTextsJson");
            int columnIndexOrThrow62 = CursorUtil.getColumnIndexOrThrow(query, "accuracyDeltaRub");
            int columnIndexOrThrow63 = CursorUtil.getColumnIndexOrThrow(query, "accuracyDeltaPercent");
            int columnIndexOrThrow64 = CursorUtil.getColumnIndexOrThrow(query, "predictionSyncedAt");
            int columnIndexOrThrow65 = CursorUtil.getColumnIndexOrThrow(query, "factSyncedAt");
            int columnIndexOrThrow66 = CursorUtil.getColumnIndexOrThrow(query, "passengerRating");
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
                arrayList.add(new OrderHistoryRecord(query.getLong(columnIndexOrThrow), query.getString(columnIndexOrThrow2), query.getString(columnIndexOrThrow3), query.getString(columnIndexOrThrow4), query.getLong(columnIndexOrThrow5), query.getLong(columnIndexOrThrow6), query.getLong(columnIndexOrThrow7), query.getLong(columnIndexOrThrow8), query.getString(columnIndexOrThrow9), query.getString(columnIndexOrThrow10), query.getString(columnIndexOrThrow11), query.getString(columnIndexOrThrow12), query.getString(columnIndexOrThrow13), query.getString(columnIndexOrThrow14), query.getInt(columnIndexOrThrow15), query.getDouble(columnIndexOrThrow16), query.getString(columnIndexOrThrow17), query.getString(columnIndexOrThrow18), query.getDouble(columnIndexOrThrow19), query.getDouble(columnIndexOrThrow20), query.getInt(columnIndexOrThrow21), query.getInt(columnIndexOrThrow22), query.getDouble(columnIndexOrThrow23), query.getDouble(columnIndexOrThrow24), query.getInt(columnIndexOrThrow25) != 0, query.getInt(columnIndexOrThrow26) != 0, query.getDouble(columnIndexOrThrow27), query.getInt(columnIndexOrThrow28), query.getInt(columnIndexOrThrow29), query.getString(columnIndexOrThrow30), query.getString(columnIndexOrThrow31), query.getString(columnIndexOrThrow32), query.getString(columnIndexOrThrow33), query.getString(columnIndexOrThrow34), query.getInt(columnIndexOrThrow35), query.getString(columnIndexOrThrow36), query.getInt(columnIndexOrThrow37), query.getString(columnIndexOrThrow38), query.getString(columnIndexOrThrow39), query.getString(columnIndexOrThrow40), query.getString(columnIndexOrThrow41), query.getString(columnIndexOrThrow42), query.getString(columnIndexOrThrow43), query.getInt(columnIndexOrThrow44), query.getString(columnIndexOrThrow45), query.getString(columnIndexOrThrow46), query.getInt(columnIndexOrThrow47) != 0, query.getDouble(columnIndexOrThrow48), query.getString(columnIndexOrThrow49), query.getInt(columnIndexOrThrow50), query.getInt(columnIndexOrThrow51), query.getString(columnIndexOrThrow52), query.getInt(columnIndexOrThrow53), query.getString(columnIndexOrThrow54), query.getString(columnIndexOrThrow55), query.getString(columnIndexOrThrow56), query.getString(columnIndexOrThrow57), query.isNull(columnIndexOrThrow58) ? null : Integer.valueOf(query.getInt(columnIndexOrThrow58)), query.isNull(columnIndexOrThrow59) ? null : Double.valueOf(query.getDouble(columnIndexOrThrow59)), query.getString(columnIndexOrThrow60), query.getString(columnIndexOrThrow61), query.isNull(columnIndexOrThrow62) ? null : Integer.valueOf(query.getInt(columnIndexOrThrow62)), query.isNull(columnIndexOrThrow63) ? null : Double.valueOf(query.getDouble(columnIndexOrThrow63)), query.getLong(columnIndexOrThrow64), query.getLong(columnIndexOrThrow65), query.isNull(columnIndexOrThrow66) ? null : Double.valueOf(query.getDouble(columnIndexOrThrow66))));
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
            int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(query, "id");
            int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(query, "orderFingerprint");
            int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(query, "routeKey");
            int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(query, "status");
            int columnIndexOrThrow5 = CursorUtil.getColumnIndexOrThrow(query, "createdAt");
            int columnIndexOrThrow6 = CursorUtil.getColumnIndexOrThrow(query, "updatedAt");
            int columnIndexOrThrow7 = CursorUtil.getColumnIndexOrThrow(query, "predictedAt");
            int columnIndexOrThrow8 = CursorUtil.getColumnIndexOrThrow(query, "actualAt");
            int columnIndexOrThrow9 = CursorUtil.getColumnIndexOrThrow(query, "pointA");
            int columnIndexOrThrow10 = CursorUtil.getColumnIndexOrThrow(query, "pointB");
            int columnIndexOrThrow11 = CursorUtil.getColumnIndexOrThrow(query, "waypoint");
            int columnIndexOrThrow12 = CursorUtil.getColumnIndexOrThrow(query, "tariffClass");
            int columnIndexOrThrow13 = CursorUtil.getColumnIndexOrThrow(query, "city");
            int columnIndexOrThrow14 = CursorUtil.getColumnIndexOrThrow(query, "routeSource");
            int columnIndexOrThrow15 = CursorUtil.getColumnIndexOrThrow(query, "predictedPrice");
            int columnIndexOrThrow16 = CursorUtil.getColumnIndexOrThrow(query, "formulaPrice");
            int columnIndexOrThrow17 = CursorUtil.getColumnIndexOrThrow(query, "priceSource");
            int columnIndexOrThrow18 = CursorUtil.getColumnIndexOrThrow(query, "pricingTraceJson");
            int columnIndexOrThrow19 = CursorUtil.getColumnIndexOrThrow(query, "predictedDistanceKm");
            int columnIndexOrThrow20 = CursorUtil.getColumnIndexOrThrow(query, "predictedDurationMin");
            int columnIndexOrThrow21 = CursorUtil.getColumnIndexOrThrow(query, "screenYandexPrice");
            int columnIndexOrThrow22 = CursorUtil.getColumnIndexOrThrow(query, "screenBonus");
            int columnIndexOrThrow23 = CursorUtil.getColumnIndexOrThrow(query, "surgeMultiplier");
            int columnIndexOrThrow24 = CursorUtil.getColumnIndexOrThrow(query, "kCurveMultiplier");
            int columnIndexOrThrow25 = CursorUtil.getColumnIndexOrThrow(query, "isIntercity");
            int columnIndexOrThrow26 = CursorUtil.getColumnIndexOrThrow(query, "billingIntercity");
            int columnIndexOrThrow27 = CursorUtil.getColumnIndexOrThrow(query, "pickupDistanceKm");
            int columnIndexOrThrow28 = CursorUtil.getColumnIndexOrThrow(query, "pickupDurationMin");
            int columnIndexOrThrow29 = CursorUtil.getColumnIndexOrThrow(query, "paidPickupAmount");
            int columnIndexOrThrow30 = CursorUtil.getColumnIndexOrThrow(query, "paidPickupRawText");
            int columnIndexOrThrow31 = CursorUtil.getColumnIndexOrThrow(query, "extrasJson");
            int columnIndexOrThrow32 = CursorUtil.getColumnIndexOrThrow(query, "predictionRawTextsJson");
            int columnIndexOrThrow33 = CursorUtil.getColumnIndexOrThrow(query, "screenPickupText");
            int columnIndexOrThrow34 = CursorUtil.getColumnIndexOrThrow(query, "routeMethods");
            int columnIndexOrThrow35 = CursorUtil.getColumnIndexOrThrow(query, "routeVariantCount");
            int columnIndexOrThrow36 = CursorUtil.getColumnIndexOrThrow(query, "routeVariantPlanJson");
            int columnIndexOrThrow37 = CursorUtil.getColumnIndexOrThrow(query, "routeSelectedVariantIndex");
            int columnIndexOrThrow38 = CursorUtil.getColumnIndexOrThrow(query, "routeSelectedVariantJson");
            int columnIndexOrThrow39 = CursorUtil.getColumnIndexOrThrow(query, "routeOriginPriority");
            int columnIndexOrThrow40 = CursorUtil.getColumnIndexOrThrow(query, "routeCityContext");
            int columnIndexOrThrow41 = CursorUtil.getColumnIndexOrThrow(query, "routeError");
            int columnIndexOrThrow42 = CursorUtil.getColumnIndexOrThrow(query, "routeRejectReason");
            int columnIndexOrThrow43 = CursorUtil.getColumnIndexOrThrow(query, "routeDiagState");
            int columnIndexOrThrow44 = CursorUtil.getColumnIndexOrThrow(query, "routeConfidenceScore");
            int columnIndexOrThrow45 = CursorUtil.getColumnIndexOrThrow(query, "routeConfidenceLevel");
            int columnIndexOrThrow46 = CursorUtil.getColumnIndexOrThrow(query, "routeConfidenceReason");
            int columnIndexOrThrow47 = CursorUtil.getColumnIndexOrThrow(query, "anchorAUsed");
            int columnIndexOrThrow48 = CursorUtil.getColumnIndexOrThrow(query, "anchorADistanceKm");
            int columnIndexOrThrow49 = CursorUtil.getColumnIndexOrThrow(query, "anchorARejectedReason");
            int columnIndexOrThrow50 = CursorUtil.getColumnIndexOrThrow(query, "driverGpsAgeSec");
            int columnIndexOrThrow51 = CursorUtil.getColumnIndexOrThrow(query, "driverGpsAccuracyM");
            int columnIndexOrThrow52 = CursorUtil.getColumnIndexOrThrow(query, "appVersionName");
            int columnIndexOrThrow53 = CursorUtil.getColumnIndexOrThrow(query, "appVersionCode");
            int columnIndexOrThrow54 = CursorUtil.getColumnIndexOrThrow(query, "factCaptureStatus");
            int columnIndexOrThrow55 = CursorUtil.getColumnIndexOrThrow(query, "factSkipReason");
            int columnIndexOrThrow56 = CursorUtil.getColumnIndexOrThrow(query, "factPointB");
            int columnIndexOrThrow57 = CursorUtil.getColumnIndexOrThrow(query, "factPriceSource");
            int columnIndexOrThrow58 = CursorUtil.getColumnIndexOrThrow(query, "actualPrice");
            int columnIndexOrThrow59 = CursorUtil.getColumnIndexOrThrow(query, "actualDurationMin");
            int columnIndexOrThrow60 = CursorUtil.getColumnIndexOrThrow(query, "paymentMethod");
            int columnIndexOrThrow61 = CursorUtil.getColumnIndexOrThrow(query, "factRawTextsJson");
            int columnIndexOrThrow62 = CursorUtil.getColumnIndexOrThrow(query, "accuracyDeltaRub");
            int columnIndexOrThrow63 = CursorUtil.getColumnIndexOrThrow(query, "accuracyDeltaPercent");
            int columnIndexOrThrow64 = CursorUtil.getColumnIndexOrThrow(query, "predictionSyncedAt");
            int columnIndexOrThrow65 = CursorUtil.getColumnIndexOrThrow(query, "factSyncedAt");
            int columnIndexOrThrow66 = CursorUtil.getColumnIndexOrThrow(query, "passengerRating");
            // The count is taken before the loop. That is only a capacity hint: the loop itself
            // decides how many records are added.
            ArrayList arrayList = new ArrayList(query.getCount());
            while (query.moveToNext()) {
                // The locals are read in column order, id through passengerRating, and passed to
                // the constructor in that same order. A new column has to be added both to these
                // reads and to the constructor call, at the matching position, here and in the
                // other three readers.
                long j = query.getLong(columnIndexOrThrow);
                String string = query.getString(columnIndexOrThrow2);
                String string2 = query.getString(columnIndexOrThrow3);
                String string3 = query.getString(columnIndexOrThrow4);
                long j2 = query.getLong(columnIndexOrThrow5);
                long j3 = query.getLong(columnIndexOrThrow6);
                long j4 = query.getLong(columnIndexOrThrow7);
                long j5 = query.getLong(columnIndexOrThrow8);
                String string4 = query.getString(columnIndexOrThrow9);
                String string5 = query.getString(columnIndexOrThrow10);
                String string6 = query.getString(columnIndexOrThrow11);
                String string7 = query.getString(columnIndexOrThrow12);
                String string8 = query.getString(columnIndexOrThrow13);
                String string9 = query.getString(columnIndexOrThrow14);
                int i = query.getInt(columnIndexOrThrow15);
                double d = query.getDouble(columnIndexOrThrow16);
                String string10 = query.getString(columnIndexOrThrow17);
                String string11 = query.getString(columnIndexOrThrow18);
                double d2 = query.getDouble(columnIndexOrThrow19);
                double d3 = query.getDouble(columnIndexOrThrow20);
                int i2 = query.getInt(columnIndexOrThrow21);
                int i3 = query.getInt(columnIndexOrThrow22);
                double d4 = query.getDouble(columnIndexOrThrow23);
                double d5 = query.getDouble(columnIndexOrThrow24);
                // Stored as an integer. Any non-zero value counts as true, so 2 reads the same as
                // 1.
                boolean z = query.getInt(columnIndexOrThrow25) != 0;
                boolean z2 = query.getInt(columnIndexOrThrow26) != 0;
                double d6 = query.getDouble(columnIndexOrThrow27);
                int i4 = query.getInt(columnIndexOrThrow28);
                int i5 = query.getInt(columnIndexOrThrow29);
                String string12 = query.getString(columnIndexOrThrow30);
                String string13 = query.getString(columnIndexOrThrow31);
                String string14 = query.getString(columnIndexOrThrow32);
                String string15 = query.getString(columnIndexOrThrow33);
                String string16 = query.getString(columnIndexOrThrow34);
                int i6 = query.getInt(columnIndexOrThrow35);
                String string17 = query.getString(columnIndexOrThrow36);
                int i7 = query.getInt(columnIndexOrThrow37);
                String string18 = query.getString(columnIndexOrThrow38);
                String string19 = query.getString(columnIndexOrThrow39);
                String string20 = query.getString(columnIndexOrThrow40);
                String string21 = query.getString(columnIndexOrThrow41);
                String string22 = query.getString(columnIndexOrThrow42);
                String string23 = query.getString(columnIndexOrThrow43);
                int i8 = query.getInt(columnIndexOrThrow44);
                String string24 = query.getString(columnIndexOrThrow45);
                String string25 = query.getString(columnIndexOrThrow46);
                boolean z3 = query.getInt(columnIndexOrThrow47) != 0;
                double d7 = query.getDouble(columnIndexOrThrow48);
                String string26 = query.getString(columnIndexOrThrow49);
                int i9 = query.getInt(columnIndexOrThrow50);
                int i10 = query.getInt(columnIndexOrThrow51);
                String string27 = query.getString(columnIndexOrThrow52);
                int i11 = query.getInt(columnIndexOrThrow53);
                String string28 = query.getString(columnIndexOrThrow54);
                String string29 = query.getString(columnIndexOrThrow55);
                String string30 = query.getString(columnIndexOrThrow56);
                String string31 = query.getString(columnIndexOrThrow57);
                // Nullable columns: an SQL NULL becomes null here rather than 0. This lets a
                // record tell an unrecorded actual price or duration apart from a recorded zero.
                Integer num = query.isNull(columnIndexOrThrow58) ? null : Integer.valueOf(query.getInt(columnIndexOrThrow58));
                Double valueOf = query.isNull(columnIndexOrThrow59) ? null : Double.valueOf(query.getDouble(columnIndexOrThrow59));
                String string32 = query.getString(columnIndexOrThrow60);
                String string33 = query.getString(columnIndexOrThrow61);
                Integer valueOf2 = query.isNull(columnIndexOrThrow62) ? null : Integer.valueOf(query.getInt(columnIndexOrThrow62));
                Double valueOf3 = query.isNull(columnIndexOrThrow63) ? null : Double.valueOf(query.getDouble(columnIndexOrThrow63));
                // The two sync timestamps are read as plain longs with no null check, unlike the
                // boxed columns just above.
                long j6 = query.getLong(columnIndexOrThrow64);
                long j7 = query.getLong(columnIndexOrThrow65);
                Double rating = query.isNull(columnIndexOrThrow66) ? null : Double.valueOf(query.getDouble(columnIndexOrThrow66));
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
            int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(query, "id");
            int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(query, "orderFingerprint");
            int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(query, "routeKey");
            int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(query, "status");
            int columnIndexOrThrow5 = CursorUtil.getColumnIndexOrThrow(query, "createdAt");
            int columnIndexOrThrow6 = CursorUtil.getColumnIndexOrThrow(query, "updatedAt");
            int columnIndexOrThrow7 = CursorUtil.getColumnIndexOrThrow(query, "predictedAt");
            int columnIndexOrThrow8 = CursorUtil.getColumnIndexOrThrow(query, "actualAt");
            int columnIndexOrThrow9 = CursorUtil.getColumnIndexOrThrow(query, "pointA");
            int columnIndexOrThrow10 = CursorUtil.getColumnIndexOrThrow(query, "pointB");
            int columnIndexOrThrow11 = CursorUtil.getColumnIndexOrThrow(query, "waypoint");
            int columnIndexOrThrow12 = CursorUtil.getColumnIndexOrThrow(query, "tariffClass");
            int columnIndexOrThrow13 = CursorUtil.getColumnIndexOrThrow(query, "city");
            int columnIndexOrThrow14 = CursorUtil.getColumnIndexOrThrow(query, "routeSource");
            int columnIndexOrThrow15 = CursorUtil.getColumnIndexOrThrow(query, "predictedPrice");
            int columnIndexOrThrow16 = CursorUtil.getColumnIndexOrThrow(query, "formulaPrice");
            int columnIndexOrThrow17 = CursorUtil.getColumnIndexOrThrow(query, "priceSource");
            int columnIndexOrThrow18 = CursorUtil.getColumnIndexOrThrow(query, "pricingTraceJson");
            int columnIndexOrThrow19 = CursorUtil.getColumnIndexOrThrow(query, "predictedDistanceKm");
            int columnIndexOrThrow20 = CursorUtil.getColumnIndexOrThrow(query, "predictedDurationMin");
            int columnIndexOrThrow21 = CursorUtil.getColumnIndexOrThrow(query, "screenYandexPrice");
            int columnIndexOrThrow22 = CursorUtil.getColumnIndexOrThrow(query, "screenBonus");
            int columnIndexOrThrow23 = CursorUtil.getColumnIndexOrThrow(query, "surgeMultiplier");
            int columnIndexOrThrow24 = CursorUtil.getColumnIndexOrThrow(query, "kCurveMultiplier");
            int columnIndexOrThrow25 = CursorUtil.getColumnIndexOrThrow(query, "isIntercity");
            int columnIndexOrThrow26 = CursorUtil.getColumnIndexOrThrow(query, "billingIntercity");
            int columnIndexOrThrow27 = CursorUtil.getColumnIndexOrThrow(query, "pickupDistanceKm");
            int columnIndexOrThrow28 = CursorUtil.getColumnIndexOrThrow(query, "pickupDurationMin");
            int columnIndexOrThrow29 = CursorUtil.getColumnIndexOrThrow(query, "paidPickupAmount");
            int columnIndexOrThrow30 = CursorUtil.getColumnIndexOrThrow(query, "paidPickupRawText");
            int columnIndexOrThrow31 = CursorUtil.getColumnIndexOrThrow(query, "extrasJson");
            int columnIndexOrThrow32 = CursorUtil.getColumnIndexOrThrow(query, "predictionRawTextsJson");
            int columnIndexOrThrow33 = CursorUtil.getColumnIndexOrThrow(query, "screenPickupText");
            int columnIndexOrThrow34 = CursorUtil.getColumnIndexOrThrow(query, "routeMethods");
            int columnIndexOrThrow35 = CursorUtil.getColumnIndexOrThrow(query, "routeVariantCount");
            int columnIndexOrThrow36 = CursorUtil.getColumnIndexOrThrow(query, "routeVariantPlanJson");
            int columnIndexOrThrow37 = CursorUtil.getColumnIndexOrThrow(query, "routeSelectedVariantIndex");
            int columnIndexOrThrow38 = CursorUtil.getColumnIndexOrThrow(query, "routeSelectedVariantJson");
            int columnIndexOrThrow39 = CursorUtil.getColumnIndexOrThrow(query, "routeOriginPriority");
            int columnIndexOrThrow40 = CursorUtil.getColumnIndexOrThrow(query, "routeCityContext");
            int columnIndexOrThrow41 = CursorUtil.getColumnIndexOrThrow(query, "routeError");
            int columnIndexOrThrow42 = CursorUtil.getColumnIndexOrThrow(query, "routeRejectReason");
            int columnIndexOrThrow43 = CursorUtil.getColumnIndexOrThrow(query, "routeDiagState");
            int columnIndexOrThrow44 = CursorUtil.getColumnIndexOrThrow(query, "routeConfidenceScore");
            int columnIndexOrThrow45 = CursorUtil.getColumnIndexOrThrow(query, "routeConfidenceLevel");
            int columnIndexOrThrow46 = CursorUtil.getColumnIndexOrThrow(query, "routeConfidenceReason");
            int columnIndexOrThrow47 = CursorUtil.getColumnIndexOrThrow(query, "anchorAUsed");
            int columnIndexOrThrow48 = CursorUtil.getColumnIndexOrThrow(query, "anchorADistanceKm");
            int columnIndexOrThrow49 = CursorUtil.getColumnIndexOrThrow(query, "anchorARejectedReason");
            int columnIndexOrThrow50 = CursorUtil.getColumnIndexOrThrow(query, "driverGpsAgeSec");
            int columnIndexOrThrow51 = CursorUtil.getColumnIndexOrThrow(query, "driverGpsAccuracyM");
            int columnIndexOrThrow52 = CursorUtil.getColumnIndexOrThrow(query, "appVersionName");
            int columnIndexOrThrow53 = CursorUtil.getColumnIndexOrThrow(query, "appVersionCode");
            int columnIndexOrThrow54 = CursorUtil.getColumnIndexOrThrow(query, "factCaptureStatus");
            int columnIndexOrThrow55 = CursorUtil.getColumnIndexOrThrow(query, "factSkipReason");
            int columnIndexOrThrow56 = CursorUtil.getColumnIndexOrThrow(query, "factPointB");
            int columnIndexOrThrow57 = CursorUtil.getColumnIndexOrThrow(query, "factPriceSource");
            int columnIndexOrThrow58 = CursorUtil.getColumnIndexOrThrow(query, "actualPrice");
            int columnIndexOrThrow59 = CursorUtil.getColumnIndexOrThrow(query, "actualDurationMin");
            int columnIndexOrThrow60 = CursorUtil.getColumnIndexOrThrow(query, "paymentMethod");
            int columnIndexOrThrow61 = CursorUtil.getColumnIndexOrThrow(query, "factRawTextsJson");
            int columnIndexOrThrow62 = CursorUtil.getColumnIndexOrThrow(query, "accuracyDeltaRub");
            int columnIndexOrThrow63 = CursorUtil.getColumnIndexOrThrow(query, "accuracyDeltaPercent");
            int columnIndexOrThrow64 = CursorUtil.getColumnIndexOrThrow(query, "predictionSyncedAt");
            int columnIndexOrThrow65 = CursorUtil.getColumnIndexOrThrow(query, "factSyncedAt");
            int columnIndexOrThrow66 = CursorUtil.getColumnIndexOrThrow(query, "passengerRating");
            ArrayList arrayList = new ArrayList(query.getCount());
            while (query.moveToNext()) {
                long j = query.getLong(columnIndexOrThrow);
                String string = query.getString(columnIndexOrThrow2);
                String string2 = query.getString(columnIndexOrThrow3);
                String string3 = query.getString(columnIndexOrThrow4);
                long j2 = query.getLong(columnIndexOrThrow5);
                long j3 = query.getLong(columnIndexOrThrow6);
                long j4 = query.getLong(columnIndexOrThrow7);
                long j5 = query.getLong(columnIndexOrThrow8);
                String string4 = query.getString(columnIndexOrThrow9);
                String string5 = query.getString(columnIndexOrThrow10);
                String string6 = query.getString(columnIndexOrThrow11);
                String string7 = query.getString(columnIndexOrThrow12);
                String string8 = query.getString(columnIndexOrThrow13);
                String string9 = query.getString(columnIndexOrThrow14);
                int i = query.getInt(columnIndexOrThrow15);
                double d = query.getDouble(columnIndexOrThrow16);
                String string10 = query.getString(columnIndexOrThrow17);
                String string11 = query.getString(columnIndexOrThrow18);
                double d2 = query.getDouble(columnIndexOrThrow19);
                double d3 = query.getDouble(columnIndexOrThrow20);
                int i2 = query.getInt(columnIndexOrThrow21);
                int i3 = query.getInt(columnIndexOrThrow22);
                double d4 = query.getDouble(columnIndexOrThrow23);
                double d5 = query.getDouble(columnIndexOrThrow24);
                boolean z = query.getInt(columnIndexOrThrow25) != 0;
                boolean z2 = query.getInt(columnIndexOrThrow26) != 0;
                double d6 = query.getDouble(columnIndexOrThrow27);
                int i4 = query.getInt(columnIndexOrThrow28);
                int i5 = query.getInt(columnIndexOrThrow29);
                String string12 = query.getString(columnIndexOrThrow30);
                String string13 = query.getString(columnIndexOrThrow31);
                String string14 = query.getString(columnIndexOrThrow32);
                String string15 = query.getString(columnIndexOrThrow33);
                String string16 = query.getString(columnIndexOrThrow34);
                int i6 = query.getInt(columnIndexOrThrow35);
                String string17 = query.getString(columnIndexOrThrow36);
                int i7 = query.getInt(columnIndexOrThrow37);
                String string18 = query.getString(columnIndexOrThrow38);
                String string19 = query.getString(columnIndexOrThrow39);
                String string20 = query.getString(columnIndexOrThrow40);
                String string21 = query.getString(columnIndexOrThrow41);
                String string22 = query.getString(columnIndexOrThrow42);
                String string23 = query.getString(columnIndexOrThrow43);
                int i8 = query.getInt(columnIndexOrThrow44);
                String string24 = query.getString(columnIndexOrThrow45);
                String string25 = query.getString(columnIndexOrThrow46);
                boolean z3 = query.getInt(columnIndexOrThrow47) != 0;
                double d7 = query.getDouble(columnIndexOrThrow48);
                String string26 = query.getString(columnIndexOrThrow49);
                int i9 = query.getInt(columnIndexOrThrow50);
                int i10 = query.getInt(columnIndexOrThrow51);
                String string27 = query.getString(columnIndexOrThrow52);
                int i11 = query.getInt(columnIndexOrThrow53);
                String string28 = query.getString(columnIndexOrThrow54);
                String string29 = query.getString(columnIndexOrThrow55);
                String string30 = query.getString(columnIndexOrThrow56);
                String string31 = query.getString(columnIndexOrThrow57);
                Integer num = query.isNull(columnIndexOrThrow58) ? null : Integer.valueOf(query.getInt(columnIndexOrThrow58));
                Double valueOf = query.isNull(columnIndexOrThrow59) ? null : Double.valueOf(query.getDouble(columnIndexOrThrow59));
                String string32 = query.getString(columnIndexOrThrow60);
                String string33 = query.getString(columnIndexOrThrow61);
                Integer valueOf2 = query.isNull(columnIndexOrThrow62) ? null : Integer.valueOf(query.getInt(columnIndexOrThrow62));
                Double valueOf3 = query.isNull(columnIndexOrThrow63) ? null : Double.valueOf(query.getDouble(columnIndexOrThrow63));
                long j6 = query.getLong(columnIndexOrThrow64);
                long j7 = query.getLong(columnIndexOrThrow65);
                // passengerRating, the last argument, is read inline but with the same null check
                // as in the other readers.
                arrayList.add(new OrderHistoryRecord(j, string, string2, string3, j2, j3, j4, j5, string4, string5, string6, string7, string8, string9, i, d, string10, string11, d2, d3, i2, i3, d4, d5, z, z2, d6, i4, i5, string12, string13, string14, string15, string16, i6, string17, i7, string18, string19, string20, string21, string22, string23, i8, string24, string25, z3, d7, string26, i9, i10, string27, i11, string28, string29, string30, string31, num, valueOf, string32, string33, valueOf2, valueOf3, j6, j7, query.isNull(columnIndexOrThrow66) ? null : Double.valueOf(query.getDouble(columnIndexOrThrow66))));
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
                    int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(query, "id");
                    int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(query, "orderFingerprint");
                    int columnIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(query, "routeKey");
                    int columnIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(query, "status");
                    int columnIndexOrThrow5 = CursorUtil.getColumnIndexOrThrow(query, "createdAt");
                    int columnIndexOrThrow6 = CursorUtil.getColumnIndexOrThrow(query, "updatedAt");
                    int columnIndexOrThrow7 = CursorUtil.getColumnIndexOrThrow(query, "predictedAt");
                    int columnIndexOrThrow8 = CursorUtil.getColumnIndexOrThrow(query, "actualAt");
                    int columnIndexOrThrow9 = CursorUtil.getColumnIndexOrThrow(query, "pointA");
                    int columnIndexOrThrow10 = CursorUtil.getColumnIndexOrThrow(query, "pointB");
                    int columnIndexOrThrow11 = CursorUtil.getColumnIndexOrThrow(query, "waypoint");
                    int columnIndexOrThrow12 = CursorUtil.getColumnIndexOrThrow(query, "tariffClass");
                    int columnIndexOrThrow13 = CursorUtil.getColumnIndexOrThrow(query, "city");
                    int columnIndexOrThrow14 = CursorUtil.getColumnIndexOrThrow(query, "routeSource");
                    int columnIndexOrThrow15 = CursorUtil.getColumnIndexOrThrow(query, "predictedPrice");
                    int columnIndexOrThrow16 = CursorUtil.getColumnIndexOrThrow(query, "formulaPrice");
                    int columnIndexOrThrow17 = CursorUtil.getColumnIndexOrThrow(query, "priceSource");
                    int columnIndexOrThrow18 = CursorUtil.getColumnIndexOrThrow(query, "pricingTraceJson");
                    int columnIndexOrThrow19 = CursorUtil.getColumnIndexOrThrow(query, "predictedDistanceKm");
                    int columnIndexOrThrow20 = CursorUtil.getColumnIndexOrThrow(query, "predictedDurationMin");
                    int columnIndexOrThrow21 = CursorUtil.getColumnIndexOrThrow(query, "screenYandexPrice");
                    int columnIndexOrThrow22 = CursorUtil.getColumnIndexOrThrow(query, "screenBonus");
                    int columnIndexOrThrow23 = CursorUtil.getColumnIndexOrThrow(query, "surgeMultiplier");
                    int columnIndexOrThrow24 = CursorUtil.getColumnIndexOrThrow(query, "kCurveMultiplier");
                    int columnIndexOrThrow25 = CursorUtil.getColumnIndexOrThrow(query, "isIntercity");
                    int columnIndexOrThrow26 = CursorUtil.getColumnIndexOrThrow(query, "billingIntercity");
                    int columnIndexOrThrow27 = CursorUtil.getColumnIndexOrThrow(query, "pickupDistanceKm");
                    int columnIndexOrThrow28 = CursorUtil.getColumnIndexOrThrow(query, "pickupDurationMin");
                    int columnIndexOrThrow29 = CursorUtil.getColumnIndexOrThrow(query, "paidPickupAmount");
                    int columnIndexOrThrow30 = CursorUtil.getColumnIndexOrThrow(query, "paidPickupRawText");
                    int columnIndexOrThrow31 = CursorUtil.getColumnIndexOrThrow(query, "extrasJson");
                    int columnIndexOrThrow32 = CursorUtil.getColumnIndexOrThrow(query, "predictionRawTextsJson");
                    int columnIndexOrThrow33 = CursorUtil.getColumnIndexOrThrow(query, "screenPickupText");
                    int columnIndexOrThrow34 = CursorUtil.getColumnIndexOrThrow(query, "routeMethods");
                    int columnIndexOrThrow35 = CursorUtil.getColumnIndexOrThrow(query, "routeVariantCount");
                    int columnIndexOrThrow36 = CursorUtil.getColumnIndexOrThrow(query, "routeVariantPlanJson");
                    int columnIndexOrThrow37 = CursorUtil.getColumnIndexOrThrow(query, "routeSelectedVariantIndex");
                    int columnIndexOrThrow38 = CursorUtil.getColumnIndexOrThrow(query, "routeSelectedVariantJson");
                    int columnIndexOrThrow39 = CursorUtil.getColumnIndexOrThrow(query, "routeOriginPriority");
                    int columnIndexOrThrow40 = CursorUtil.getColumnIndexOrThrow(query, "routeCityContext");
                    int columnIndexOrThrow41 = CursorUtil.getColumnIndexOrThrow(query, "routeError");
                    int columnIndexOrThrow42 = CursorUtil.getColumnIndexOrThrow(query, "routeRejectReason");
                    int columnIndexOrThrow43 = CursorUtil.getColumnIndexOrThrow(query, "routeDiagState");
                    int columnIndexOrThrow44 = CursorUtil.getColumnIndexOrThrow(query, "routeConfidenceScore");
                    int columnIndexOrThrow45 = CursorUtil.getColumnIndexOrThrow(query, "routeConfidenceLevel");
                    int columnIndexOrThrow46 = CursorUtil.getColumnIndexOrThrow(query, "routeConfidenceReason");
                    int columnIndexOrThrow47 = CursorUtil.getColumnIndexOrThrow(query, "anchorAUsed");
                    int columnIndexOrThrow48 = CursorUtil.getColumnIndexOrThrow(query, "anchorADistanceKm");
                    int columnIndexOrThrow49 = CursorUtil.getColumnIndexOrThrow(query, "anchorARejectedReason");
                    int columnIndexOrThrow50 = CursorUtil.getColumnIndexOrThrow(query, "driverGpsAgeSec");
                    int columnIndexOrThrow51 = CursorUtil.getColumnIndexOrThrow(query, "driverGpsAccuracyM");
                    int columnIndexOrThrow52 = CursorUtil.getColumnIndexOrThrow(query, "appVersionName");
                    int columnIndexOrThrow53 = CursorUtil.getColumnIndexOrThrow(query, "appVersionCode");
                    int columnIndexOrThrow54 = CursorUtil.getColumnIndexOrThrow(query, "factCaptureStatus");
                    int columnIndexOrThrow55 = CursorUtil.getColumnIndexOrThrow(query, "factSkipReason");
                    int columnIndexOrThrow56 = CursorUtil.getColumnIndexOrThrow(query, "factPointB");
                    int columnIndexOrThrow57 = CursorUtil.getColumnIndexOrThrow(query, "factPriceSource");
                    int columnIndexOrThrow58 = CursorUtil.getColumnIndexOrThrow(query, "actualPrice");
                    int columnIndexOrThrow59 = CursorUtil.getColumnIndexOrThrow(query, "actualDurationMin");
                    int columnIndexOrThrow60 = CursorUtil.getColumnIndexOrThrow(query, "paymentMethod");
                    int columnIndexOrThrow61 = CursorUtil.getColumnIndexOrThrow(query, "factRawTextsJson");
                    int columnIndexOrThrow62 = CursorUtil.getColumnIndexOrThrow(query, "accuracyDeltaRub");
                    int columnIndexOrThrow63 = CursorUtil.getColumnIndexOrThrow(query, "accuracyDeltaPercent");
                    int columnIndexOrThrow64 = CursorUtil.getColumnIndexOrThrow(query, "predictionSyncedAt");
                    int columnIndexOrThrow65 = CursorUtil.getColumnIndexOrThrow(query, "factSyncedAt");
                    int columnIndexOrThrow66 = CursorUtil.getColumnIndexOrThrow(query, "passengerRating");
                    // moveToFirst() is false on an empty cursor, which makes the result null
                    // instead of throwing. When several rows match, only the first in the
                    // statement's order is mapped and the rest are ignored. The mapping is the
                    // same 66-argument call as in loadTrips.
                    return query.moveToFirst() ? new OrderHistoryRecord(query.getLong(columnIndexOrThrow), query.getString(columnIndexOrThrow2), query.getString(columnIndexOrThrow3), query.getString(columnIndexOrThrow4), query.getLong(columnIndexOrThrow5), query.getLong(columnIndexOrThrow6), query.getLong(columnIndexOrThrow7), query.getLong(columnIndexOrThrow8), query.getString(columnIndexOrThrow9), query.getString(columnIndexOrThrow10), query.getString(columnIndexOrThrow11), query.getString(columnIndexOrThrow12), query.getString(columnIndexOrThrow13), query.getString(columnIndexOrThrow14), query.getInt(columnIndexOrThrow15), query.getDouble(columnIndexOrThrow16), query.getString(columnIndexOrThrow17), query.getString(columnIndexOrThrow18), query.getDouble(columnIndexOrThrow19), query.getDouble(columnIndexOrThrow20), query.getInt(columnIndexOrThrow21), query.getInt(columnIndexOrThrow22), query.getDouble(columnIndexOrThrow23), query.getDouble(columnIndexOrThrow24), query.getInt(columnIndexOrThrow25) != 0, query.getInt(columnIndexOrThrow26) != 0, query.getDouble(columnIndexOrThrow27), query.getInt(columnIndexOrThrow28), query.getInt(columnIndexOrThrow29), query.getString(columnIndexOrThrow30), query.getString(columnIndexOrThrow31), query.getString(columnIndexOrThrow32), query.getString(columnIndexOrThrow33), query.getString(columnIndexOrThrow34), query.getInt(columnIndexOrThrow35), query.getString(columnIndexOrThrow36), query.getInt(columnIndexOrThrow37), query.getString(columnIndexOrThrow38), query.getString(columnIndexOrThrow39), query.getString(columnIndexOrThrow40), query.getString(columnIndexOrThrow41), query.getString(columnIndexOrThrow42), query.getString(columnIndexOrThrow43), query.getInt(columnIndexOrThrow44), query.getString(columnIndexOrThrow45), query.getString(columnIndexOrThrow46), query.getInt(columnIndexOrThrow47) != 0, query.getDouble(columnIndexOrThrow48), query.getString(columnIndexOrThrow49), query.getInt(columnIndexOrThrow50), query.getInt(columnIndexOrThrow51), query.getString(columnIndexOrThrow52), query.getInt(columnIndexOrThrow53), query.getString(columnIndexOrThrow54), query.getString(columnIndexOrThrow55), query.getString(columnIndexOrThrow56), query.getString(columnIndexOrThrow57), query.isNull(columnIndexOrThrow58) ? null : Integer.valueOf(query.getInt(columnIndexOrThrow58)), query.isNull(columnIndexOrThrow59) ? null : Double.valueOf(query.getDouble(columnIndexOrThrow59)), query.getString(columnIndexOrThrow60), query.getString(columnIndexOrThrow61), query.isNull(columnIndexOrThrow62) ? null : Integer.valueOf(query.getInt(columnIndexOrThrow62)), query.isNull(columnIndexOrThrow63) ? null : Double.valueOf(query.getDouble(columnIndexOrThrow63)), query.getLong(columnIndexOrThrow64), query.getLong(columnIndexOrThrow65), query.isNull(columnIndexOrThrow66) ? null : Double.valueOf(query.getDouble(columnIndexOrThrow66))) : null;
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
                    int columnIndexOrThrow67 = CursorUtil.getColumnIndexOrThrow(query, "id");
                    int columnIndexOrThrow68 = CursorUtil.getColumnIndexOrThrow(query, "orderFingerprint");
                    int columnIndexOrThrow69 = CursorUtil.getColumnIndexOrThrow(query, "routeKey");
                    int columnIndexOrThrow70 = CursorUtil.getColumnIndexOrThrow(query, "status");
                    int columnIndexOrThrow71 = CursorUtil.getColumnIndexOrThrow(query, "createdAt");
                    int columnIndexOrThrow72 = CursorUtil.getColumnIndexOrThrow(query, "updatedAt");
                    int columnIndexOrThrow73 = CursorUtil.getColumnIndexOrThrow(query, "predictedAt");
                    int columnIndexOrThrow74 = CursorUtil.getColumnIndexOrThrow(query, "actualAt");
                    int columnIndexOrThrow75 = CursorUtil.getColumnIndexOrThrow(query, "pointA");
                    int columnIndexOrThrow76 = CursorUtil.getColumnIndexOrThrow(query, "pointB");
                    int columnIndexOrThrow77 = CursorUtil.getColumnIndexOrThrow(query, "waypoint");
                    int columnIndexOrThrow78 = CursorUtil.getColumnIndexOrThrow(query, "tariffClass");
                    int columnIndexOrThrow79 = CursorUtil.getColumnIndexOrThrow(query, "city");
                    int columnIndexOrThrow80 = CursorUtil.getColumnIndexOrThrow(query, "routeSource");
                    int columnIndexOrThrow81 = CursorUtil.getColumnIndexOrThrow(query, "predictedPrice");
                    int columnIndexOrThrow82 = CursorUtil.getColumnIndexOrThrow(query, "formulaPrice");
                    int columnIndexOrThrow83 = CursorUtil.getColumnIndexOrThrow(query, "priceSource");
                    int columnIndexOrThrow84 = CursorUtil.getColumnIndexOrThrow(query, "pricingTraceJson");
                    int columnIndexOrThrow85 = CursorUtil.getColumnIndexOrThrow(query, "predictedDistanceKm");
                    int columnIndexOrThrow86 = CursorUtil.getColumnIndexOrThrow(query, "predictedDurationMin");
                    int columnIndexOrThrow87 = CursorUtil.getColumnIndexOrThrow(query, "screenYandexPrice");
                    int columnIndexOrThrow88 = CursorUtil.getColumnIndexOrThrow(query, "screenBonus");
                    int columnIndexOrThrow89 = CursorUtil.getColumnIndexOrThrow(query, "surgeMultiplier");
                    int columnIndexOrThrow90 = CursorUtil.getColumnIndexOrThrow(query, "kCurveMultiplier");
                    int columnIndexOrThrow91 = CursorUtil.getColumnIndexOrThrow(query, "isIntercity");
                    int columnIndexOrThrow92 = CursorUtil.getColumnIndexOrThrow(query, "billingIntercity");
                    int columnIndexOrThrow93 = CursorUtil.getColumnIndexOrThrow(query, "pickupDistanceKm");
                    int columnIndexOrThrow94 = CursorUtil.getColumnIndexOrThrow(query, "pickupDurationMin");
                    int columnIndexOrThrow95 = CursorUtil.getColumnIndexOrThrow(query, "paidPickupAmount");
                    int columnIndexOrThrow96 = CursorUtil.getColumnIndexOrThrow(query, "paidPickupRawText");
                    int columnIndexOrThrow97 = CursorUtil.getColumnIndexOrThrow(query, "extrasJson");
                    int columnIndexOrThrow98 = CursorUtil.getColumnIndexOrThrow(query, "predictionRawTextsJson");
                    int columnIndexOrThrow99 = CursorUtil.getColumnIndexOrThrow(query, "screenPickupText");
                    int columnIndexOrThrow100 = CursorUtil.getColumnIndexOrThrow(query, "routeMethods");
                    int columnIndexOrThrow101 = CursorUtil.getColumnIndexOrThrow(query, "routeVariantCount");
                    int columnIndexOrThrow102 = CursorUtil.getColumnIndexOrThrow(query, "routeVariantPlanJson");
                    int columnIndexOrThrow103 = CursorUtil.getColumnIndexOrThrow(query, "routeSelectedVariantIndex");
                    int columnIndexOrThrow104 = CursorUtil.getColumnIndexOrThrow(query, "routeSelectedVariantJson");
                    int columnIndexOrThrow105 = CursorUtil.getColumnIndexOrThrow(query, "routeOriginPriority");
                    int columnIndexOrThrow106 = CursorUtil.getColumnIndexOrThrow(query, "routeCityContext");
                    int columnIndexOrThrow107 = CursorUtil.getColumnIndexOrThrow(query, "routeError");
                    int columnIndexOrThrow108 = CursorUtil.getColumnIndexOrThrow(query, "routeRejectReason");
                    int columnIndexOrThrow109 = CursorUtil.getColumnIndexOrThrow(query, "routeDiagState");
                    int columnIndexOrThrow110 = CursorUtil.getColumnIndexOrThrow(query, "routeConfidenceScore");
                    int columnIndexOrThrow111 = CursorUtil.getColumnIndexOrThrow(query, "routeConfidenceLevel");
                    int columnIndexOrThrow112 = CursorUtil.getColumnIndexOrThrow(query, "routeConfidenceReason");
                    int columnIndexOrThrow113 = CursorUtil.getColumnIndexOrThrow(query, "anchorAUsed");
                    int columnIndexOrThrow114 = CursorUtil.getColumnIndexOrThrow(query, "anchorADistanceKm");
                    int columnIndexOrThrow115 = CursorUtil.getColumnIndexOrThrow(query, "anchorARejectedReason");
                    int columnIndexOrThrow116 = CursorUtil.getColumnIndexOrThrow(query, "driverGpsAgeSec");
                    int columnIndexOrThrow117 = CursorUtil.getColumnIndexOrThrow(query, "driverGpsAccuracyM");
                    int columnIndexOrThrow118 = CursorUtil.getColumnIndexOrThrow(query, "appVersionName");
                    int columnIndexOrThrow119 = CursorUtil.getColumnIndexOrThrow(query, "appVersionCode");
                    int columnIndexOrThrow120 = CursorUtil.getColumnIndexOrThrow(query, "factCaptureStatus");
                    int columnIndexOrThrow121 = CursorUtil.getColumnIndexOrThrow(query, "factSkipReason");
                    int columnIndexOrThrow122 = CursorUtil.getColumnIndexOrThrow(query, "factPointB");
                    int columnIndexOrThrow123 = CursorUtil.getColumnIndexOrThrow(query, "factPriceSource");
                    int columnIndexOrThrow124 = CursorUtil.getColumnIndexOrThrow(query, "actualPrice");
                    int columnIndexOrThrow125 = CursorUtil.getColumnIndexOrThrow(query, "actualDurationMin");
                    int columnIndexOrThrow126 = CursorUtil.getColumnIndexOrThrow(query, "paymentMethod");
                    int columnIndexOrThrow127 = CursorUtil.getColumnIndexOrThrow(query, "factRawTextsJson");
                    int columnIndexOrThrow128 = CursorUtil.getColumnIndexOrThrow(query, "accuracyDeltaRub");
                    int columnIndexOrThrow129 = CursorUtil.getColumnIndexOrThrow(query, "accuracyDeltaPercent");
                    int columnIndexOrThrow130 = CursorUtil.getColumnIndexOrThrow(query, "predictionSyncedAt");
                    int columnIndexOrThrow131 = CursorUtil.getColumnIndexOrThrow(query, "factSyncedAt");
                    int columnIndexOrThrow132 = CursorUtil.getColumnIndexOrThrow(query, "passengerRating");
                    // A new list is built on every run. A list returned by an earlier run is never
                    // changed by a later one.
                    ArrayList arrayList = new ArrayList(query.getCount());
                    while (query.moveToNext()) {
                        // The same 66-argument mapping as loadTrips, reading through this branch's
                        // own column indexes. A column added there must be added here too, at the
                        // same position.
                        arrayList.add(new OrderHistoryRecord(query.getLong(columnIndexOrThrow67), query.getString(columnIndexOrThrow68), query.getString(columnIndexOrThrow69), query.getString(columnIndexOrThrow70), query.getLong(columnIndexOrThrow71), query.getLong(columnIndexOrThrow72), query.getLong(columnIndexOrThrow73), query.getLong(columnIndexOrThrow74), query.getString(columnIndexOrThrow75), query.getString(columnIndexOrThrow76), query.getString(columnIndexOrThrow77), query.getString(columnIndexOrThrow78), query.getString(columnIndexOrThrow79), query.getString(columnIndexOrThrow80), query.getInt(columnIndexOrThrow81), query.getDouble(columnIndexOrThrow82), query.getString(columnIndexOrThrow83), query.getString(columnIndexOrThrow84), query.getDouble(columnIndexOrThrow85), query.getDouble(columnIndexOrThrow86), query.getInt(columnIndexOrThrow87), query.getInt(columnIndexOrThrow88), query.getDouble(columnIndexOrThrow89), query.getDouble(columnIndexOrThrow90), query.getInt(columnIndexOrThrow91) != 0, query.getInt(columnIndexOrThrow92) != 0, query.getDouble(columnIndexOrThrow93), query.getInt(columnIndexOrThrow94), query.getInt(columnIndexOrThrow95), query.getString(columnIndexOrThrow96), query.getString(columnIndexOrThrow97), query.getString(columnIndexOrThrow98), query.getString(columnIndexOrThrow99), query.getString(columnIndexOrThrow100), query.getInt(columnIndexOrThrow101), query.getString(columnIndexOrThrow102), query.getInt(columnIndexOrThrow103), query.getString(columnIndexOrThrow104), query.getString(columnIndexOrThrow105), query.getString(columnIndexOrThrow106), query.getString(columnIndexOrThrow107), query.getString(columnIndexOrThrow108), query.getString(columnIndexOrThrow109), query.getInt(columnIndexOrThrow110), query.getString(columnIndexOrThrow111), query.getString(columnIndexOrThrow112), query.getInt(columnIndexOrThrow113) != 0, query.getDouble(columnIndexOrThrow114), query.getString(columnIndexOrThrow115), query.getInt(columnIndexOrThrow116), query.getInt(columnIndexOrThrow117), query.getString(columnIndexOrThrow118), query.getInt(columnIndexOrThrow119), query.getString(columnIndexOrThrow120), query.getString(columnIndexOrThrow121), query.getString(columnIndexOrThrow122), query.getString(columnIndexOrThrow123), query.isNull(columnIndexOrThrow124) ? null : Integer.valueOf(query.getInt(columnIndexOrThrow124)), query.isNull(columnIndexOrThrow125) ? null : Double.valueOf(query.getDouble(columnIndexOrThrow125)), query.getString(columnIndexOrThrow126), query.getString(columnIndexOrThrow127), query.isNull(columnIndexOrThrow128) ? null : Integer.valueOf(query.getInt(columnIndexOrThrow128)), query.isNull(columnIndexOrThrow129) ? null : Double.valueOf(query.getDouble(columnIndexOrThrow129)), query.getLong(columnIndexOrThrow130), query.getLong(columnIndexOrThrow131), query.isNull(columnIndexOrThrow132) ? null : Double.valueOf(query.getDouble(columnIndexOrThrow132))));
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
