package com.cytetec.pro.util

/**
 * Lists travel as one comma-separated string, as the back end sends them.
 */
object CollectionHelper {
    /**
     * An empty list gives null, so a caller can tell "nothing" from an empty text.
     */
    fun convertListToString(list: List<String>, withSpace: Boolean): String? =
        if (list.isEmpty()) null else list.joinToString(if (withSpace) ", " else ",")

    fun convertStringToList(s: String?): List<String> =
        s?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
}
