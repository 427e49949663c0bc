/*
 * Tests the page's server calls, which send a JSON body of sqlsyntax and serverdb and get an
 * answer whose rows sit under data.nilai.Table. The sync forms return that answer; the async forms
 * take an id, and the test waits with tungguJs for the page to load a hasil call carrying that id
 * and the answer. Some tests point umum.myrestpi._alamat1 at a local address on port 9 so that the
 * first address fails. Stubs.api() is also queried directly to check what a write left on the
 * server.
 */
package sydavex.safe

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.Stubs
import sydavex.safe.obj.umum

class ServerTest : AppTest() {
    /**
     * Every call here targets serverdb HR; only the statement changes.
     */
    private fun body(sql: String) = JSONObject().put("sqlsyntax", sql).put("serverdb", "HR").toString()

    /**
     * Throws when the answer is the error form, which has no data object, so a test that reads
     * rows also asserts success.
     */
    private fun rows(answer: String) = JSONObject(answer).getJSONObject("data").getJSONObject("nilai").getJSONArray("Table")

    private val page by lazy { buka(page1::class.java, "kosong", "1", "<p/>") }

    @Test
    fun readFormsAnswerWithTheRows() {
        val sql = body("select nama from pegawai where nopek = '200'")
        // All five sync forms must return the same row, so they share one answer shape.
        for (answer in listOf(js(page).readserver(sql), js(page).readoracle(sql), js(page).gettsql(sql), js(page).loginsql(sql), js(page).readplsql(sql)))
            assertEquals("Sari", rows(answer).getJSONObject(0).getString("nama"))
    }

    @Test
    fun asyncFormsHandTheAnswerToThePage() {
        val sql = body("select count(*) as n from pegawai")
        skrip(page, "readserverasync", "A", sql)
        assertTrue(tungguJs(page, "hasilreadserverasync('A','{").contains("\"n\":2"))
        skrip(page, "gettsqlasync", "B", sql)
        assertTrue(tungguJs(page, "hasilgettsqlasync('B'").contains("\"n\":2"))
        skrip(page, "readoracleasync", "C", sql)
        assertTrue(tungguJs(page, "hasilreadoracleasync('C'").contains("\"n\":2"))
        skrip(page, "loginsqlasync", "D", sql)
        assertTrue(tungguJs(page, "hasilloginsqlasync('D'").contains("\"n\":2"))
        skrip(page, "readplsqlasync", "E", sql)
        assertTrue(tungguJs(page, "hasilreadplsqlasync('E'").contains("\"n\":2"))
        // an apostrophe in the answer stays inside the script's string
        skrip(page, "readserverasync", "F", body("select 'O''Brien' as nama"))
        // The SQL literal 'O''Brien' yields O'Brien; it must reach the script escaped as O\'Brien,
        // or the apostrophe would end the quoted argument early.
        assertTrue(tungguJs(page, "hasilreadserverasync('F'").contains("\"nama\":\"O\\'Brien\""))
    }

    @Test
    fun readplsqlFallsBackToTheNextAddress() {
        umum.myrestpi._alamat1 = "http://127.0.0.1:9/safeapi/andro"
        // Two rows still come back although _alamat1 fails, so readplsql has gone on to another
        // address; gettsql, in the next test, answers the error instead.
        assertEquals(2, rows(js(page).readplsql(body("select * from pegawai"))).length())
    }

    @Test
    fun unreachableServerAnswersTheErrorJson() {
        umum.myrestpi._alamat1 = "http://127.0.0.1:9/safeapi/andro"
        val answer = JSONObject(js(page).gettsql(body("select 1")))
        // The failure is not thrown: the call returns JSON with meta.http_status 422 and an error
        // message naming the address it tried.
        assertEquals(422, answer.getJSONObject("meta").getInt("http_status"))
        assertTrue(answer.getJSONArray("errors").getJSONObject(0).getString("message").contains("127.0.0.1"))
    }

    @Test
    fun badSqlAnswersTheServersError() {
        val answer = JSONObject(js(page).readserver(body("select * from tidakada")))
        assertEquals(422, answer.getJSONObject("meta").getInt("http_status"))
    }

    @Test
    fun ambilecm7hGivesThePlsqlOfTheCode() {
        assertEquals("begin kirim_ecm7h; end;", js(page).ambilecm7h("ECM7H"))
        // a code with no row fails without leaving the progress up
        assertTrue(runCatching { js(page).ambilecm7h("TIDAKADA") }.isFailure)
        assertFalse(page.dialog!!.isShowing)
    }

    @Test
    fun saveoracleWritesOnTheServer() {
        js(page).saveoracle(body("insert into pegawai values ('300', 'Tono', null)"))
        js(page).saveoracleasync("S", body("update pegawai set nama = 'Toni' where nopek = '300'"))
        assertTrue(tungguJs(page, "hasilsaveoracleasync('S'").contains("\"rows\":1"))
        // Reading straight from Stubs.api() shows both writes reached the server, not just that
        // the calls replied.
        assertEquals("Toni", rows(Stubs.api().sql("HR", "select nama from pegawai where nopek = '300'")).getJSONObject(0).getString("nama"))
    }

    @Test
    fun getwebpajakHandsThePageText() {
        js(page).getwebpajak(Stubs.api().base() + "/files/pajak.html")
        assertTrue(tungguJs(page, "hasilwebpajak(").contains("NPWP 01.234.567.8-901.000 terdaftar"))
    }
}
