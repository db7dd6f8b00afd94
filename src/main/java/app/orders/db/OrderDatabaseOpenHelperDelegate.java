/*
 * Supplies Room with the schema for the cached_tariffs and order_history tables at schema version
 * 15. createAllTables builds both tables with their indexes and writes the identity-hash row, and
 * dropAllTables removes the two tables for a destructive rebuild. onValidateSchema rebuilds the
 * expected layout in code and compares it with what TableInfo.read finds on disk. The lifecycle
 * hooks forward to the RoomDatabase.Callback lists fetched from the owning OrderDatabase_Impl, and
 * onOpen hands the connection to that object before its tracker and callbacks run. The SQL column
 * definitions and the TableInfo entries describe the same schema, so a change to one needs the
 * same change in the other.
 */
package app.orders.db;

import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import ru.s8.price.database.OrderDatabase_Impl;

public final class OrderDatabaseOpenHelperDelegate extends RoomOpenHelper.Delegate {
   /**
    * Owning database object; every hook reads its callback lists through static accessors on it,
    * and onOpen installs the live connection into it.
    */
   public final OrderDatabase_Impl database;

   public OrderDatabaseOpenHelperDelegate(OrderDatabase_Impl database) {
      // Passes 15 as the schema version to Room's delegate; Room compares it with the version
      // stored in the file and runs its migration handling when they differ.
      super(15);
      this.database = database;
   }

   @Override
   public final void createAllTables(SupportSQLiteDatabase db) {
      // Composite primary key: a row is identified by city plus tariffClass, so a second tariff
      // for the same pair conflicts with the first instead of adding a row; this key order is why
      // onValidateSchema gives city position 1 and tariffClass position 2.
      db.execSQL("CREATE TABLE IF NOT EXISTS `cached_tariffs` (`city` TEXT NOT NULL, `tariffClass` TEXT NOT NULL, `displayName` TEXT NOT NULL, `oncePrice` REAL NOT NULL, `perKm` REAL NOT NULL, `perMin` REAL NOT NULL, `freeWaitingMin` INTEGER NOT NULL, `paidWaitingPerMin` REAL NOT NULL, `includedMinutes` REAL NOT NULL, `includedKm` REAL NOT NULL, `minPrice` REAL NOT NULL, `petPrice` REAL NOT NULL, `animalPrice` REAL NOT NULL, `skisPrice` REAL NOT NULL, `snowboardPrice` REAL NOT NULL, `bicyclePrice` REAL NOT NULL, `childSeatPrice` REAL NOT NULL, `boosterPrice` REAL NOT NULL, `cradlePrice` REAL NOT NULL, `strollerPrice` REAL NOT NULL, `luggagePrice` REAL NOT NULL, `extraPassengerPrice` REAL NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`city`, `tariffClass`))");
      // Only actualPrice, actualDurationMin, accuracyDeltaRub, accuracyDeltaPercent and
      // passengerRating lack NOT NULL, matching the false notNull flags in onValidateSchema; the
      // DEFAULT clauses on formulaPrice, priceSource and pricingTraceJson are repeated as literal
      // default texts in the validation map.
      db.execSQL("CREATE TABLE IF NOT EXISTS `order_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `orderFingerprint` TEXT NOT NULL, `routeKey` TEXT NOT NULL, `status` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `predictedAt` INTEGER NOT NULL, `actualAt` INTEGER NOT NULL, `pointA` TEXT NOT NULL, `pointB` TEXT NOT NULL, `waypoint` TEXT NOT NULL, `tariffClass` TEXT NOT NULL, `city` TEXT NOT NULL, `routeSource` TEXT NOT NULL, `predictedPrice` INTEGER NOT NULL, `formulaPrice` REAL NOT NULL DEFAULT 0, `priceSource` TEXT NOT NULL DEFAULT '', `pricingTraceJson` TEXT NOT NULL DEFAULT '{}', `predictedDistanceKm` REAL NOT NULL, `predictedDurationMin` REAL NOT NULL, `screenYandexPrice` INTEGER NOT NULL, `screenBonus` INTEGER NOT NULL, `surgeMultiplier` REAL NOT NULL, `kCurveMultiplier` REAL NOT NULL, `isIntercity` INTEGER NOT NULL, `billingIntercity` INTEGER NOT NULL, `pickupDistanceKm` REAL NOT NULL, `pickupDurationMin` INTEGER NOT NULL, `paidPickupAmount` INTEGER NOT NULL, `paidPickupRawText` TEXT NOT NULL, `extrasJson` TEXT NOT NULL, `predictionRawTextsJson` TEXT NOT NULL, `screenPickupText` TEXT NOT NULL, `routeMethods` TEXT NOT NULL, `routeVariantCount` INTEGER NOT NULL, `routeVariantPlanJson` TEXT NOT NULL, `routeSelectedVariantIndex` INTEGER NOT NULL, `routeSelectedVariantJson` TEXT NOT NULL, `routeOriginPriority` TEXT NOT NULL, `routeCityContext` TEXT NOT NULL, `routeError` TEXT NOT NULL, `routeRejectReason` TEXT NOT NULL, `routeDiagState` TEXT NOT NULL, `routeConfidenceScore` INTEGER NOT NULL, `routeConfidenceLevel` TEXT NOT NULL, `routeConfidenceReason` TEXT NOT NULL, `anchorAUsed` INTEGER NOT NULL, `anchorADistanceKm` REAL NOT NULL, `anchorARejectedReason` TEXT NOT NULL, `driverGpsAgeSec` INTEGER NOT NULL, `driverGpsAccuracyM` INTEGER NOT NULL, `appVersionName` TEXT NOT NULL, `appVersionCode` INTEGER NOT NULL, `factCaptureStatus` TEXT NOT NULL, `factSkipReason` TEXT NOT NULL, `factPointB` TEXT NOT NULL, `factPriceSource` TEXT NOT NULL, `actualPrice` INTEGER, `actualDurationMin` REAL, `paymentMethod` TEXT NOT NULL, `factRawTextsJson` TEXT NOT NULL, `accuracyDeltaRub` INTEGER, `accuracyDeltaPercent` REAL, `predictionSyncedAt` INTEGER NOT NULL, `factSyncedAt` INTEGER NOT NULL, `passengerRating` REAL)");
      // Unique index: a second row with an existing orderFingerprint violates the constraint, so
      // the fingerprint acts as a natural key next to the autoincrement id.
      db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_order_history_orderFingerprint` ON `order_history` (`orderFingerprint`)");
      // This index and the ones that follow must appear with the same names, columns and ascending
      // order in onValidateSchema's index set, or validation reports a mismatch.
      db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_history_status` ON `order_history` (`status`)");
      db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_history_createdAt` ON `order_history` (`createdAt`)");
      db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_history_predictionSyncedAt` ON `order_history` (`predictionSyncedAt`)");
      db.execSQL("CREATE INDEX IF NOT EXISTS `index_order_history_factSyncedAt` ON `order_history` (`factSyncedAt`)");
      // Room's bookkeeping table; it is created here but dropAllTables leaves it in place.
      db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
      // Stores the schema identity hash in the row with id 42; Room compares this stored value
      // with the one it expects on later opens, and INSERT OR REPLACE keeps a single such row
      // after a rebuild.
      db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1ef92caa833446d9be6d5d267c8a5d16')");
   }

   @Override
   public final void dropAllTables(SupportSQLiteDatabase db) {
      // Drops only the two entity tables; room_master_table survives and its row is overwritten
      // when createAllTables runs again.
      db.execSQL("DROP TABLE IF EXISTS `cached_tariffs`");
      db.execSQL("DROP TABLE IF EXISTS `order_history`");
      // Callbacks come from the owning database; a null list means none are registered and the
      // loop is skipped.
      List callbacks = OrderDatabase_Impl.getCallbacksForDrop(this.database);
      if (callbacks != null) {
         Iterator iterator = callbacks.iterator();

         while(iterator.hasNext()) {
            RoomDatabase.Callback callback = (RoomDatabase.Callback)iterator.next();
            // Each callback is told about the destructive rebuild only after both tables are gone,
            // in list order, on the same connection.
            callback.onDestructiveMigration(db);
         }
      }

   }

   @Override
   public final void onCreate(SupportSQLiteDatabase db) {
      // Room calls this after createAllTables has built a new file; the create callbacks receive
      // the connection in list order.
      List callbacks = OrderDatabase_Impl.getCallbacksForCreate(this.database);
      if (callbacks != null) {
         Iterator iterator = callbacks.iterator();

         while(iterator.hasNext()) {
            RoomDatabase.Callback callback = (RoomDatabase.Callback)iterator.next();
            callback.onCreate(db);
         }
      }

   }

   @Override
   public final void onOpen(SupportSQLiteDatabase db) {
      // The connection is stored on the owning database first, because the invalidation tracker
      // setup and the open callbacks that follow may query through it.
      OrderDatabase_Impl.setDatabase(this.database, db);
      // Sets up Room's change tracking on this connection so observers of the tables hear about
      // writes.
      this.database.internalInitInvalidationTracker(db);
      List callbacks = OrderDatabase_Impl.getCallbacksForOpen(this.database);
      if (callbacks != null) {
         Iterator iterator = callbacks.iterator();

         while(iterator.hasNext()) {
            RoomDatabase.Callback callback = (RoomDatabase.Callback)iterator.next();
            // Open callbacks run last, once the connection and tracker are in place.
            callback.onOpen(db);
         }
      }

   }

   /**
    * No post-migration work is done for these tables.
    */
   @Override
   public final void onPostMigrate(SupportSQLiteDatabase db) {
   }

   @Override
   public final void onPreMigrate(SupportSQLiteDatabase db) {
      // Drops Room-managed FTS content-sync triggers before any migration step alters tables.
      DBUtil.dropFtsSyncTriggers(db);
   }

   /**
    * Checks the stored layout one table at a time and returns on the first mismatch, so a mismatch
    * in cached_tariffs hides any differences in order_history; the failure message carries both
    * the expected and the found TableInfo.
    */
   @Override
   public final RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
      // Capacity 23 equals the number of cached_tariffs columns. Column arguments are name, type,
      // notNull, primary-key position (0 for none) and default value; the last argument marks the
      // column as coming from the entity definition.
      HashMap tariffColumns = new HashMap(23);
      // Positions 1 and 2 reproduce PRIMARY KEY(city, tariffClass); swapping them would no longer
      // match the table built in createAllTables.
      tariffColumns.put("city", new TableInfo.Column("city", "TEXT", true, 1, null, 1));
      tariffColumns.put("tariffClass", new TableInfo.Column("tariffClass", "TEXT", true, 2, null, 1));
      tariffColumns.put("displayName", new TableInfo.Column("displayName", "TEXT", true, 0, null, 1));
      tariffColumns.put("oncePrice", new TableInfo.Column("oncePrice", "REAL", true, 0, null, 1));
      tariffColumns.put("perKm", new TableInfo.Column("perKm", "REAL", true, 0, null, 1));
      tariffColumns.put("perMin", new TableInfo.Column("perMin", "REAL", true, 0, null, 1));
      tariffColumns.put("freeWaitingMin", new TableInfo.Column("freeWaitingMin", "INTEGER", true, 0, null, 1));
      tariffColumns.put("paidWaitingPerMin", new TableInfo.Column("paidWaitingPerMin", "REAL", true, 0, null, 1));
      tariffColumns.put("includedMinutes", new TableInfo.Column("includedMinutes", "REAL", true, 0, null, 1));
      tariffColumns.put("includedKm", new TableInfo.Column("includedKm", "REAL", true, 0, null, 1));
      tariffColumns.put("minPrice", new TableInfo.Column("minPrice", "REAL", true, 0, null, 1));
      tariffColumns.put("petPrice", new TableInfo.Column("petPrice", "REAL", true, 0, null, 1));
      tariffColumns.put("animalPrice", new TableInfo.Column("animalPrice", "REAL", true, 0, null, 1));
      tariffColumns.put("skisPrice", new TableInfo.Column("skisPrice", "REAL", true, 0, null, 1));
      tariffColumns.put("snowboardPrice", new TableInfo.Column("snowboardPrice", "REAL", true, 0, null, 1));
      tariffColumns.put("bicyclePrice", new TableInfo.Column("bicyclePrice", "REAL", true, 0, null, 1));
      tariffColumns.put("childSeatPrice", new TableInfo.Column("childSeatPrice", "REAL", true, 0, null, 1));
      tariffColumns.put("boosterPrice", new TableInfo.Column("boosterPrice", "REAL", true, 0, null, 1));
      tariffColumns.put("cradlePrice", new TableInfo.Column("cradlePrice", "REAL", true, 0, null, 1));
      tariffColumns.put("strollerPrice", new TableInfo.Column("strollerPrice", "REAL", true, 0, null, 1));
      tariffColumns.put("luggagePrice", new TableInfo.Column("luggagePrice", "REAL", true, 0, null, 1));
      tariffColumns.put("extraPassengerPrice", new TableInfo.Column("extraPassengerPrice", "REAL", true, 0, null, 1));
      tariffColumns.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, 1));
      // This table declares no foreign keys or indexes, so both expected sets stay empty and must
      // compare equal to what is read from disk.
      HashSet tariffForeignKeys = new HashSet(0);
      HashSet tariffIndices = new HashSet(0);
      TableInfo expectedTariffs = new TableInfo("cached_tariffs", tariffColumns, tariffForeignKeys, tariffIndices);
      // Reads the existing table's columns, foreign keys and indexes from the open database.
      TableInfo foundTariffs = TableInfo.read(db, "cached_tariffs");
      if (!expectedTariffs.equals(foundTariffs)) {
         // A false result makes Room reject the opened database with this text; the prefix names
         // the table and the entity class mapped to it.
         return new RoomOpenHelper.ValidationResult(false, "cached_tariffs(ru.s8.price.model.CachedTariff).\n Expected:\n" + expectedTariffs + "\n Found:\n" + foundTariffs);
      } else {
         // Capacity 66 matches the number of entries below and the columns in the order_history
         // CREATE statement.
         HashMap historyColumns = new HashMap(66);
         // id is the only primary-key column, hence position 1.
         historyColumns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
         historyColumns.put("orderFingerprint", new TableInfo.Column("orderFingerprint", "TEXT", true, 0, null, 1));
         historyColumns.put("routeKey", new TableInfo.Column("routeKey", "TEXT", true, 0, null, 1));
         historyColumns.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, 1));
         historyColumns.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1));
         historyColumns.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, 1));
         historyColumns.put("predictedAt", new TableInfo.Column("predictedAt", "INTEGER", true, 0, null, 1));
         historyColumns.put("actualAt", new TableInfo.Column("actualAt", "INTEGER", true, 0, null, 1));
         historyColumns.put("pointA", new TableInfo.Column("pointA", "TEXT", true, 0, null, 1));
         historyColumns.put("pointB", new TableInfo.Column("pointB", "TEXT", true, 0, null, 1));
         historyColumns.put("waypoint", new TableInfo.Column("waypoint", "TEXT", true, 0, null, 1));
         historyColumns.put("tariffClass", new TableInfo.Column("tariffClass", "TEXT", true, 0, null, 1));
         historyColumns.put("city", new TableInfo.Column("city", "TEXT", true, 0, null, 1));
         historyColumns.put("routeSource", new TableInfo.Column("routeSource", "TEXT", true, 0, null, 1));
         historyColumns.put("predictedPrice", new TableInfo.Column("predictedPrice", "INTEGER", true, 0, null, 1));
         // Defaults are given as SQL literal text, so 0, '' and '{}' keep exactly the quoting used
         // in the CREATE statement.
         historyColumns.put("formulaPrice", new TableInfo.Column("formulaPrice", "REAL", true, 0, "0", 1));
         historyColumns.put("priceSource", new TableInfo.Column("priceSource", "TEXT", true, 0, "''", 1));
         historyColumns.put("pricingTraceJson", new TableInfo.Column("pricingTraceJson", "TEXT", true, 0, "'{}'", 1));
         historyColumns.put("predictedDistanceKm", new TableInfo.Column("predictedDistanceKm", "REAL", true, 0, null, 1));
         historyColumns.put("predictedDurationMin", new TableInfo.Column("predictedDurationMin", "REAL", true, 0, null, 1));
         historyColumns.put("screenYandexPrice", new TableInfo.Column("screenYandexPrice", "INTEGER", true, 0, null, 1));
         historyColumns.put("screenBonus", new TableInfo.Column("screenBonus", "INTEGER", true, 0, null, 1));
         historyColumns.put("surgeMultiplier", new TableInfo.Column("surgeMultiplier", "REAL", true, 0, null, 1));
         historyColumns.put("kCurveMultiplier", new TableInfo.Column("kCurveMultiplier", "REAL", true, 0, null, 1));
         historyColumns.put("isIntercity", new TableInfo.Column("isIntercity", "INTEGER", true, 0, null, 1));
         historyColumns.put("billingIntercity", new TableInfo.Column("billingIntercity", "INTEGER", true, 0, null, 1));
         historyColumns.put("pickupDistanceKm", new TableInfo.Column("pickupDistanceKm", "REAL", true, 0, null, 1));
         historyColumns.put("pickupDurationMin", new TableInfo.Column("pickupDurationMin", "INTEGER", true, 0, null, 1));
         historyColumns.put("paidPickupAmount", new TableInfo.Column("paidPickupAmount", "INTEGER", true, 0, null, 1));
         historyColumns.put("paidPickupRawText", new TableInfo.Column("paidPickupRawText", "TEXT", true, 0, null, 1));
         historyColumns.put("extrasJson", new TableInfo.Column("extrasJson", "TEXT", true, 0, null, 1));
         historyColumns.put("predictionRawTextsJson", new TableInfo.Column("predictionRawTextsJson", "TEXT", true, 0, null, 1));
         historyColumns.put("screenPickupText", new TableInfo.Column("screenPickupText", "TEXT", true, 0, null, 1));
         historyColumns.put("routeMethods", new TableInfo.Column("routeMethods", "TEXT", true, 0, null, 1));
         historyColumns.put("routeVariantCount", new TableInfo.Column("routeVariantCount", "INTEGER", true, 0, null, 1));
         historyColumns.put("routeVariantPlanJson", new TableInfo.Column("routeVariantPlanJson", "TEXT", true, 0, null, 1));
         historyColumns.put("routeSelectedVariantIndex", new TableInfo.Column("routeSelectedVariantIndex", "INTEGER", true, 0, null, 1));
         historyColumns.put("routeSelectedVariantJson", new TableInfo.Column("routeSelectedVariantJson", "TEXT", true, 0, null, 1));
         historyColumns.put("routeOriginPriority", new TableInfo.Column("routeOriginPriority", "TEXT", true, 0, null, 1));
         historyColumns.put("routeCityContext", new TableInfo.Column("routeCityContext", "TEXT", true, 0, null, 1));
         historyColumns.put("routeError", new TableInfo.Column("routeError", "TEXT", true, 0, null, 1));
         historyColumns.put("routeRejectReason", new TableInfo.Column("routeRejectReason", "TEXT", true, 0, null, 1));
         historyColumns.put("routeDiagState", new TableInfo.Column("routeDiagState", "TEXT", true, 0, null, 1));
         historyColumns.put("routeConfidenceScore", new TableInfo.Column("routeConfidenceScore", "INTEGER", true, 0, null, 1));
         historyColumns.put("routeConfidenceLevel", new TableInfo.Column("routeConfidenceLevel", "TEXT", true, 0, null, 1));
         historyColumns.put("routeConfidenceReason", new TableInfo.Column("routeConfidenceReason", "TEXT", true, 0, null, 1));
         historyColumns.put("anchorAUsed", new TableInfo.Column("anchorAUsed", "INTEGER", true, 0, null, 1));
         historyColumns.put("anchorADistanceKm", new TableInfo.Column("anchorADistanceKm", "REAL", true, 0, null, 1));
         historyColumns.put("anchorARejectedReason", new TableInfo.Column("anchorARejectedReason", "TEXT", true, 0, null, 1));
         historyColumns.put("driverGpsAgeSec", new TableInfo.Column("driverGpsAgeSec", "INTEGER", true, 0, null, 1));
         historyColumns.put("driverGpsAccuracyM", new TableInfo.Column("driverGpsAccuracyM", "INTEGER", true, 0, null, 1));
         historyColumns.put("appVersionName", new TableInfo.Column("appVersionName", "TEXT", true, 0, null, 1));
         historyColumns.put("appVersionCode", new TableInfo.Column("appVersionCode", "INTEGER", true, 0, null, 1));
         historyColumns.put("factCaptureStatus", new TableInfo.Column("factCaptureStatus", "TEXT", true, 0, null, 1));
         historyColumns.put("factSkipReason", new TableInfo.Column("factSkipReason", "TEXT", true, 0, null, 1));
         historyColumns.put("factPointB", new TableInfo.Column("factPointB", "TEXT", true, 0, null, 1));
         historyColumns.put("factPriceSource", new TableInfo.Column("factPriceSource", "TEXT", true, 0, null, 1));
         // notNull is false here and for actualDurationMin, accuracyDeltaRub, accuracyDeltaPercent
         // and passengerRating, the columns the CREATE statement leaves nullable.
         historyColumns.put("actualPrice", new TableInfo.Column("actualPrice", "INTEGER", false, 0, null, 1));
         historyColumns.put("actualDurationMin", new TableInfo.Column("actualDurationMin", "REAL", false, 0, null, 1));
         historyColumns.put("paymentMethod", new TableInfo.Column("paymentMethod", "TEXT", true, 0, null, 1));
         historyColumns.put("factRawTextsJson", new TableInfo.Column("factRawTextsJson", "TEXT", true, 0, null, 1));
         historyColumns.put("accuracyDeltaRub", new TableInfo.Column("accuracyDeltaRub", "INTEGER", false, 0, null, 1));
         historyColumns.put("accuracyDeltaPercent", new TableInfo.Column("accuracyDeltaPercent", "REAL", false, 0, null, 1));
         historyColumns.put("predictionSyncedAt", new TableInfo.Column("predictionSyncedAt", "INTEGER", true, 0, null, 1));
         historyColumns.put("factSyncedAt", new TableInfo.Column("factSyncedAt", "INTEGER", true, 0, null, 1));
         historyColumns.put("passengerRating", new TableInfo.Column("passengerRating", "REAL", false, 0, null, 1));
         HashSet historyForeignKeys = new HashSet(0);
         // Five indexes, one per CREATE INDEX in createAllTables; the boolean is uniqueness, and
         // each covers a single column in ascending order.
         HashSet historyIndices = new HashSet(5);
         historyIndices.add(new TableInfo.Index("index_order_history_orderFingerprint", true, Arrays.asList("orderFingerprint"), Arrays.asList("ASC")));
         historyIndices.add(new TableInfo.Index("index_order_history_status", false, Arrays.asList("status"), Arrays.asList("ASC")));
         historyIndices.add(new TableInfo.Index("index_order_history_createdAt", false, Arrays.asList("createdAt"), Arrays.asList("ASC")));
         historyIndices.add(new TableInfo.Index("index_order_history_predictionSyncedAt", false, Arrays.asList("predictionSyncedAt"), Arrays.asList("ASC")));
         historyIndices.add(new TableInfo.Index("index_order_history_factSyncedAt", false, Arrays.asList("factSyncedAt"), Arrays.asList("ASC")));
         TableInfo expectedHistory = new TableInfo("order_history", historyColumns, historyForeignKeys, historyIndices);
         TableInfo foundHistory = TableInfo.read(db, "order_history");
         // Reached only when cached_tariffs matched; returns a valid result with no message if
         // order_history also matches.
         return !expectedHistory.equals(foundHistory) ? new RoomOpenHelper.ValidationResult(false, "order_history(ru.s8.price.model.OrderHistoryRecord).\n Expected:\n" + expectedHistory + "\n Found:\n" + foundHistory) : new RoomOpenHelper.ValidationResult(true, null);
      }
   }
}
