/*
 * The host's part, standing in for the phone under Robolectric: it installs the key store stand-in,
 * points the app's server setting at the stand-in backend, launches MainActivity (the app builds
 * and joins its own classes, as on a phone) and drives it as a user would: it reads what the screen
 * shows from the Compose semantics, taps, types, presses back, answers the system photo picker with
 * files of this machine (served by PickedFilesProvider), saves screenshots, sends the app to the
 * background while its clock moves on, and restarts the activity with its stored data kept.
 */
package stubs

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.fendedex.backup.MainActivity
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSystemClock

@OptIn(ExperimentalComposeUiApi::class)
class Phone(val backend: Backend) : AutoCloseable {
    private val roots = ArrayList<ViewRootForTest>()
    private var controller: ActivityController<MainActivity>

    val activity: MainActivity get() = controller.get()

    init {
        // Robolectric's native graphics set up their class references on the first call; made here
        // on the main thread, so that image decoding on the app's worker threads finds them.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
        AndroidKeyStoreStandIn.install()
        // Frames come with the clock, as on a phone, so endless animations (spinners) don't hold the
        // main thread.
        ShadowChoreographer.setPostFrameCallbackDelay(16)
        System.setProperty("fendedex.server", backend.url)
        Robolectric.setupContentProvider(PickedFilesProvider::class.java, PickedFilesProvider.AUTHORITY)
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    /** Lets one 16 ms frame pass on the main thread, and lays out what changed. */
    fun frame() {
        // Compose's own notifier may belong to an earlier test's looper, so state writes are
        // announced here as well.
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        roots.filter { it.view.isAttachedToWindow && it.hasPendingMeasureOrLayout }.forEach { it.measureAndLayoutForTest() }
    }

    /** Runs frames until [done] holds or [timeoutMs] of real time pass; returns whether it held. */
    fun waitFor(timeoutMs: Long = 15_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            frame()
            if (done()) return true
            Thread.sleep(4)
        }
        return false
    }

    /** Waits until the screen has stayed the same for a while (network and images settled). */
    fun idle(timeoutMs: Long = 15_000) {
        var last = emptyList<String>()
        var stable = 0
        waitFor(timeoutMs) {
            val now = screen()
            stable = if (now == last) stable + 1 else 0
            last = now
            stable >= 40
        }
    }

    /** The semantics nodes of every Compose window on screen, in order. */
    fun nodes(): List<SemanticsNode> {
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        return roots.filter { it.view.isAttachedToWindow }.flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    /** What the screen shows: the texts, field contents and content descriptions, in order. */
    fun screen(): List<String> = nodes().mapNotNull { node ->
        val c = node.config
        val field = c.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" }
        val text = c.getOrNull(SemanticsProperties.Text)?.joinToString(" ")?.takeIf { it.isNotEmpty() }
        val desc = c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" }
        listOfNotNull(field, text, desc).joinToString(" ").takeIf { it.isNotEmpty() }
    }

    fun shows(text: String): Boolean = screen().any { it.contains(text) }

    private fun labelOf(node: SemanticsNode): List<String> = with(node.config) {
        listOfNotNull(
            getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
            getOrNull(SemanticsProperties.EditableText)?.text,
        )
    }

    private fun ancestorsAndSelf(node: SemanticsNode) = generateSequence(node) { it.parent }

    /** The node labelled [label] (exactly, else containing it) that has, or sits in, [wanted]. */
    private fun target(label: String, wanted: (SemanticsNode) -> Boolean): SemanticsNode {
        val all = nodes()
        val matches = all.filter { n -> labelOf(n).any { it == label } } + all.filter { n -> labelOf(n).any { it.contains(label) } }
        return matches.firstNotNullOfOrNull { n -> ancestorsAndSelf(n).firstOrNull(wanted) }
            ?: all.firstOrNull { n -> wanted(n) && n.children.any { c -> labelOf(c).any { it.contains(label) } } }
            ?: error("nothing to act on labelled \"$label\"; the screen shows: ${screen()}")
    }

    /** Taps the element with the text or content description [label]. */
    fun tap(label: String) {
        target(label) { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types [text] into the field found by its label or placeholder. */
    fun type(label: String, text: String) {
        target(label) { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    /** Presses the keyboard's action key (such as Search) in the field found by [label]. */
    fun submit(label: String) {
        target(label) { SemanticsActions.OnImeAction in it.config }.config[SemanticsActions.OnImeAction].action!!.invoke()
        idle()
    }

    /** Scrolls the first scrollable list by [fraction] of its height (negative: up). */
    fun scroll(fraction: Float) {
        val list = nodes().first { SemanticsActions.ScrollBy in it.config && it.size.height > 0 }
        list.config[SemanticsActions.ScrollBy].action!!.invoke(0f, list.size.height * fraction)
        idle()
    }

    /** Drags a finger across the activity's window from (x0, y0) to (x1, y1), as fractions of its size. */
    fun drag(x0: Float, y0: Float, x1: Float, y1: Float, steps: Int = 20) {
        val view = activity.window.decorView
        val start = SystemClock.uptimeMillis()
        fun send(action: Int, f: Float) {
            val x = view.width * (x0 + (x1 - x0) * f)
            val y = view.height * (y0 + (y1 - y0) * f)
            val event = MotionEvent.obtain(start, SystemClock.uptimeMillis(), action, x, y, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
            frame()
        }
        send(MotionEvent.ACTION_DOWN, 0f)
        for (i in 1..steps) send(MotionEvent.ACTION_MOVE, i.toFloat() / steps)
        send(MotionEvent.ACTION_UP, 1f)
        idle()
    }

    fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
    }

    /** Answers the open system photo picker with [files]. */
    fun pick(files: List<File>) {
        val request = checkNotNull(shadowOf(activity).nextStartedActivityForResult) { "no picker is open" }
        val uris = files.map { PickedFilesProvider.uriFor(it.absoluteFile) }
        val data = Intent()
        if (uris.isNotEmpty()) {
            data.clipData = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data)
        idle()
    }

    /** Saves what the activity's window shows as a PNG. */
    fun screenshot(file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Leaves the app in the background while the phone's clock moves on by [away], then returns to it. */
    fun background(away: Duration) {
        controller.pause().stop()
        ShadowSystemClock.advanceBy(away)
        controller.restart().resume()
        idle()
    }

    /** Ends the activity and starts it again; its stored data (the session token) stays. */
    fun restart() {
        controller.pause().stop().destroy()
        roots.clear()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    override fun close() {
        controller.pause().stop().destroy()
        // Runs what the main thread still holds, so Compose's dispatcher is not left waiting on a
        // frame that the next test's looper would never run.
        repeat(30) { frame() }
        ViewRootForTest.onViewCreatedCallback = null
    }
}
