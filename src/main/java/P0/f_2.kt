package P0

import androidx.room.RoomDatabase

/**
 * WorkManager's preference DAO as DaoTask's default branch sees it: the Room database its
 * observed long value is read from.
 */
class f_2(@JvmField val a: RoomDatabase)
