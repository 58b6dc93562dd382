/*
 * Implements an Android soft keyboard as an input method, drawing every key as a Button built in
 * code. buildView stacks a strip above a keys area. buildKeys refills the keys area from the
 * emoji, symbols, language and shift flags whenever one of them changes. Key taps go through
 * onChar, onSpace, onBackspace and onEnter, which write to currentInputConnection and keep
 * currentWord in step with the letters just typed; the strip reads currentWord to offer prefix
 * completions or shows recent clips. In roman mode a word becomes Urdu script on space or when a
 * suggestion is picked, and in English mode a near-miss word may be swapped for a listed one.
 */
package com.cymefen.keyboardpk

import android.content.ClipData
import android.content.ClipboardManager
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.util.Locale
import kotlin.math.abs

/**
 * Holds all keyboard state in fields, so views rebuilt by buildView and buildKeys read it afresh
 * each time; only the clipboard read leaves the main thread.
 */
class KeyboardPKIME : InputMethodService() {

    // ---- theme ----
    data class KbColors(
        val bg: Int = Color.parseColor("#14161C"),
        val key: Int = Color.parseColor("#23262F"),
        val keyText: Int = Color.parseColor("#F2F3F5"),
        val accent: Int = Color.parseColor("#4F7CFF"),
        val stripBg: Int = Color.parseColor("#1C1F27")
    )
    /**
     * Replaced wholesale by loadPrefs; views take their colours only when built, so a change shows
     * after the next buildView or buildKeys.
     */
    private var theme = KbColors()

    // ---- state ----
    private var shift = false
    /**
     * Set only by a double tap on shift; while true, shift is kept true as well and onChar does
     * not clear it.
     */
    private var capsLock = false
    /**
     * While set, onChar keeps currentWord empty and currentSuggestions returns nothing, so digits
     * and punctuation never start a word.
     */
    private var symbols = false
    /**
     * Checked first in buildKeys, so the emoji grid replaces every other layout, including the
     * bottom bar.
     */
    private var emoji = false
    /**
     * Its length is how many characters acceptSuggestion and onSpace delete before the cursor when
     * rewriting a word, so it must match the letters just committed.
     */
    private val currentWord = StringBuilder()

    // ---- suggestions ----
    private var autoCorrect = true
    /**
     * Serves both suggestions and auto-correct, but correctWord takes only the first 40 entries,
     * which end at "food", so later words are never correction targets.
     */
    private val enWords = listOf(
        "the","is","are","was","were","have","has","will","would","can","could",
        "should","what","when","where","how","why","who","this","that","these",
        "hello","thanks","please","sorry","yes","good","new","happy","love",
        "family","friend","work","home","today","tomorrow","morning","night",
        "water","food","money","house","book","phone","message","call","help",
        "know","think","want","need","like","make","take","come","see","give","get")
    /**
     * Used whenever lang is not English; in Urdu mode currentWord stays empty, so it yields
     * nothing there.
     */
    private val romanWords = listOf(
        "hai","aur","main","aap","kya","nahi","ko","ka","ki","ke","mein","se",
        "ye","woh","hum","tum","kuch","bohat","acha","theek","ghar","din",
        "raat","time","kaam","paisa","paise","dost","pyaar","dil","khushi",
        "baat","suno","dekho","jao","aao","chalo","batao","shukriya","salam",
        "allah","dua","namaz","khana","pani","chai","kitab","school","ilm",
        "kamyab","mehnat","mobile","photo","video","gaana","khabar","sawal",
        "jawab","samajh","yaad")

    // ---- language modes ----
    companion object { const val LANG_EN = 0; const val LANG_ROMAN = 1; const val LANG_URDU = 2 }
    /**
     * cycleLang wraps this modulo 3 and loadPrefs clamps a stored value into 0..2, so langLabel's
     * else branch only ever means Urdu.
     */
    private var lang = LANG_EN

    // common roman-Urdu words, whole-word precise forms
    private val romanUrdu = mapOf(
        "main" to "میں", "mein" to "میں", "tum" to "تم", "aap" to "آپ",
        "hum" to "ہم", "woh" to "وہ", "wo" to "وہ", "ye" to "یہ", "yeh" to "یہ",
        "hai" to "ہے", "hain" to "ہیں", "hun" to "ہوں", "hoon" to "ہوں",
        "ho" to "ہو", "kya" to "کیا", "kia" to "کیا", "kyun" to "کیوں",
        "nahi" to "نہیں", "haan" to "ہاں", "acha" to "اچھا", "achi" to "اچھی",
        "ache" to "اچھے", "theek" to "ٹھیک", "bohat" to "بہت",
        "zyada" to "زیادہ", "aur" to "اور", "lekin" to "لیکن", "ka" to "کا",
        "ki" to "کی", "ke" to "کے", "ko" to "کو", "se" to "سے", "mein" to "میں",
        "tak" to "تک", "liye" to "لیے", "ghar" to "گھر", "din" to "دن",
        "raat" to "رات", "aaj" to "آج", "kal" to "کل", "dost" to "دوست",
        "pyaar" to "پیار", "dil" to "دل", "baat" to "بات", "shukriya" to "شکریہ",
        "salam" to "سلام", "allah" to "اللہ", "dua" to "دعا", "khana" to "کھانا",
        "pani" to "پانی", "kitab" to "کتاب", "waqt" to "وقت", "suno" to "سنو",
        "dekho" to "دیکھو", "jao" to "جاؤ", "aao" to "آؤ", "chalo" to "چلو"
    )
    // phonetic chunks — longest match wins
    private val phRules = listOf(
        "aa" to "آ", "ai" to "اے", "au" to "او", "ay" to "اے", "ee" to "ی", "oo" to "و",
        "bh" to "بھ", "ch" to "چ", "dh" to "دھ", "gh" to "گھ", "jh" to "جھ",
        "kh" to "کھ", "ng" to "نگ", "ph" to "پھ", "sh" to "ش", "th" to "تھ",
        "rr" to "ڑ", "zh" to "ژ",
        "bha" to "بھا","bhi" to "بھی","bhe" to "بھے","bho" to "بھو",
        "cha" to "چا","chi" to "چی","che" to "چے","cho" to "چو","chh" to "چھ",
        "dha" to "دھا","dhi" to "دھی","gha" to "گھا","ghi" to "گھی",
        "jha" to "جھا","jhi" to "جھی",
        "kha" to "کھا","khi" to "کھی","kho" to "کھو",
        "pha" to "پھا","phi" to "پھی",
        "tha" to "تھا","thi" to "تھی","the" to "تھے"
    )
    /**
     * Fallback for transliterateWord, one character at a time, when no phRules entry starts at
     * that position.
     */
    private val charMap = mapOf(
        'a' to "ا", 'b' to "ب", 'c' to "ک", 'd' to "د", 'e' to "ے", 'f' to "ف",
        'g' to "گ", 'h' to "\u06c1", 'i' to "ی", 'j' to "ج", 'k' to "ک", 'l' to "ل",
        'm' to "م", 'n' to "ن", 'o' to "و", 'p' to "پ", 'q' to "ق", 'r' to "ر",
        's' to "س", 't' to "ت", 'u' to "و", 'v' to "و", 'w' to "و", 'x' to "کس",
        'y' to "ی", 'z' to "ز")
    /**
     * Set by buildView; refreshStrip and the clipboard callback return early while it is null.
     */
    private var stripBox: LinearLayout? = null
    /**
     * buildKeys clears and refills this box instead of recreating the whole view, so switching
     * layouts leaves the strip alone.
     */
    private var keysBox: LinearLayout? = null
    /**
     * Replaced on each buildView; onCreateInputView returns it and onStartInputView passes the new
     * one to setInputView.
     */
    private var rootView: LinearLayout? = null
    /**
     * Not reset by buildView, so a keyboard left showing clips reopens on the clipboard strip.
     */
    private var stripMode = 0   // 0 = suggestions, 1 = clipboard
    /**
     * Time of the previous shift tap in milliseconds, compared in onShift against a 350 ms window.
     */
    private var lastShiftTime = 0L

    /**
     * Loading here means the first onCreateInputView already uses the stored theme and language.
     */
    override fun onCreate() { super.onCreate(); loadPrefs() }

    /**
     * Order matters: prefs load before buildView so the new views carry the new theme, and
     * setInputView must get the fresh root because the one handed out earlier is now stale.
     */
    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        loadPrefs()
        currentWord.clear()   // clear stale partial word from a previous field
        buildView()           // rebuild so theme / auto-correct changes apply live
        rootView?.let { setInputView(it) }
    }

    /**
     * Called by the framework for the first view; rootView is always set by buildView just before,
     * so the !! holds.
     */
    override fun onCreateInputView(): View { buildView(); return rootView!! }

    /**
     * Keys use the flutter. prefix of Flutter's shared_preferences plugin, so settings saved by
     * the app's Dart side are read here. An exception stops the reads at that point and fields not
     * yet read keep their previous values.
     */
    private fun loadPrefs() {
        try {
            val p = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
            // A missing key falls back to "midnight", which no branch names, so it and any unknown
            // name give the default colours.
            val t = p.getString("flutter.kb_theme", "midnight")
            theme = when (t) {
                "forest" -> KbColors(Color.parseColor("#0E2417"), Color.parseColor("#1B3D28"), Color.parseColor("#EDF7F0"), Color.parseColor("#3ED598"), Color.parseColor("#122E1D"))
                "sunset" -> KbColors(Color.parseColor("#2B1408"), Color.parseColor("#4A2410"), Color.parseColor("#FFF3E8"), Color.parseColor("#FF8A2A"), Color.parseColor("#381B0C"))
                "rosegold" -> KbColors(Color.parseColor("#211418"), Color.parseColor("#3A2429"), Color.parseColor("#FFF0F1"), Color.parseColor("#E8A0A8"), Color.parseColor("#2A1A1E"))
                "ocean" -> KbColors(Color.parseColor("#0B2A4A"), Color.parseColor("#14406B"), Color.parseColor("#EAF6FF"), Color.parseColor("#35C4FF"), Color.parseColor("#0E3358"))
                "royal" -> KbColors(Color.parseColor("#1D1030"), Color.parseColor("#2E1B4D"), Color.parseColor("#F4EDFF"), Color.parseColor("#B07CFF"), Color.parseColor("#241539"))
                "goldlux" -> KbColors(Color.parseColor("#191410"), Color.parseColor("#2C2318"), Color.parseColor("#FFF6E3"), Color.parseColor("#D4AF37"), Color.parseColor("#201A13"))
                else -> KbColors()
            }
            autoCorrect = p.getBoolean("flutter.auto_correct", true)
            // coerceIn keeps a stored value inside the three modes; for example 7 becomes 2 and -1
            // becomes 0.
            lang = p.getInt("flutter.kb_lang", LANG_EN).coerceIn(LANG_EN, LANG_URDU)
        } catch (e: Exception) { }
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk later, so the next
     * loadPrefs in this process already sees the new language.
     */
    private fun saveLang() {
        try {
            getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
                .edit().putInt("flutter.kb_lang", lang).apply()
        } catch (e: Exception) { }
    }
    /**
     * Converts dp to pixels with truncation; for example 44 at density 2.75 gives 121.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    // ===== build =====
    private fun buildView() {
        // Each call makes a new root, so the previous views and their listeners are dropped rather
        // than reused.
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(theme.bg) }
        // strip
        val strip = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(theme.stripBg)
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(4), dp(4), dp(4), dp(4))
        }
        // stripBox must be assigned before refreshStrip runs, because refreshStrip finds its
        // container only through that field; the strip is fixed at 44 dp high.
        stripBox = strip; root.addView(strip, LinearLayout.LayoutParams(MATCH_PARENT, dp(44)))
        refreshStrip()
        // keys box
        val keys = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(3), dp(3), dp(3), dp(6))
        }
        // Same ordering for the keys: buildKeys reads keysBox, which would still point at the old
        // tree's box if assigned afterwards.
        keysBox = keys; root.addView(keys, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        buildKeys()
        rootView = root
    }

    // ===== strip =====
    private fun refreshStrip() {
        val s = stripBox ?: return
        // Rebuilt from nothing on every call; since every key handler calls this, suggestions
        // follow currentWord live.
        s.removeAllViews()
        // clipboard toggle button
        s.addView(TextView(this).apply {
            // The first view is always a toggle whose icon shows the mode a tap switches to.
            text = if (stripMode == 0) "📋" else "🔤"
            textSize = 16f; gravity = Gravity.CENTER; setPadding(dp(8), 0, dp(8), 0)
            // 1 - stripMode flips between 0 and 1 before redrawing.
            setOnClickListener { stripMode = 1 - stripMode; refreshStrip()
                if (stripMode == 1) loadClipsIntoStrip() }
        })
        if (stripMode == 0) {
            val sugs = currentSuggestions()
            // With no matches a fixed label fills the strip instead of suggestion buttons.
            if (sugs.isEmpty()) s.addView(stripLabel("KeyboardPK"))
            else sugs.forEach { s.addView(suggestionView(it)) }
        } else {
            // Placeholder until loadClipsIntoStrip's main-thread callback clears the strip and
            // draws the clips.
            s.addView(stripLabel("Tap 📋… loading"))
            loadClipsIntoStrip()
        }
    }
    private fun stripLabel(t: String) = TextView(this).apply {
        text = t; setTextColor(theme.keyText); textSize = 13f
        gravity = Gravity.CENTER_VERTICAL; setPadding(dp(8), 0, dp(8), 0)
    }
    /**
     * Zero width with weight 1 makes up to three suggestions share the space beside the toggle
     * equally.
     */
    private fun suggestionView(word: String) = TextView(this).apply {
        text = word; setTextColor(theme.accent); textSize = 15f
        setTypeface(typeface, android.graphics.Typeface.BOLD)
        gravity = Gravity.CENTER; setPadding(dp(10), 0, dp(10), 0)
        isClickable = true; isFocusable = true
        setOnClickListener { acceptSuggestion(word) }
        layoutParams = LinearLayout.LayoutParams(0, MATCH_PARENT, 1f)
    }

    /** up-to-3 suggestions for the current word */
    private fun currentSuggestions(): List<String> {
        // Lowercased so a capitalised start such as "Th" still matches "the" and "this";
        // suggestions come back lowercase.
        val w = currentWord.toString().lowercase()
        if (w.isEmpty() || symbols || emoji) return emptyList()
        // Roman and Urdu modes both draw from romanWords.
        val pool = if (lang == LANG_EN) enWords else romanWords
        // prefix matches only
        return pool.filter { it.startsWith(w) && it != w }.take(3)
    }

    /** replace the partial word with the chosen suggestion */
    private fun acceptSuggestion(word: String) {
        val ic = currentInputConnection ?: return
        // Deletes exactly the tracked letters before the cursor; for example typing "he" and
        // picking "hello" deletes 2 characters and commits "hello ".
        val len = currentWord.length
        if (len > 0) ic.deleteSurroundingText(len, 0)
        // In roman mode the suggestion goes in already transliterated, e.g. "dost" through the
        // whole-word table, and since currentWord is cleared the next space does not convert it
        // again.
        val out = if (lang == LANG_ROMAN) transliterateWord(word) else word
        ic.commitText("$out ", 1)
        currentWord.clear()
        refreshStrip()
    }

    /**
     * Reads the database off the main thread, then posts the view work to the main looper because
     * views may only be touched there.
     */
    private fun loadClipsIntoStrip() {
        Thread {
            val clips = readRecentClips(12)
            Handler(Looper.getMainLooper()).post {
                val s = stripBox ?: return@post
                // A result arriving after the user has switched back to suggestions is dropped
                // here instead of overwriting them.
                if (stripMode != 1) return@post
                s.removeAllViews()
                // removeAllViews also removed the toggle that refreshStrip added, so a return-only
                // toggle is rebuilt.
                s.addView(TextView(this).apply {
                    text = "🔤"; textSize = 16f; gravity = Gravity.CENTER
                    setPadding(dp(8), 0, dp(8), 0)
                    setOnClickListener { stripMode = 0; refreshStrip() }
                })
                // An empty list, including one left empty by a failure swallowed in
                // readRecentClips, shows a label and stops.
                if (clips.isEmpty()) { s.addView(stripLabel("No clips yet")); return@post }
                val scroll = HorizontalScrollView(this).apply {
                    isHorizontalScrollBarEnabled = false
                }
                val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
                clips.forEach { clip ->
                    row.addView(TextView(this).apply {
                        // Shows at most 24 characters plus an ellipsis, so a 30-character clip
                        // shows its first 24, but a tap inserts the full text.
                        text = if (clip.length > 24) clip.substring(0, 24) + "…" else clip
                        setTextColor(theme.keyText); textSize = 13f
                        gravity = Gravity.CENTER_VERTICAL; setPadding(dp(10), 0, dp(10), 0)
                        setBackgroundColor(theme.key)
                        isClickable = true; isFocusable = true
                        // Goes through onChar, so a clip longer than one character clears
                        // currentWord and also uses up a pending one-shot shift.
                        setOnClickListener { onChar(clip) }
                        val lp = LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT); lp.setMargins(dp(3), dp(2), dp(3), dp(2))
                        layoutParams = lp
                    })
                }
                scroll.addView(row)
                // Weight 1 lets the scroller take all the width left beside the toggle.
                s.addView(scroll, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
            }
        }.start()
    }

    /**
     * Returns up to n clips, newest first by descending id, with newlines flattened to spaces so
     * each fits one strip line. A missing file gives an empty list, and a failure keeps whatever
     * rows were read before it.
     */
    private fun readRecentClips(n: Int): List<String> {
        val out = ArrayList<String>()
        try {
            // the app's clipboard database in its databases/ directory
            val f = File(filesDir.parentFile, "databases/clipboard.db")
            if (f.exists()) {
                // Opened read-only, so this service never writes to the app's table.
                val db = SQLiteDatabase.openDatabase(f.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
                // Expects a clips table with text and id columns; any other schema throws and is
                // caught below.
                val c = db.rawQuery("SELECT text FROM clips ORDER BY id DESC LIMIT $n", null)
                while (c.moveToNext()) out.add(c.getString(0).replace("\n", " "))
                c.close(); db.close()
            }
        } catch (e: Exception) { }
        return out
    }

    // ===== keys =====
    private fun keyButton(label: String, weight: Float = 1f, fn: Boolean = false,
                          onLong: (() -> Unit)? = null, onTap: () -> Unit): Button {
        // fn keys get the accent background with black text, marking keys such as language and
        // enter.
        val b = Button(this).apply {
            text = label; setTextColor(if (fn) Color.BLACK else theme.keyText)
            textSize = 17f; isAllCaps = false
            // Clearing the state list animator drops the button's default press elevation.
            stateListAnimator = null
            setBackgroundColor(if (fn) theme.accent else theme.key)
        }
        // Zero width plus a weight splits each row by weights; in the bottom bar 1.2+1.2+4+1.2+1.2
        // = 8.8, so space gets 4/8.8, about 45% of the row before margins.
        val lp = LinearLayout.LayoutParams(0, dp(52), weight)
        lp.setMargins(dp(2), dp(2), dp(2), dp(2))
        b.layoutParams = lp
        b.setOnClickListener { onTap() }
        // Returning true consumes the long press, so no click fires after it.
        if (onLong != null) b.setOnLongClickListener { onLong(); true }
        return b
    }

    private fun rowOf(vararg views: View): LinearLayout {
        val r = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        views.forEach { r.addView(it) }
        return r
    }

    private fun buildKeys() {
        val box = keysBox ?: return
        box.removeAllViews()
        // The emoji and symbol builders return early with their own last row, so only letter
        // layouts get the bottom bar below.
        if (emoji) { buildEmoji(box); return }
        if (symbols) { buildSymbols(box); return }
        // English and roman modes share QWERTY; only Urdu swaps the letter grid.
        if (lang == LANG_URDU) buildUrdu(box) else buildQwerty(box)
        // bottom bar: 123, language, space, emoji, enter
        box.addView(rowOf(
            keyButton("123", 1.2f) { symbols = true; buildKeys() },
            keyButton(langLabel(), 1.2f, fn = true) { cycleLang() },
            keyButton(" ", 4f) { onSpace() },
            keyButton("😊", 1.2f) { emoji = true; buildKeys() },
            keyButton("⏎", 1.2f, fn = true) { onEnter() }
        ))
    }

    /**
     * The label shows the current mode, so the key is rebuilt on every cycle to update it.
     */
    private fun langLabel() = when (lang) { LANG_EN -> "EN"; LANG_ROMAN -> "RU"; else -> "اردو" }

    /**
     * Cycles EN, RU, Urdu and back. currentWord is cleared so that a half-typed word from one mode
     * is not deleted or transliterated by the next mode's space handling.
     */
    private fun cycleLang() {
        lang = (lang + 1) % 3
        saveLang()           // persist the chosen language
        currentWord.clear()
        buildKeys()
        refreshStrip()
    }

    private fun buildQwerty(box: LinearLayout) {
        // Labels are fixed at build time, so any change to shift or capsLock must be followed by
        // buildKeys to show it.
        val upper = shift || capsLock
        // row 0 — 10 keys
        val r0 = mutableListOf<View>()
        // The lambda recomputes the label from the captured upper, so the inserted text always
        // matches the label shown.
        for (c in "qwertyuiop") r0.add(keyButton(keyLabel(upper, c)) { onChar(keyLabel(upper, c)) })
        box.addView(rowOf(*r0.toTypedArray()))
        // row 1 — 9 keys
        val r1 = mutableListOf<View>()
        for (c in "asdfghjkl") r1.add(keyButton(keyLabel(upper, c)) { onChar(keyLabel(upper, c)) })
        box.addView(rowOf(*r1.toTypedArray()))
        // row 2 — shift, 7 letters, backspace
        val r2 = mutableListOf<View>()
        // Highlighted while shift or caps lock is on, and shows the lock icon only when locked.
        r2.add(keyButton(if (capsLock) "⇪" else "⇧", 1.4f, fn = shift || capsLock) { onShift() })
        for (c in "zxcvbnm") r2.add(keyButton(keyLabel(upper, c)) { onChar(keyLabel(upper, c)) })
        val del = keyButton("⌫", 1.4f) { onBackspace() }
        // long-press repeat backspace
        val h = Handler(Looper.getMainLooper()); var repeating = false
        // Reposts itself every 60 ms while repeating holds; a 1.2 s hold after the long press
        // deletes about 20 more characters.
        val rep = object : Runnable { override fun run() { if (repeating) { onBackspace(); h.postDelayed(this, 60) } } }
        del.setOnLongClickListener { repeating = true; h.post(rep); true }
        // Lifting the finger stops the loop; returning false leaves the event to the button, so
        // its click and long-click detection still work.
        del.setOnTouchListener { _, ev ->
            if (ev.action == android.view.MotionEvent.ACTION_UP) { repeating = false; h.removeCallbacks(rep) }
            false
        }
        r2.add(del)
        box.addView(rowOf(*r2.toTypedArray()))
    }
    private fun keyLabel(upper: Boolean, c: Char) = if (upper) c.toString().uppercase() else c.toString()

    private fun buildUrdu(box: LinearLayout) {
        val r0 = listOf("ض","ص","ث","ق","ف","غ","ع","ہ","خ","ح")
        val r1 = listOf("ج","چ","ش","س","ی","ب","ل","ا","ت","ن")
        val r2 = listOf("م","ک","گ","ظ","ط","ز","ر","ذ","د","پ")
        val rr0 = mutableListOf<View>(); r0.forEach { k -> rr0.add(keyButton(k) { onChar(k) }) }
        box.addView(rowOf(*rr0.toTypedArray()))
        val rr1 = mutableListOf<View>(); r1.forEach { k -> rr1.add(keyButton(k) { onChar(k) }) }
        box.addView(rowOf(*rr1.toTypedArray()))
        // Same repeat-delete mechanism as the QWERTY backspace.
        val h = Handler(Looper.getMainLooper()); var repeating = false
        val rep = object : Runnable { override fun run() { if (repeating) { onBackspace(); h.postDelayed(this, 60) } } }
        val del = keyButton("⌫", 1.4f) { onBackspace() }
        del.setOnLongClickListener { repeating = true; h.post(rep); true }
        del.setOnTouchListener { _, ev ->
            if (ev.action == android.view.MotionEvent.ACTION_UP) { repeating = false; h.removeCallbacks(rep) }
            false
        }
        val ur2 = mutableListOf<View>()
        ur2.add(keyButton("⇧", 1.2f) { /* no case in urdu */ })
        r2.forEach { k -> ur2.add(keyButton(k) { onChar(k) }) }
        ur2.add(del)
        box.addView(rowOf(*ur2.toTypedArray()))
        // vowels row
        val vr = mutableListOf<View>()
        // Each of the four escaped characters becomes its own key.
        for (k in "\u0621\u0626\u06c1\u06be") vr.add(keyButton(k.toString()) { onChar(k.toString()) })
        vr.add(keyButton("ے") { onChar("ے") })
        vr.add(keyButton("ں") { onChar("ں") })
        vr.add(keyButton("،") { onChar("،") })
        vr.add(keyButton("۔") { onChar("۔") })
        box.addView(rowOf(*vr.toTypedArray()))
    }

    private fun buildSymbols(box: LinearLayout) {
        val r0 = mutableListOf<View>()
        for (c in "1234567890") r0.add(keyButton(c.toString()) { onChar(c.toString()) })
        box.addView(rowOf(*r0.toTypedArray()))
        val r1 = listOf("@","#","$","%","&","*","-","+","(",")")
        val rr1 = mutableListOf<View>(); r1.forEach { s -> rr1.add(keyButton(s) { onChar(s) }) }
        box.addView(rowOf(*rr1.toTypedArray()))
        // The backspace takes the last symbol slot and, unlike the letter layouts, has no
        // long-press repeat.
        val r2 = listOf("!","\"","'",":",";",",",".","?","/","⌫")
        val rr2 = mutableListOf<View>(); r2.forEach { s ->
            rr2.add(if (s == "⌫") keyButton(s, 1f) { onBackspace() } else keyButton(s) { onChar(s) })
        }
        box.addView(rowOf(*rr2.toTypedArray()))
        // The symbol layout has its own bottom bar without language or emoji keys; ABC clears only
        // symbols.
        box.addView(rowOf(
            keyButton("ABC", 2f, fn = true) { symbols = false; buildKeys() },
            keyButton(" ", 4f) { onSpace() },
            keyButton("⏎", 2f, fn = true) { onEnter() }
        ))
    }

    private fun buildEmoji(box: LinearLayout) {
        val emojis = listOf("😀","😁","😂","🤣","😊","😍","😘","😎","🤔","😅","😭","😡",   // faces
            "👍","👎","🙏","👏","💪","🔥","❤️","💔","🎉","✨","🌹","🇵🇰")             // popular
        var row = mutableListOf<View>()
        emojis.forEachIndexed { i, e ->
            row.add(keyButton(e, 1f) { onChar(e) })
            // Flushes a row every six keys and at the last emoji; the 24 emojis make four full
            // rows.
            if (row.size == 6 || i == emojis.lastIndex) {
                box.addView(rowOf(*row.toTypedArray())); row = mutableListOf()
            }
        }
        // No space or enter here; ABC clears emoji and, since symbols is never set while this grid
        // is reachable, returns to the letter layout.
        box.addView(rowOf(
            keyButton("ABC", 2f, fn = true) { emoji = false; buildKeys() },
            keyButton("⌫", 2f) { onBackspace() }
        ))
    }

    // ===== input logic =====
    private fun onChar(s: String) {
        val ic = currentInputConnection ?: return
        if (lang == LANG_URDU || symbols) {
            ic.commitText(s, 1)
            currentWord.clear()                 // Urdu and symbol keys don't feed the word tracker
        } else {
            ic.commitText(s, 1)
            // only alphabetic keys feed the word tracker (reset on numbers/punctuation)
            if (s.length == 1 && s[0].isLetter()) currentWord.append(s)
            else currentWord.clear()
        }
        // A one-shot shift is used up by any committed text, emoji and clips included, and the
        // keys are rebuilt without capitals; caps lock keeps shift set.
        if (shift && !capsLock) { shift = false; buildKeys() }
        refreshStrip()
    }

    private fun onSpace() {
        val ic = currentInputConnection ?: return
        val w = currentWord.toString()
        if (w.isNotEmpty()) {
            // Auto-correct runs only in English, and a null from correctWord leaves the word
            // alone; for example "hapy" is replaced by "happy" after its 4 characters are deleted.
            if (autoCorrect && lang == LANG_EN) {
                val fix = correctWord(w)
                if (fix != null) { ic.deleteSurroundingText(w.length, 0); ic.commitText(fix, 1) }
            }
            if (lang == LANG_ROMAN) {
                // transliterate the romanized word → Urdu in place
                val roman = w.lowercase()
                // For example "ghar" hits the whole-word table, while an unlisted "khabar" is
                // built from the chunk "kha" and then "b", "a", "r" one character each.
                val ur = transliterateWord(roman)
                // The English fix never runs in this mode, so w.length still matches what sits
                // before the cursor.
                ic.deleteSurroundingText(w.length, 0)
                ic.commitText(ur, 1)
            }
        }
        // The space is committed even when no word was tracked.
        ic.commitText(" ", 1)
        currentWord.clear()
        refreshStrip()
    }

    fun onBackspace() {
        val ic = currentInputConnection ?: return
        // Deletes one character whether or not a word is tracked; once the tracker is empty,
        // further presses keep erasing earlier text while currentWord stays empty.
        ic.deleteSurroundingText(1, 0)
        if (currentWord.isNotEmpty()) currentWord.deleteCharAt(currentWord.length - 1)
        refreshStrip()
    }

    private fun onShift() {
        // double-tap toggles caps lock
        val now = System.currentTimeMillis()
        // Two taps within 350 ms toggle caps lock and set shift to match. For example a tap at 0
        // ms turns shift on, one at 200 ms locks caps, and one at 900 ms takes the else branch,
        // sees shift on and clears both.
        if (now - lastShiftTime < 350) { capsLock = !capsLock; shift = capsLock }
        else { val wasShift = shift; shift = !shift; if (wasShift) capsLock = false }
        lastShiftTime = now
        buildKeys()
    }

    private fun onEnter() {
        val ic = currentInputConnection ?: return
        currentWord.clear()
        // Sends a down and up pair of the enter key code instead of committing a newline, so the
        // target field handles enter itself, for example as a submit action.
        ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        refreshStrip()
    }

    // ===== roman urdu transliteration =====
    private fun transliterateWord(word: String): String {
        // Whole-word table first: an exact match returns at once and skips the phonetic pass. The
        // lookup uses the word as passed, and both callers pass lowercase text.
        romanUrdu[word]?.let { return it }
        val sb = StringBuilder()
        val w = word.lowercase()
        var i = 0
        while (i < w.length) {
            // longest phonetic chunk wins, else a single character
            var matched: String? = null
            var matchLen = 0
            // Checks every rule and keeps the longest that starts at i, so at "thi" the rule "thi"
            // beats "th".
            for ((kw, ur) in phRules) {
                if (kw.length > matchLen && w.startsWith(kw, i)) { matched = ur; matchLen = kw.length }
            }
            if (matched != null) { sb.append(matched); i += matchLen }
            else { sb.append(charMap[w[i]] ?: word[i].toString()); i++ }
        }
        return sb.toString()
    }

    // ===== auto-correct (simple edit-distance 1) =====
    private fun editDistance(a: String, b: String): Int {
        // Lengths that differ by more than one cannot be at distance 1, so it returns 2 without
        // building the table; callers only test for exactly 1.
        if (abs(a.length - b.length) > 1) return 2
        // dp[i][j] is the cost of turning the first i characters of a into the first j of b, with
        // insert, delete and substitute each costing 1.
        val dp = Array(a.length + 1) { IntArray(b.length + 1) }
        for (i in 0..a.length) dp[i][0] = i
        for (j in 0..b.length) dp[0][j] = j
        for (i in 1..a.length) for (j in 1..b.length) {
            val c = if (a[i - 1] == b[j - 1]) 0 else 1
            dp[i][j] = minOf(dp[i - 1][j] + 1, dp[i][j - 1] + 1, dp[i - 1][j - 1] + c)
        }
        return dp[a.length][b.length]
    }
    private fun correctWord(word: String): String? {
        val w = word.lowercase()
        // Words under three letters and words already listed are left alone.
        if (w.length < 3 || enWords.contains(w)) return null
        // Takes the first match among the first 40 words, so list order decides between equally
        // close candidates.
        return enWords.take(40).firstOrNull { abs(it.length - w.length) <= 1 && editDistance(w, it) == 1 }
    }
    // ===== actions =====
    private fun copyToClipboard(text: String) {
        // Puts the text on the system clipboard as a plain-text clip with a fixed label.
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("keyboardpk", text))
    }
}
