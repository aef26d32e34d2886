package com.fendedex.backup.search

/**
 * A square region: top-left corner (x, y) and side length.
 */
data class Square(val x: Int, val y: Int, val side: Int)
