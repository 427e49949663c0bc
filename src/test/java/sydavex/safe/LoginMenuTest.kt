/*
 * Follows login into the menu. setiduser stores the user in umum, panggilmenu loads a session's
 * menu into tmenu and answers "true" or "false", and the navigation calls start pagemenu1 or page1
 * with the html name as an extra. panggildb takes an itemsp holding a query and a server db and
 * stores the rows, or shows an alert when there are none. The last test feeds pagemenu1 a JSON
 * menu and follows a tapped cell into the page1 it starts, whose html comes from the master db by
 * name.
 */
package sydavex.safe

import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import sydavex.safe.obj.itemsp
import sydavex.safe.obj.umum

class LoginMenuTest : AppTest() {
    /**
     * Gives panggildb a query and a server db name in the form of an itemsp.
     */
    class menusql(val sqlsyntax: String, val serverdb: String) : itemsp()

    @Test
    fun loginTakesMenuThenOpensMainPage() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        /**
         * The test waits until MainActivity's setup has put entries in umum.listintent, then opens
         * the login page.
         */
        tunggu { umum.listintent.isNotEmpty() }
        val login = buka(page1::class.java, "login", "1", "<p/>")
        js(login).setiduser("100_SAFE1")
        assertEquals("100_SAFE1", umum.iduser)
        assertEquals("true", js(login).panggilmenu("SID-100"))
        /**
         * The menu for SID-100 lands in tmenu as Beranda then Absen when ordered by urut.
         */
        assertEquals("Beranda,Absen", org.json.JSONArray(sql("select nama from tmenu order by urut")).let { a -> (0 until a.length()).joinToString(",") { a.getJSONObject(it).getString("nama") } })
        /**
         * Cleared so the next started activity seen is the one panggilutamadarilogin starts; it is
         * started from MainActivity, not from the login page.
         */
        shadowOf(main).clearNextStartedActivities()
        js(login).panggilutamadarilogin()
        tunggu { shadowOf(main).peekNextStartedActivity() != null }
        val next = shadowOf(main).nextStartedActivity
        assertEquals(pagemenu1::class.java.name, next.component!!.className)
        assertEquals("utama", next.getStringExtra("html"))
        js(login).panggillogin()
        tunggu { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals("login", shadowOf(main).nextStartedActivity.getStringExtra("html"))
    }

    @Test
    fun unknownSessionHasNoMenu() {
        val login = buka(page1::class.java, "login", "1", "<p/>")
        assertEquals("false", js(login).panggilmenu("SID-TIDAKADA"))
    }

    @Test
    fun panggildbStoresTheMenuOrSaysThereIsNone() {
        val login = buka(page1::class.java, "login", "1", "<p/>")
        js(login).panggildb(menusql("select * from menu where iduser = '100'", umum.serverdb))
        assertTrue(sql("select html from tmenu").contains("absen"))
        js(login).panggildb(menusql("select * from menu where iduser = 'x'", umum.serverdb))
        // A query with no rows stores nothing and shows this alert instead.
        assertEquals("Tidak ada Menu, Hubungi IT", pesanAlert())
    }

    @Test
    fun menuGridShowsRowsAndTapOpensTheirPage() {
        val page = Robolectric.buildActivity(pagemenu1::class.java).also {
            // The utama entry in listintent and its saved html are put in place before setup, so
            // the menu page has content to load.
            umum.listintent.add(sydavex.safe.obj.pageintent().apply { pagehtml = "utama"; versi = "1" })
            umum.masterdb!!.simpanhtml("utama", "<p/>", "1")
        }.setup().get()
        val rows = (1..3).joinToString(",") { "{\"html\":\"m$it\",\"activit\":\"page1\",\"reload\":\"false\",\"versi\":\"1\",\"gbr\":\"rumah\",\"nama\":\"Menu $it\"}" }
        (js(page, R.id.webviewmenu) as pagemenu1.WebAppInterface).loadmenu("[$rows]")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val grid = page.findViewById<GridView>(R.id.gvMenu)
        assertEquals(3, grid.adapter.count)
        // the page loading its menu again, as on a reload, gets the same grid
        (js(page, R.id.webviewmenu) as pagemenu1.WebAppInterface).loadmenu("[$rows]")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Loading the same three rows again still gives three cells, so loadmenu replaces the
        // grid's items rather than adding to them.
        assertEquals(3, grid.adapter.count)
        // Position 1 is the second row, Menu 2. Tapping its image puts an entry for m2 at the end
        // of listintent and starts page1.
        val cell = grid.adapter.getView(1, null, grid)
        assertEquals("Menu 2", cell.findViewById<TextView>(R.id.tvName).text.toString())
        cell.findViewById<ImageView>(R.id.imgMenu).performClick()
        val next = shadowOf(page).nextStartedActivity
        assertEquals(page1::class.java.name, next.component!!.className)
        assertEquals("m2", umum.listintent.last().pagehtml)
        // The started intent is run as a real activity after m2's html is saved, to check that
        // page1 shows that html.
        val opened = Robolectric.buildActivity(page1::class.java, next).also { umum.masterdb!!.simpanhtml("m2", "<p>m2</p>", "1") }.setup().get()
        assertEquals("<p>m2</p>", shadowOf(web(opened)).lastLoadDataWithBaseURL.data)
    }
}
