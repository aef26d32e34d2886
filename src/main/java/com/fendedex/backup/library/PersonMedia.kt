package com.fendedex.backup.library

/** Hashes of a person's media, and whether the list was capped. */
data class PersonMedia(val hashes: List<String>, val capped: Boolean)
