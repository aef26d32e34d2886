package com.fendedex.backup

import java.io.File
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.annotation.GraphicsMode
import stubs.Backend
import stubs.Phone

/** Runs MainActivity against the stand-in backend with the default seed, as the start command does. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppHost {
    @get:Rule
    val temp = TemporaryFolder()
    lateinit var backend: Backend
    lateinit var phone: Phone

    @Before
    fun start() {
        backend = Backend(File("stubs/seed"), temp.newFile("outbox.txt"))
        phone = Phone(backend)
    }

    @After
    fun stop() {
        phone.close()
        backend.close()
    }

    /** Waits for [text] to show, and fails with what the screen shows instead. */
    fun expect(text: String) = assertTrue("\"$text\" not on ${phone.screen()}", phone.waitFor { phone.shows(text) })

    fun signIn(email: String = "me@example.com") {
        phone.type("Email", email)
        phone.tap("Continue")
        phone.type("Code", backend.lastCode(email)!!)
        phone.tap("Sign in")
        phone.waitFor { phone.shows("November 2026") }
    }
}
