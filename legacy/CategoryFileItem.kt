/*
 * Holds a file's display name and the image URL that Glide loads for it.
 */
package net.priredex.www.priredex

class CategoryFileItem(val imageName: String, val imageUrl: String)
