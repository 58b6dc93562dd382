package com.cymefen.keyboardpk

import android.app.Activity
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowViewRootImpl

/**
 * Android's part, under Robolectric: a focused text field in an app's window, and KeyboardPKIME
 * created, bound to that field and shown in its own window, where its keys are tapped.
 */
class KeyboardHost(multiLine: Boolean = false) {
    val field: EditText
    val ime: KeyboardPKIME = Robolectric.buildService(KeyboardPKIME::class.java).create().get()

    init {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        field = EditText(activity)
        if (multiLine) field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        activity.setContentView(field)
        field.requestFocus()
        Shadow.extract<ShadowViewRootImpl>(activity.window.decorView.viewRootImpl).callWindowFocusChanged(true)
        val info = EditorInfo()
        (ime.onCreateInputMethodInterface() as InputMethod).startInput(field.onCreateInputConnection(info), info)
        // attachToken needs a display area that Robolectric lacks, so the window gets its token directly.
        ime.window.javaClass.getDeclaredMethod("setToken", IBinder::class.java)
            .apply { isAccessible = true }.invoke(ime.window, Binder())
        ime.showWindow(true)
        idle()
    }

    val text: String get() = this.field.text.toString()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun views(): List<View> {
        val all = mutableListOf<View>()
        fun walk(v: View) {
            all.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(ime.window.window!!.decorView)
        return all
    }

    /** Each horizontal row of the shown keyboard, strip first, as its labels. */
    fun rows(): List<List<String>> = views().filterIsInstance<LinearLayout>()
        .filter { it.orientation == LinearLayout.HORIZONTAL }
        .map { row -> (0 until row.childCount).mapNotNull { row.getChildAt(it) as? TextView }.map { it.text.toString() } }
        .filter { it.isNotEmpty() }

    fun key(label: String): TextView =
        views().filterIsInstance<TextView>().singleOrNull { it.text.toString() == label && it.isShown }
            ?: throw AssertionError("no single shown key '$label' in ${rows()}")

    /** Puts a finger down on the key; [release] lifts it. */
    fun press(label: String): View {
        val v = key(label)
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, v))
        idle()
        return v
    }

    fun release(v: View) {
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, v))
        idle()
    }

    fun tap(vararg labels: String) = labels.forEach { release(press(it)) }

    /** Taps each character of [word] on its letter key. */
    fun type(word: String) = word.forEach { tap(it.toString()) }

    private fun touch(action: Int, v: View): MotionEvent {
        val now = SystemClock.uptimeMillis()
        return MotionEvent.obtain(now, now, action, v.width / 2f, v.height / 2f, 0)
    }
}
