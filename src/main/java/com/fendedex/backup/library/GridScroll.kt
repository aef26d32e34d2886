/*
 * Tracks which grid row sits at the top of the screen and derives from it the offset, fraction,
 * section and pinned flag that a Compose UI can observe. Every top-row update goes through setTop,
 * called either by willJump for a tapped jump or by topRowChanged for scroll reports. willJump
 * records a pending jump, and topRowChanged then drops reports from other sections until the
 * target section appears or JUMP_GRACE_MS passes. So willJump must come before the scroll reports
 * that the jump causes. topRowId and topOffset are plain fields, not Compose state.
 */
package com.fendedex.backup.library

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Library-grid scroll model for one screen: the visible-top row, scroll fraction, the
 * pinned section label, and scroll activity. A tapped-section jump locks top-row reports
 * (see [topRowChanged]) until the target section is reached or the grace period expires.
 */
class GridScroll(
    /** Injectable clock for the lock-grace window. */
    private val nowMs: () -> Long = System::currentTimeMillis,
) {
    /** Row reported at the top of the grid; null before the first report. */
    var topRowId: String? = null
        private set

    /** Absolute offset of [topRowId]; during the jump lock it keeps the pre-jump row's
     *  offset ([topRowChanged] bails before updating it). */
    var topOffset: Int? = null
        private set

    /** Scroll-position fraction from [TimelineIndex.fraction] for [topOffset]. */
    var fraction by mutableStateOf(0.0)
        private set

    /** Section containing [topOffset]; null until the first report. */
    var topSectionId by mutableStateOf<String?>(null)
        private set

    /** True when [topRowId] contains '#'. */
    var showsPinned by mutableStateOf(false)
        private set

    /** Counter bumped on every top-row change while not locked; scroll-activity observer. */
    var activity by mutableIntStateOf(0)
        private set

    /**
     * Holds the target section id and the clock time of the jump request. It is null when no jump
     * lock is active.
     */
    private var pendingJump: Pair<String, Long>? = null

    /** Section title for the pinned label, matched by id against [TimelineIndex.sections];
     *  null when no section matches. */
    fun pinnedTitle(index: TimelineIndex): String? =
        topSectionId?.let { id -> index.sections.firstOrNull { it.id == id }?.title }

    /** Records the target section and tap time as a pending jump, locking [topRowChanged]
     *  reports for other sections until the target is reached or the grace expires. */
    fun willJump(to: String, index: TimelineIndex) {
        // If the id has no offset, or its offset lies in no section, all state is left untouched,
        // including any earlier pending jump.
        val target = index.offset(to) ?: return
        val targetSection = index.section(target) ?: return
        pendingJump = targetSection.id to nowMs()
        // The top is set at once without bumping activity, so a tapped jump does not count as
        // scroll activity.
        setTop(to, target, index)
    }

    /** Row index of the jump target, or null if unknown. */
    fun jumpTargetRowIndex(id: String, index: TimelineIndex): Int? {
        // Reads only the index; no scroll state is consulted or changed.
        return index.rowIndex(id)
    }

    /** Report a fresh top row. Bails when null or unchanged, when the id has no offset in
     *  [index], or while a pending jump to another section is within the grace period. */
    fun topRowChanged(id: String?, index: TimelineIndex) {
        if (id == null || id == topRowId) return
        val target = index.offset(id) ?: return
        // Example: a jump to section A at time 0 makes a section B report at 400 ms be dropped.
        // The same report at 1000 ms or later clears the lock and is applied. Any report from a
        // row in A clears the lock at once.
        pendingJump?.let { (sid, at) ->
            if (index.section(target)?.id != sid && nowMs() - at < JUMP_GRACE_MS) return
            // Tapped section reached OR grace expired: clear so reverse scrolls are free.
            pendingJump = null
        }
        setTop(id, target, index)
        // activity rises only for applied reports, never for dropped ones.
        activity++
    }

    /** Updates the top row, offset, fraction, section and pinned flag. */
    private fun setTop(id: String, target: Int, index: TimelineIndex) {
        topRowId = id
        topOffset = target
        fraction = index.fraction(target)
        val sid = index.section(target)?.id
        // topSectionId becomes null when the offset falls in no section.
        if (sid != topSectionId) topSectionId = sid
        // Only write on an actual change.
        val pinned = id.contains('#')
        if (pinned != showsPinned) showsPinned = pinned
    }

    companion object {
        /** Grace period of the jump lock in [topRowChanged]. */
        const val JUMP_GRACE_MS = 1000L
    }
}
