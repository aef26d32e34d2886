package com.fendedex.backup.viewer

/** Whether a pager has been seated at a window. */
internal class Seating { var active = false }
