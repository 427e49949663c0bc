/*
 * Covers how page1 and pageweb get their content. Html cached in tpage is shown when its version
 * matches. Otherwise it is fetched, shown and stored with the requested version, and a failed
 * fetch raises an alert naming the file. umum.debugmode shows the bundled asset, umum.debugluar
 * fetches a copy into workdir/html, and pageweb adds the session values from tumum to its URL.
 * Console lines are written to tlog, and pressing an alert's OK reports its code back to the page.
 */
package sydavex.safe

import android.webkit.ConsoleMessage
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import sydavex.safe.obj.umum

class PageTest : AppTest() {
    /**
     * The html last passed to loadDataWithBaseURL, or null before anything was loaded that way.
     */
    private fun html(page: page1) = shadowOf(web(page)).lastLoadDataWithBaseURL?.data

    @Test
    fun cachedPageOfSameVersionIsShown() {
        // The cached version 3 matches the requested 3, so the page shows the cached html at once,
        // with no wait.
        val page = buka(page1::class.java, "cache", "3", "<p>dari cache</p>")
        assertEquals("<p>dari cache</p>", html(page))
    }

    @Test
    fun missingPageIsFetchedAndKeptWithItsVersion() {
        val page = buka(page1::class.java, "absen", "2")
        tunggu { html(page) != null }
        assertTrue(html(page)!!.contains("Absen"))
        // The stored version is the one requested, 2.
        assertEquals("2", JSONArray(sql("select versi from tpage where kode = 'absen'")).getJSONObject(0).getString("versi"))
    }

    @Test
    fun otherVersionIsFetchedAgain() {
        // Version 1 is cached but 2 is asked for, so the fetched page replaces the old text.
        umum.masterdb!!.simpanhtml("absen", "<p>lama</p>", "1")
        val page = buka(page1::class.java, "absen", "2")
        tunggu { html(page) != null }
        assertTrue(html(page)!!.contains("<h1>Absen</h1>"))
    }

    @Test
    fun fetchErrorShowsAlert() {
        buka(page1::class.java, "tidakada", "1")
        tunggu { ShadowDialog.getLatestDialog() is AlertDialog }
        // The alert names the file as the code with .html added.
        assertTrue(pesanAlert().contains("tidakada.html"))
    }

    @Test
    fun debugmodeShowsBundledAsset() {
        umum.debugmode = true
        val page = buka(page1::class.java, "login.html")
        assertEquals("file:///android_asset/html/login.html", dimuat(page))
    }

    @Test
    fun debugluarFetchesDevCopyIntoWorkdir() {
        umum.debugluar = true
        val page = buka(page1::class.java, "login")
        val file = File(umum.workdir + "html/login")
        tunggu { dimuat(page) == "file://" + file.path }
        assertTrue(file.readText().contains("(dev)"))
    }

    @Test
    fun webPageUrlCarriesTheSession() {
        for ((kode, nilai) in listOf("sid" to "S1", "iduser" to "100", "serversafe" to "SAFE1", "sidsafe" to "SS"))
            sql("insert into tumum values ('$kode', '$nilai')")
        val page = buka(pageweb::class.java, "http://127.0.0.1/app")
        // The values are added after the URL in the order sid, iduser, serversafe, sidsafe, each
        // after a slash.
        assertEquals("http://127.0.0.1/app/S1/100/SAFE1/SS", dimuat(page))
    }

    @Test
    fun consoleLineGoesToTlog() {
        val page = buka(page1::class.java, "cache", "1", "<p/>")
        shadowOf(web(page)).webChromeClient!!.onConsoleMessage(ConsoleMessage("halo", "login.html", 3, ConsoleMessage.MessageLevel.LOG))
        // A console message is stored as the text, then " -- From line ", the line number, " of "
        // and the source.
        assertTrue(sql("select nilai from tlog").contains("halo -- From line 3 of login.html"))
    }

    @Test
    fun alertOkTellsThePageTheCode() {
        val page = buka(page1::class.java, "cache", "1", "<p/>")
        jembatan(page) { it.showmsg("K1", "Tersimpan", "Info") }
        assertEquals("Tersimpan", pesanAlert())
        tekanOk(page)
        // OK answers hasilshowmsg with the code given to showmsg, and showmsgweb answers the same
        // way through window.acm.
        assertEquals("javascript: hasilshowmsg('K1', true)", dimuat(page))
        jembatan(page) { it.showmsgweb("K2", "Tersimpan", "Info") }
        tekanOk(page)
        assertEquals("javascript: window.acm.hasilshowmsg('K2', true)", dimuat(page))
    }
}
