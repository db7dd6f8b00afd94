package app.work

import androidx.room.RoomDatabase

/**
 * WorkManager's preference DAO as DaoTask's default branch sees it: the Room database its
 * observed long value is read from.
 */
class PreferenceDaoImpl(@JvmField val database: RoomDatabase)
