package com.fendedex.backup.ui

/** Which sequence a [ViewerTarget] pages through; saved by ordinal, so the order is fixed. */
enum class ViewerSource {
    LIBRARY,
    SEARCH_RESULTS,
    PERSON,
}
