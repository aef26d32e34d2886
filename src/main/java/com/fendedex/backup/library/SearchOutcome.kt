package com.fendedex.backup.library

/** Outcome of a search request. */
sealed interface SearchOutcome {
    /** The matching media hashes. */
    data class Results(val hashes: List<String>) : SearchOutcome
    /** The server has no search data. */
    data object NoSearchData : SearchOutcome
}
