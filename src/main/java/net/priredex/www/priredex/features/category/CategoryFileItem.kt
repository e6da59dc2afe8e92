/*
 * Holds one file entry of a category: its image name and the image's source URL.
 */
package net.priredex.www.priredex.features.category

class CategoryFileItem(
    val imageName: String,          // img naming
    val imageUrl: String            // src
)
