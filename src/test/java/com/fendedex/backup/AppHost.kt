package com.fendedex.backup

import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import stubs.Backend
import stubs.Phone

/** Runs MainActivity against the stand-in backend with the default seed, as the start command does. */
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

    fun signIn(email: String = "me@example.com") {
        phone.type("Email", email)
        phone.tap("Continue")
        phone.type("Code", backend.lastCode(email)!!)
        phone.tap("Sign in")
        phone.waitFor { phone.shows("November 2026") }
    }
}
