/*
 * Holds a source, an optional path and a hash as one value with data-class equality.
 */
package app.boost

data class GalleryEntry(
    val source: String,
    val path: String?,
    val hash: String,
)
