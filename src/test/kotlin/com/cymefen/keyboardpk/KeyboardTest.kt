/*
 * Drives KeyboardPKIME through KeyboardHost by tapping key labels, then checks the field's text
 * and each shown row's labels: strip first, then key rows, bottom bar last. Settings go to the
 * application's "FlutterSharedPreferences", and prefs() reads or writes them directly. Each test
 * builds its own host. The language test builds extra hosts to see which language a fresh start
 * picks up.
 */
package com.cymefen.keyboardpk

import android.content.Context
import android.os.Looper
import android.view.ViewConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class KeyboardTest {
    /**
     * Lowercase letter rows, also used to check that shift has returned to unshifted.
     */
    private val qwerty = listOf(
        listOf("q", "w", "e", "r", "t", "y", "u", "i", "o", "p"),
        listOf("a", "s", "d", "f", "g", "h", "j", "k", "l"),
        listOf("⇧", "z", "x", "c", "v", "b", "n", "m", "⌫"))

    private fun prefs() = RuntimeEnvironment.getApplication()
        .getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    @Test
    fun startsBoundWithStripQwertyAndBottomBar() {
        val host = KeyboardHost()
        assertEquals(listOf(listOf("📋", "KeyboardPK")) + qwerty + listOf(listOf("123", "EN", " ", "😊", "⏎")), host.rows())
    }

    @Test
    fun lettersCommitAndSuggestionsReplaceThePartialWord() {
        val host = KeyboardHost()
        host.type("wh")
        assertEquals("wh", host.text)
        // The suggestions replace the partial "wh" instead of being appended after it, and a space
        // follows. The strip then returns to idle.
        assertEquals(listOf("📋", "what", "when", "where"), host.rows()[0])
        host.tap("where")
        assertEquals("where ", host.text)
        assertEquals(listOf("📋", "KeyboardPK"), host.rows()[0])
    }

    @Test
    fun shiftCapitalisesOneLetterAndADoubleTapLocksCaps() {
        val host = KeyboardHost()
        // After ⇧ the key shows "H", and the following "e" is lowercase again. The pauses keep
        // each group of shift taps apart in time.
        host.tap("⇧", "H", "e")
        Thread.sleep(400)
        host.tap("⇧", "⇧")
        host.type("AB")
        Thread.sleep(400)
        host.tap("⇪", "c")
        assertEquals("HeABc", host.text)
        // Row 3 is the third letter row; showing ⇧ and lowercase means caps lock is off after ⇪.
        assertEquals(qwerty[2], host.rows()[3])
    }

    @Test
    fun spaceCorrectsOneEditAndLeavesTheRest() {
        val host = KeyboardHost()
        // Only "helo" changes, to "hello"; "hi", "has" and "teh" stay as typed.
        for (word in listOf("helo", "hi", "has", "teh")) { host.type(word); host.tap(" ") }
        assertEquals("hello hi has teh ", host.text)
    }

    @Test
    fun languageKeyCyclesAndIsSavedForTheNextStart() {
        val host = KeyboardHost()
        host.tap("EN")
        // One EN tap stores index 1, and a new host starts on RU. The cycle runs EN, RU, اردو and
        // back to EN.
        assertEquals(1, prefs().getInt("flutter.kb_lang", -1))
        KeyboardHost().key("RU")
        host.tap("RU", "اردو")
        host.key("EN")
        // A stored 5 starts a new host on اردو.
        prefs().edit().putInt("flutter.kb_lang", 5).commit()
        KeyboardHost().key("اردو")
    }

    @Test
    fun romanUrduTransliteratesOnSpaceAndOnASuggestion() {
        val host = KeyboardHost()
        host.tap("EN")
        // In RU each Latin word turns into Urdu script on space, "x" included. Tapping the
        // suggestion "shukriya" commits its script form plus a space.
        for (word in listOf("kya", "bhi", "x")) { host.type(word); host.tap(" ") }
        host.type("shu")
        host.tap("shukriya")
        assertEquals("کیا بھی کس شکریہ ", host.text)
    }

    @Test
    fun urduKeysCommitLettersWithoutSuggestions() {
        val host = KeyboardHost()
        // On the اردو keys each tap commits its letter directly, and no suggestions appear.
        host.tap("EN", "RU", "ب", "ی")
        assertEquals("بی", host.text)
        assertEquals(listOf("📋", "KeyboardPK"), host.rows()[0])
    }

    @Test
    fun symbolsAndEmojiCommitTheirTextWithoutSuggestions() {
        val host = KeyboardHost()
        host.type("wha")
        // Trace: "wha", then ⌫ on the 123 page gives "wh" with an idle strip. "1@" gives "wh1@",
        // and "wh" gives "wh1@wh". ⌫ on the emoji page gives "wh1@w", and 🔥 gives "wh1@w🔥".
        host.tap("123", "⌫")
        assertEquals(listOf("📋", "KeyboardPK"), host.rows()[0])
        host.tap("1", "@", "ABC")
        host.type("wh")
        host.tap("😊")
        // The emoji page has four rows of six and a bottom row of two, counted after the strip.
        assertEquals(listOf(6, 6, 6, 6, 2), host.rows().drop(1).map { it.size })
        host.tap("⌫")
        assertEquals(listOf("📋", "KeyboardPK"), host.rows()[0])
        host.tap("🔥", "ABC")
        host.key("q")
        assertEquals("wh1@w🔥", host.text)
    }

    @Test
    fun enterIsAKeyPressTheFieldActsOn() {
        // ⏎ reaches the multi-line field as a key press, and the field inserts the newline.
        val host = KeyboardHost(multiLine = true)
        host.type("a")
        host.tap("⏎")
        host.type("b")
        assertEquals("a\nb", host.text)
    }

    @Test
    fun backspaceTapDeletesOneAndLongPressRepeatsUntilRelease() {
        val host = KeyboardHost()
        // The first pass uses the starting language; the second taps EN then RU, so backspace is
        // checked in both.
        for (switch in listOf(arrayOf(), arrayOf("EN", "RU"))) {
            host.tap(*switch)
            host.field.setText("abcdefghijklmnopqrst")
            host.field.setSelection(20)
            host.tap("⌫")
            assertEquals(19, host.text.length)
            val key = host.press("⌫")
            // Held past the long-press timeout plus 300 ms, at least three more characters go,
            // from 19 to at most 16. After release, 500 ms more must delete nothing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 300L))
            val held = host.text.length
            assertTrue("held: $held", held <= 16)
            host.release(key)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            assertEquals(held, host.text.length)
        }
    }

    @Test
    fun emojiKeepsTheWordTrackerInStep() {
        val host = KeyboardHost()
        host.type("helo")
        host.tap("😊", "🔥", "ABC", " ")
        // As with a pasted clip, the emoji after "helo" stops the space from correcting it.
        assertEquals("helo🔥 ", host.text)
    }
}
