/*
 * A Room database holding the wiki_pages cache table, created lazily once per process as a
 * singleton that hands out the page DAO.
 */
package net.priredex.www.priredex.features.wiki.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(entities = [WikiPageEntity::class], version = 2, exportSchema = false)
@TypeConverters(Converters::class)
abstract class WikiDatabase : RoomDatabase() {
    abstract fun wikiPageDao(): WikiPageDao

    companion object {
        @Volatile
        private var INSTANCE: WikiDatabase? = null

        fun getInstance(context: Context): WikiDatabase {
            return INSTANCE ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both saw null from
                // each building a database. When the schema version changes without a migration,
                // the cache is dropped and rebuilt.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    WikiDatabase::class.java,
                    "wiki_page_cache.db"
                ).fallbackToDestructiveMigration().build().also { INSTANCE = it }
            }
        }
    }
}
