package com.fendedex.backup.ui

/** The signed-in shell's tabs, saved by ordinal; [title] is what the top bar shows. */
enum class Tab(val title: String) {
    LIBRARY("Library"),
    SEARCH("Search"),
}
