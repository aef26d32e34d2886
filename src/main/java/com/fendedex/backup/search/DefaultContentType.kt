/*
 * Content-type function that returns null for every item, so no item gets a distinct type.
 */
package com.fendedex.backup.search

/**
 * Default content type for lazy list items: none.
 */
object DefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
