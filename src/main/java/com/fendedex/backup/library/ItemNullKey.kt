package com.fendedex.backup.library

/** Default content type for list items: always null. */
internal object ItemNullKey : (Any?) -> Any? { override fun invoke(noItems: Any?): Nothing? = null }
