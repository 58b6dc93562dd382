/*
 * Checks that values written through FlutterApp, into the shared preferences and the clips
 * database, change what a KeyboardHost shows and does: key colours, whether space corrects a word,
 * and the clip strip. The theme and auto-correct tests save before building the host. Clips are
 * saved at any time and read when 📋 is tapped, so openClips waits for that read before anything is
 * asserted.
 */
package com.cymefen.keyboardpk

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** What a user sets in the product's Flutter app (its stand-in, stubs/), as the keyboard reads it. */
@RunWith(RobolectricTestRunner::class)
class FlutterAppTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Casts the background to ColorDrawable, so a view with any other background fails the test
     * with a cast error.
     */
    private fun color(v: View) = (v.background as ColorDrawable).color

    /** Taps 📋 and waits for the clips, read on a background thread, to be posted back. */
    private fun openClips(host: KeyboardHost) {
        host.tap("📋")
        var waits = 0
        // Polls only while the strip shows the loading row, for at most 100 checks of 20 ms each,
        // about 2 seconds. It idles the main looper each time so the posted result can run.
        while (host.rows()[0] == listOf("🔤", "Tap 📋… loading") && waits++ < 100) { Thread.sleep(20); host.idle() }
        // The 📋 tap starts a second read too: let it land before the clips are tapped.
        Thread.sleep(100); host.idle()
    }

    @Test
    fun savedThemeColoursTheKeyboardAndUnknownNamesGiveTheDefault() {
        // The five colours are, in order: the strip's parent, the strip, the q key's background,
        // its text colour and the EN key's background.
        for ((name, colors) in listOf(
            "ocean" to listOf("#0B2A4A", "#0E3358", "#14406B", "#EAF6FF", "#35C4FF"),
            "neon" to listOf("#14161C", "#1C1F27", "#23262F", "#F2F3F5", "#4F7CFF"))) {
            FlutterApp.saveTheme(app, name)
            val host = KeyboardHost()
            val strip = host.key("📋").parent as View
            val key = host.key("q")
            assertEquals(colors.map { Color.parseColor(it) }, listOf(
                color(strip.parent as View), color(strip), color(key), key.currentTextColor, color(host.key("EN"))))
        }
    }

    @Test
    fun autoCorrectSwitchedOffLeavesWords() {
        // Without this switch, "helo" then space gives "hello " in KeyboardTest.
        FlutterApp.saveAutoCorrect(app, false)
        val host = KeyboardHost()
        host.type("helo")
        host.tap(" ")
        assertEquals("helo ", host.text)
    }

    @Test
    fun clipStripListsNewestClipsAndPastesTheWholeClip() {
        val host = KeyboardHost()
        openClips(host)
        // With no clips saved, the strip offers only 🔤 and a message, and 🔤 brings the normal
        // strip back.
        assertEquals(listOf("🔤", "No clips yet"), host.rows()[0])
        host.tap("🔤")
        assertEquals(listOf("📋", "KeyboardPK"), host.rows()[0])

        val long = "abcdefghijklmnopqrstuvwxyz0123"
        // Thirteen clips are saved, but twelve are listed newest first, so "clip 1" drops out. The
        // 30-character clip shows as its first 24 characters plus "…", and the newline shows as a
        // space.
        for (i in 1..11) FlutterApp.saveClip(app, "clip $i")
        FlutterApp.saveClip(app, "two\nlines")
        FlutterApp.saveClip(app, long)
        openClips(host)
        val rows = host.rows()
        assertEquals(listOf("🔤"), rows[0])
        assertEquals(listOf("abcdefghijklmnopqrstuvwx…", "two lines") + (11 downTo 2).map { "clip $it" }, rows[1])
        host.tap("abcdefghijklmnopqrstuvwx…")
        assertEquals(long, host.text)
        host.tap("🔤")
        // key throws unless exactly one 📋 is shown, so this checks the strip came back.
        host.key("📋")
    }

    @Test
    fun pastedClipKeepsTheWordTrackerInStep() {
        FlutterApp.saveClip(app, "first clip")
        val host = KeyboardHost()
        host.type("helo")
        openClips(host)
        // The pasted clip lands straight after the pending "helo", and the following space changes
        // nothing.
        host.tap("first clip", "🔤", " ")
        assertEquals("helofirst clip ", host.text)
    }
}
