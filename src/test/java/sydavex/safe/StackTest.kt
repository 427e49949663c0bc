/*
 * Tests the page stack. umum.listintent holds one entry per open page, and the JavaScript calls
 * and the back key must keep it in step with the activities they finish or open. halaman opens
 * numbered page1 pages one after another, and dibuka waits for the next activity a page starts.
 * The tests check that panggilpage takes its target from a tmenu row or else from the JSON, that
 * the jsback forms pop one, two and three pages, and how back behaves with reload, blocking, a web
 * page event or the main page.
 */
package sydavex.safe

import android.content.DialogInterface
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import sydavex.safe.obj.umum

class StackTest : AppTest() {
    /**
     * Opens pages h1 to hN in order, so index 0 is the lowest page and the last index is on top.
     */
    private fun halaman(jumlah: Int) = (1..jumlah).map { buka(page1::class.java, "h$it", "1", "<p>$it</p>") }

    private fun dibuka(page: page1): Intent {
        var next: Intent? = null
        // Polls rather than reading once, as the activity may be started after panggilpage
        // returns.
        tunggu { shadowOf(page).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    @Test
    fun panggilpageOpensTheMenuRowsActivity() {
        sql("insert into tmenu (html, reload, versi, activit) values ('absen', 'true', '4', 'page1refresh')")
        val page = halaman(1)[0]
        // The tmenu row for absen supplies activit, versi and reload, so the JSON needs only html.
        js(page).panggilpage("{\"html\":\"absen\"}")
        val next = dibuka(page)
        assertEquals(page1refresh::class.java.name, next.component!!.className)
        assertEquals("4", next.getStringExtra("versi"))
        assertEquals("absen", umum.listintent.last().pagehtml)
        assertEquals("true", umum.listintent.last().isreload)
    }

    @Test
    fun panggilpageWithoutMenuRowTakesTheJson() {
        val page = halaman(1)[0]
        // With no tmenu row for baru, all four fields come from the JSON.
        js(page).panggilpage("{\"html\":\"baru\",\"reload\":\"false\",\"versi\":\"2\",\"activit\":\"page1datar\"}")
        assertEquals(page1datar::class.java.name, dibuka(page).component!!.className)
        assertEquals("baru", umum.listintent.last().pagehtml)
    }

    @Test
    fun jsbackFormsPopOneTwoAndThreePages() {
        val pages = halaman(5)
        // Counts trace the pops: five pages, jsback leaves 4, jsback2 from the fourth page leaves
        // 2, then a sixth page makes 3 and its jsback3 takes itself and the two below, leaving 0.
        js(pages[4]).jsback()
        assertTrue(pages[4].isFinishing)
        assertEquals(4, umum.listintent.size)
        js(pages[3]).jsback2()
        assertTrue(pages[3].isFinishing && pages[2].isFinishing)
        assertEquals(2, umum.listintent.size)
        buka(page1::class.java, "h6", "1", "<p/>").let { js(it).jsback3(); assertTrue(it.isFinishing) }
        assertTrue(pages[1].isFinishing && pages[0].isFinishing)
        assertEquals(0, umum.listintent.size)
    }

    @Test
    fun backKeyPopsAndReloadsThePageBelowWhenAsked() {
        val (bawah, atas) = halaman(2)
        js(atas).jssetroladsebagian("true")
        atas.onBackPressed()
        // The main looper is idled so that work queued by back runs before the asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(atas.isFinishing)
        assertEquals(1, umum.listintent.size)
        assertEquals("javascript: reloadsebagian('', 'ok', true)", dimuat(bawah))
    }

    @Test
    fun jstobeforescreenReloadsThePagesBelow() {
        val (satu, dua, tiga) = halaman(3)
        // jstobeforescreen reloads the page one below with its arguments, and jstobeforescreen2
        // the page two below.
        js(tiga).jstobeforescreen("v", "k")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("javascript: reloadsebagian('v', 'k', true)", dimuat(dua))
        js(tiga).jstobeforescreen2("w", "k")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("javascript: reloadsebagian('w', 'k', true)", dimuat(satu))
    }

    @Test
    fun setcanbackFalseBlocksBack() {
        val page = halaman(2)[1]
        // With back blocked, the page stays and listintent keeps both entries.
        js(page).setcanback("false")
        page.onBackPressed()
        assertFalse(page.isFinishing)
        assertEquals(2, umum.listintent.size)
    }

    @Test
    fun raisedBackEventGoesToTheWebPage() {
        val page = buka(pageweb::class.java, "http://127.0.0.1/app")
        // With the event raised, back becomes an eventonback call to the web page and the page
        // stays open.
        js(page).setraiseeventback("TRUE")
        page.onBackPressed()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("javascript: window.acm.eventonback('ok', true)", dimuat(page))
        assertFalse(page.isFinishing)
    }

    @Test
    fun backOnTheMainPageAsksThenClosesEveryPage() {
        val (utama, kedua) = halaman(2)
        // isutama = 1 marks this page as the main one, so back asks first instead of popping it.
        utama.isutama = 1
        utama.onBackPressed()
        val tanya = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Apakah Anda Ingin Keluar?", shadowOf(tanya).message)
        // Confirming must finish every page, the one on top too, and empty listintent.
        tanya.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(utama.isFinishing && kedua.isFinishing)
        assertTrue(umum.listintent.isEmpty())
    }
}
