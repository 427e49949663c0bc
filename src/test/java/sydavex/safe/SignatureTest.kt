/*
 * Tests the signature screen. jssignature from the page starts fsignature for a result, and the
 * test builds that activity from the started intent and draws a stroke on it with gores. It checks
 * that clear empties the pad and disables save, and that save finishes the screen and makes the
 * page load setsignature with a saved file's path and the TTD id.
 */
package sydavex.safe

import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import com.github.gcacace.signaturepad.views.SignaturePad
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SignatureTest : AppTest() {
    private fun gores(pad: SignaturePad) {
        val t = SystemClock.uptimeMillis()
        // Four points make one stroke: DOWN at the first, MOVE for the middle two and UP at the
        // last, each 20 ms after the one before.
        for ((i, xy) in listOf(10f to 10f, 60f to 40f, 120f to 90f, 160f to 60f).withIndex()) {
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; 3 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, xy.first, xy.second, 0))
        }
    }

    @Test
    fun signatureIsSavedAndHandedToThePage() {
        val page = buka(page1::class.java, "kosong", "1", "<p/>")
        jembatan(page) { it.jssignature("TTD") }
        // The shadow only records the started intent, so the test builds a real fsignature from
        // that intent with Robolectric.
        val sig = Robolectric.buildActivity(fsignature::class.java, shadowOf(page).nextStartedActivityForResult.intent).setup().get()
        val pad = sig.findViewById<SignaturePad>(R.id.signature_pad)
        gores(pad)
        assertTrue(sig.findViewById<Button>(R.id.save_button).isEnabled)
        sig.findViewById<Button>(R.id.clear_button).performClick()
        assertTrue(pad.isEmpty)
        assertFalse(sig.findViewById<Button>(R.id.save_button).isEnabled)
        gores(pad)
        sig.findViewById<Button>(R.id.save_button).performClick()
        val panggil = dimuat(page)!!
        assertTrue(panggil, panggil.startsWith("javascript: setsignature('") && panggil.endsWith("', 'TTD', true)"))
        // The path is the first quoted argument of setsignature; the file there must exist and not
        // be empty.
        assertTrue(File(panggil.substringAfter("setsignature('").substringBefore("'")).length() > 0)
        assertTrue(sig.isFinishing)
    }
}
