/*
 * Tests how MainActivity picks the first page from the tumum table. mulai builds MainActivity and
 * waits for the intent it starts, and masuk seeds a saved session whose login date decides the
 * path. With no session the login page opens and the token is sent, while a login from today goes
 * straight to the tmenu row marked utama. An older login fetches a new sidsafe and the menu from
 * the server. If that fetch fails or brings no utama row, the session is cleared and login opens
 * under an alert.
 */
package sydavex.safe

import android.content.Intent
import androidx.appcompat.app.AlertDialog
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.Stubs
import sydavex.safe.obj.umum

class StartTest : AppTest() {
    /**
     * Polls for the intent rather than reading it once, as the start may come after setup()
     * returns.
     */
    private fun mulai(): Pair<MainActivity, Intent> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var next: Intent? = null
        tunggu { shadowOf(main).nextStartedActivity?.also { next = it } != null }
        return main to next!!
    }

    private fun masuk(tgl: String) {
        // Seeds tumum with sid, serversafe, iduser and tgllogin; only the date in tgllogin differs
        // between tests.
        sql("insert into tumum values ('sid', 'SID-100')")
        sql("insert into tumum values ('serversafe', 'SAFE1')")
        sql("insert into tumum values ('iduser', '100')")
        sql("insert into tumum values ('tgllogin', '$tgl 08:00:00')")
    }

    @Test
    fun emptyDbOpensLoginAndSendsToken() {
        val (_, next) = mulai()
        assertEquals(page1::class.java.name, next.component!!.className)
        assertEquals("login", umum.listintent.last().pagehtml)
        // The token is sent after start-up, so the test waits for umum.fcmid to be filled before
        // reading the server's tokenfcm table.
        tunggu { umum.fcmid != "" }
        val token = Stubs.api().sql(umum.serverdb, "select token from tokenfcm")
        assertTrue(token, token.contains(umum.fcmid))
    }

    @Test
    fun startClearsTheLogAndFilesOlderThanThreeDaysOutsideHtml() {
        umum.masterdb!!.insertlog("20260101", "lama")
        // 4 days in milliseconds is 4*24*3600*1000 = 345,600,000; lama.jpg and html/login get that
        // age, while baru.jpg keeps the present one.
        val lama = System.currentTimeMillis() - 4L * 24 * 3600 * 1000
        val foto = java.io.File(umum.workdir, "lama.jpg").apply { writeText("x"); setLastModified(lama) }
        val baru = java.io.File(umum.workdir, "baru.jpg").apply { writeText("x") }
        val html = java.io.File(umum.workdir, "html/login").apply { parentFile.mkdirs(); writeText("x"); setLastModified(lama) }
        mulai()
        // The log row inserted above must be gone, leaving tlog empty.
        assertEquals("", sql("select * from tlog"))
        // Only the old file outside html is deleted; the equally old html/login stays.
        assertTrue(!foto.exists() && baru.exists() && html.exists())
    }

    @Test
    fun loggedInTodayOpensMainMenuRow() {
        masuk(SimpleDateFormat("yyyy-MM-dd").format(Date()))
        sql("insert into tmenu (urut, html, reload, versi, activit, kodetampil) values (1, 'utama', 'false', '1', 'pagemenu1', 'utama')")
        val (_, next) = mulai()
        assertEquals(pagemenu1::class.java.name, next.component!!.className)
        assertEquals("utama", next.getStringExtra("html"))
        // iduser joins the tumum iduser and serversafe with an underscore: 100 and SAFE1 give
        // 100_SAFE1.
        assertEquals("100_SAFE1", umum.iduser)
    }

    @Test
    fun loggedInYesterdayTakesSidsafeAndMenu() {
        masuk("2000-01-01")
        val (_, next) = mulai()
        assertEquals(pagemenu1::class.java.name, next.component!!.className)
        // The new sidsafe, SAFE-SID-100 here, is stored in the master table, and the server's menu
        // rows, Absen among them, fill tmenu.
        assertEquals("SAFE-SID-100", umum.bacaumummaster("sidsafe"))
        assertTrue(sql("select nama from tmenu").contains("Absen"))
    }

    @Test
    fun menuWithoutAMainRowShowsAlertAndLogin() {
        masuk("2000-01-01")
        // This changes the server's data, so the finally block puts it back for the other tests.
        Stubs.api().sql(umum.serverdb, "update menu set kodetampil = 'menu' where idmenu = 'M01'")
        try {
            val (_, next) = mulai()
            assertEquals(page1::class.java.name, next.component!!.className)
            assertEquals("", umum.bacaumummaster("sid"))
            assertTrue(ShadowDialog.getLatestDialog() is AlertDialog)
        } finally {
            Stubs.api().sql(umum.serverdb, "update menu set kodetampil = 'utama' where idmenu = 'M01'")
        }
    }

    @Test
    fun serverErrorShowsAlertAndLogin() {
        masuk("2000-01-01")
        umum.myrestpi._alamat1 = "http://127.0.0.1:9/safeapi/andro"
        // Both addresses fail, so no fallback can rescue the start.
        umum.myrestpi._alamat2 = umum.myrestpi._alamat1
        val (_, next) = mulai()
        assertEquals(page1::class.java.name, next.component!!.className)
        assertEquals("", umum.bacaumummaster("sid"))
        assertTrue(ShadowDialog.getLatestDialog() is AlertDialog)
    }
}
