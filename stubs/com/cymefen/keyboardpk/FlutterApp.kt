// Stand-in for the product's Flutter app, which is not in this repository: it writes what the
// keyboard reads (the theme, the auto-correct switch and saved clips) to the same store, file,
// table and key names. Compiled with the tests only.
package com.cymefen.keyboardpk

import android.content.Context

object FlutterApp {
    private fun prefs(context: Context) = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    fun saveTheme(context: Context, name: String) = prefs(context).edit().putString("flutter.kb_theme", name).commit()

    fun saveAutoCorrect(context: Context, on: Boolean) = prefs(context).edit().putBoolean("flutter.auto_correct", on).commit()

    fun saveClip(context: Context, text: String) {
        val db = context.openOrCreateDatabase("clipboard.db", Context.MODE_PRIVATE, null)
        db.execSQL("CREATE TABLE IF NOT EXISTS clips (id INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT)")
        db.execSQL("INSERT INTO clips (text) VALUES (?)", arrayOf(text))
        db.close()
    }
}
