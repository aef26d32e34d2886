package com.fendedex.backup.library

/** Default content type for list items: always null. */
internal object ItemNullContentType : (Any?) -> Any? { override fun invoke(item: Any?): Nothing? = null }
