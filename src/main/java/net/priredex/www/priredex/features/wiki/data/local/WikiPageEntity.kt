package net.priredex.www.priredex.features.wiki.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Title is the requested title and the primary key, so inserting the same title replaces the row;
 * pageTitle is the page's own title, which differs from it after a redirect.
 */
@Entity(tableName = "wiki_pages")
data class WikiPageEntity(
    @PrimaryKey val title: String,
    val pageTitle: String,
    val displayTitle: String,
    val processedHtml: String,
    val sectionsJson: String,
    val categoriesJson: String,
    val userCanEdit: Boolean,
    val redirectSection: String,
    val etag: String?,
    val lastUpdated: Long
)
