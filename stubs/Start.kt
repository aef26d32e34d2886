/*
 * The start command's host: starts the stand-in backend on a free localhost port (seeded from the
 * folder named by -Dseed, by default stubs/seed), launches MainActivity under Robolectric through
 * Phone, and reads typed steps from the file named by -Dsteps or from standard input, printing what
 * the screen shows after each one. See the README for the steps.
 */
package stubs

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun run() {
        val outbox = File(System.getProperty("outbox", "target/outbox.txt")).absoluteFile.apply { delete() }
        Backend(File(System.getProperty("seed", "stubs/seed")), outbox).use { backend ->
            println("Backend: ${backend.url}; sign-in codes are written to $outbox")
            Phone(backend).use { phone ->
                show(phone)
                val input = System.getProperty("steps")?.let { File(it).bufferedReader() } ?: System.`in`.bufferedReader()
                for (raw in input.lineSequence()) {
                    val line = raw.trim()
                    if (line.isEmpty() || line.startsWith("#")) continue
                    println("> $line")
                    if (line == "quit") break
                    try {
                        step(phone, backend, line)
                    } catch (e: Exception) {
                        println("! ${e.message}")
                    }
                    show(phone)
                }
            }
        }
    }

    private fun step(phone: Phone, backend: Backend, line: String) {
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        when (word) {
            "tap" -> phone.tap(rest)
            // "type Email = me@example.com"; {code} stands for the newest code in the outbox.
            "type" -> phone.type(rest.substringBefore('=').trim(), rest.substringAfter('=').trim().replace("{code}", lastCode(backend)))
            "submit" -> phone.submit(rest)
            "back" -> phone.back()
            "pick" -> phone.pick(rest.split(Regex("\\s+")).filter { it.isNotEmpty() }.map(::File))
            "wait" -> phone.idle()
            "scroll" -> phone.scroll(if (rest == "up") -0.8f else 0.8f)
            "swipe" -> when (rest) {
                "left" -> phone.drag(0.8f, 0.5f, 0.1f, 0.5f)
                "right" -> phone.drag(0.1f, 0.5f, 0.8f, 0.5f)
                "down" -> phone.drag(0.5f, 0.25f, 0.5f, 0.8f)
                else -> phone.drag(0.5f, 0.8f, 0.5f, 0.25f)
            }
            // "drag 0.97 0.3 0.97 0.8": a finger from one point to another, as fractions of the window.
            "drag" -> rest.split(Regex("\\s+")).map(String::toFloat).let { (x0, y0, x1, y1) -> phone.drag(x0, y0, x1, y1) }
            "screenshot" -> phone.screenshot(File(rest)).also { println("saved ${File(rest).absolutePath}") }
            "restart" -> phone.restart()
            // "fail /api/media/timeline 500" makes that path answer 500 ("fail /api/ 401": every path under
            // /api/); "fail /api/media/timeline off" ends it.
            "fail" -> backend.fail(rest.substringBefore(' '), rest.substringAfter(' ').toIntOrNull())
            else -> println("! unknown step: $word")
        }
    }

    private fun lastCode(backend: Backend): String =
        backend.outbox.takeIf { it.exists() }?.readLines()?.lastOrNull()?.substringAfterLast(' ').orEmpty()

    private fun show(phone: Phone) {
        println("--- screen ---")
        phone.screen().forEach { println("  $it") }
    }
}
