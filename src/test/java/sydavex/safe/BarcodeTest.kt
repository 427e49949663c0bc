/*
 * Drives the barcode bridge of the native and the web page classes. A script asks for a scan,
 * pindai answers the scan request that the page started, and each test checks the callback the
 * page then runs or the toast it shows.
 */
package sydavex.safe

import android.app.Activity
import android.content.Intent
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class BarcodeTest : AppTest() {
    /**
     * Takes the last activity the page started for a result, which must be the scan action. A null
     * hasil answers RESULT_CANCELED with no data; any other value answers RESULT_OK with the text
     * and QR_CODE as format.
     */
    private fun pindai(page: basepage, hasil: String?) {
        val request = shadowOf(page).nextStartedActivityForResult
        assertEquals(Intents.Scan.ACTION, request.intent.action)
        val data = hasil?.let { Intent().putExtra(Intents.Scan.RESULT, it).putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE") }
        shadowOf(page).receiveResult(request.intent, if (hasil == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
    }

    @Test
    fun scanReachesThePage() {
        val page = buka(pagebarcode::class.java, "scan", "1", "<p/>")
        (js(page) as pagebarcode.WebAppInterface).ambilbarcode("B1")
        pindai(page, "INV-'7")
        // The quote in INV-'7 comes back as \' so the single-quoted script argument stays whole.
        assertEquals("javascript: hasilbarcode('B1','INV-\\'7', true)", dimuat(page))
    }

    @Test
    fun webPageScanGoesToAcm() {
        val page = buka(pagebarcodeweb::class.java, "http://127.0.0.1/scan")
        (js(page) as pagebarcodeweb.WebAppInterface).ambilbarcode("B2")
        pindai(page, "123")
        assertEquals("javascript: window.acm.hasilbarcode('B2','123' , true)", dimuat(page))
    }

    @Test
    fun cancelledScanSaysSo() {
        val page = buka(pagebarcode::class.java, "scan", "1", "<p/>")
        (js(page) as pagebarcode.WebAppInterface).ambilbarcode("B3")
        pindai(page, null)
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast())
    }
}
