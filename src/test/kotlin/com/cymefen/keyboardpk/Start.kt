package com.cymefen.keyboardpk

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (README): shows the keyboard in its host, types a word through its keys and prints
 * the keyboard's rows and the field's text. Named to stay out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val host = KeyboardHost()
        host.type("hi")
        host.tap(" ")
        host.rows().forEach { println(it.joinToString(" ", "[ ", " ]")) }
        println("field: \"${host.text}\"")
    }
}
