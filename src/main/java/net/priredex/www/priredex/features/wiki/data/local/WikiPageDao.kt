/*
 * Room DAO for cached pages, with lookup by requested title and replace-on-insert; the count,
 * oldest-title and delete queries together let a caller evict the least recently updated row.
 */
package net.priredex.www.priredex.features.wiki.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface WikiPageDao {
    /**
     * Returns null when no row has this title.
     */
    @Query("SELECT * FROM wiki_pages WHERE title = :title")
    suspend fun getPage(title: String): WikiPageEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPage(page: WikiPageEntity)

    @Query("SELECT COUNT(*) FROM wiki_pages")
    suspend fun getCount(): Int

    /**
     * Gives the title with the smallest lastUpdated, or null when the table is empty.
     */
    @Query("SELECT title FROM wiki_pages ORDER BY lastUpdated ASC LIMIT 1")
    suspend fun getOldestTitle(): String?

    @Query("DELETE FROM wiki_pages WHERE title = :title")
    suspend fun deleteByTitle(title: String)
}
