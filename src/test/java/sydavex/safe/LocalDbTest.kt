/*
 * Runs SQL through page1's bridge on the master database and on transaction databases the page
 * describes, and also covers the log upload and the clock. A transaction database is built from
 * the table scripts and names added before setnamadb. Results come back as a JSON array of rows
 * with every value as a string, or an empty string when there are no rows. The async variants pass
 * the same JSON to a page callback together with the caller's code.
 */
package sydavex.safe

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import standin.Stubs
import sydavex.safe.obj.umum

class LocalDbTest : AppTest() {
    private val page by lazy { buka(page1::class.java, "kosong", "1", "<p/>") }

    @Test
    fun readlocalmasterRunsSqlOnTheMasterDb() {
        js(page).readlocalmaster("insert into thelp1 (field0, field1) values ('a', 'b')")
        // The id 1 shows thelp1 starts empty here, and the numbers come back as strings.
        assertEquals("[{\"id\":\"1\",\"field0\":\"a\",\"field1\":\"b\"}]", js(page).readlocalmaster("select id, field0, field1 from thelp1"))
        js(page).readlocalmaster("delete from thelp1")
        // No rows gives an empty string, not [].
        assertEquals("", js(page).readlocalmaster("select * from thelp1"))
        js(page).readlocalmasterasync("K", "select count(*) as n from tmenu")
        assertEquals("javascript: hasilreadlocalmaster('K','[{\"n\":\"0\"}]', 'ok', true)", tungguJs(page, "hasilreadlocalmaster"))
    }

    @Test
    fun transactionDbIsCreatedWithThePagesTables() {
        jembatan(page) {
            it.addsqltable("create table tjual (kode text, jumlah int)")
            it.addnamatable("tjual")
            it.setnamadb("jual.db")
            // The order matters: tables and names first, then setnamadb, then queries, which run
            // on the database just named.
            it.readlocaltrans("insert into tjual values ('X', 3)")
        }
        assertEquals("[{\"kode\":\"X\",\"jumlah\":\"3\"}]", jembatan(page) { it.readlocaltrans("select * from tjual") })
        jembatan(page) { it.readlocaltransasync("T", "select jumlah from tjual") }
        assertEquals("javascript: hasilreadlocaltransasync('T','[{\"jumlah\":\"3\"}]', 'ok', true)", tungguJs(page, "hasilreadlocaltransasync"))
        assertTrue(app.getDatabasePath("jual.db").exists())
        // A second name is a second database, made with the tables listed for it
        jembatan(page) {
            it.addsqltable("create table tstok (kode text, sisa int)")
            it.addnamatable("tstok")
            it.setnamadb("gudang.db")
            it.readlocaltrans("insert into tstok values ('Y', 7)")
        }
        assertEquals("[{\"sisa\":\"7\"}]", jembatan(page) { it.readlocaltrans("select sisa from tstok") })
        assertTrue(app.getDatabasePath("gudang.db").exists())
    }

    @Test
    fun kirimlogSendsTheLogToTheServer() {
        umum.androidid = "dev1"
        // kirimlog uploads the master log to the Stubs store as user/log_ followed by androidid,
        // an underscore and umum.dbutama, here log_dev1_ plus the db name.
        umum.masterdb!!.insertlog("20260101", "baris log")
        js(page).kirimlog()
        tunggu { ShadowToast.getLatestToast() != null }
        val sent = File(Stubs.store(), "user/log_dev1_" + umum.dbutama)
        assertTrue(sent.exists())
        // The server's JSON answer is shown as a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("\"http_status\":200"))
    }

    @Test
    fun jamskrIsTheTimeNow() {
        // Only the first 16 characters, up to the minute, are compared, so the seconds do not
        // matter.
        assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date()), js(page).jamskr().substring(0, 16))
    }
}
