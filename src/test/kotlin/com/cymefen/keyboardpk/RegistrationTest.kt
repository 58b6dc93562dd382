/*
 * Asks the package manager which services answer the input-method intent. It expects exactly one:
 * KeyboardPKIME, guarded by BIND_INPUT_METHOD, with metadata pointing at R.xml.method.
 */
package com.cymefen.keyboardpk

import android.content.Intent
import android.content.pm.PackageManager
import android.view.inputmethod.InputMethod
import android.view.inputmethod.InputMethodInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    @Test
    fun androidListsTheServiceAsAKeyboard() {
        val context = RuntimeEnvironment.getApplication()
        val found = context.packageManager.queryIntentServices(
            Intent(InputMethod.SERVICE_INTERFACE), PackageManager.GET_META_DATA)
        assertEquals(1, found.size)
        val service = found[0].serviceInfo
        assertEquals(KeyboardPKIME::class.java.name, service.name)
        assertEquals(android.Manifest.permission.BIND_INPUT_METHOD, service.permission)
        assertEquals(R.xml.method, service.metaData.getInt(InputMethod.SERVICE_META_DATA))
        // Building InputMethodInfo reads that XML, so the test also fails if Android cannot parse
        // it as an input method.
        assertEquals(KeyboardPKIME::class.java.name, InputMethodInfo(context, found[0]).serviceName)
    }
}
