/*
 * Covers page1's document and network bridge: fetching PDFs into umum.workdir, opening and sharing
 * them through the app's file provider, chat and navigation intents, mail over SMTP, raw socket
 * printing and ping. PDFs are served by the Stubs API under /files/. Mail goes to a GreenMail
 * server that kotakSurat starts on a free port and writes into umum's SMTP host and port, and
 * tutup stops it after each test. Each PDF fetch answers the page with the caller's code, the
 * saved path or an empty path, and the outcome.
 */
package sydavex.safe

import android.content.Intent
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import java.io.File
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.Stubs
import sydavex.safe.obj.umum

class DocumentTest : AppTest() {
    private val page by lazy { buka(page1::class.java, "kosong", "1", "<p/>") }
    /**
     * Null unless the test called kotakSurat, and tutup stops it only in that case.
     */
    private var mail: GreenMail? = null

    @After
    fun tutup() {
        mail?.stop()
    }

    /**
     * URL of a file on the Stubs API; berkas("faktur.pdf") gives the base followed by
     * /files/faktur.pdf.
     */
    private fun berkas(nama: String) = Stubs.api().base() + "/files/" + nama

    // A real SMTP server on this machine, and the app's mail settings pointed at it
    private fun kotakSurat(): GreenMail {
        // Port 0 with dynamicPort lets the system pick a free port, so the real port is read from
        // mail.smtp.port after start.
        mail = GreenMail(ServerSetup(0, "127.0.0.1", "smtp").dynamicPort()).also { it.start() }
        umum.smtphost = "127.0.0.1"
        umum.smtpport = mail!!.smtp.port
        return mail!!
    }

    @Test
    fun pdfsAreFetchedIntoTheWorkFolder() {
        js(page).downloadpdf(berkas("faktur.pdf"), "faktur1.pdf", "P")
        // On success the second argument is the full path, workdir followed by the given name.
        assertEquals("javascript: hasilpdf('P','${umum.workdir}faktur1.pdf','sukses', 'ok', true)", tungguJs(page, "hasilpdf"))
        assertTrue(File(umum.workdir, "faktur1.pdf").readText().startsWith("%PDF"))
        js(page).ambilpdfndi(berkas("faktur.pdf"), "faktur2.pdf", "Q")
        assertEquals("javascript: hasilpdfinv('Q','${umum.workdir}faktur2.pdf','sukses', 'ok', true)", tungguJs(page, "hasilpdfinv"))
        js(page).ambilpdfndiweb(berkas("faktur.pdf"), "faktur3.pdf", "R")
        // The web variant answers through window.acm.hasilpdfinv, and only the name and status
        // part of its call is checked.
        assertTrue(tungguJs(page, "window.acm.hasilpdfinv('R'").contains("faktur3.pdf','sukses'"))
        // buatpdfinv returns the fetched content itself rather than a saved path.
        assertTrue(js(page).buatpdfinv(berkas("faktur.pdf")).startsWith("%PDF"))
    }

    // A PDF that cannot be had reaches the page as the error, with the progress gone
    @Test
    fun pdfThatCannotBeFetchedTellsThePage() {
        // A refused connection and a missing file are each reported with an empty path and the
        // error text: ConnectException for the first, code=404 for the second.
        js(page).downloadpdf("http://127.0.0.1:9/faktur.pdf", "x.pdf", "P")
        assertTrue(tungguJs(page, "hasilpdf('P',''").contains("ConnectException"))
        js(page).downloadpdf(berkas("tidakada.pdf"), "x.pdf", "P2")
        assertTrue(tungguJs(page, "hasilpdf('P2',''").contains("code=404"))
        js(page).ambilpdfndi("http://127.0.0.1:9/faktur.pdf", "x.pdf", "Q")
        assertTrue(tungguJs(page, "hasilpdfinv('Q',''").contains("ConnectException"))
        js(page).ambilpdfndi(berkas("tidakada.pdf"), "x.pdf", "Q2")
        assertTrue(tungguJs(page, "hasilpdfinv('Q2',''").contains("code=404"))
        // After the four failures the progress dialog is closed and no x.pdf is left in workdir.
        assertTrue(!page.dialog!!.isShowing && !File(umum.workdir, "x.pdf").exists())
    }

    @Test
    fun bukapdfOpensAViewerThroughTheProvider() {
        val pdf = File(umum.workdir, "lihat.pdf").apply { writeText("%PDF-1.4") }
        (js(page) as page1.WebAppInterface).bukapdf(pdf.path)
        val intent = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/pdf", intent.type)
        assertEquals("sydavex.safe.provider", intent.data!!.authority)
    }

    @Test
    fun whatsappAndMapsIntents() {
        val pdf = File(umum.workdir, "kirim.pdf").apply { writeText("%PDF-1.4") }
        // The number loses its dash, so 0812-345 becomes 0812345 before the jid suffix, and the
        // PDF goes as EXTRA_STREAM through the same provider.
        js(page).sharepdfwa(pdf.path, "0812-345")
        val share = shadowOf(page).nextStartedActivity
        assertEquals("com.whatsapp", share.`package`)
        assertEquals("0812345@s.whatsapp.net", share.getStringExtra("jid"))
        assertEquals("sydavex.safe.provider", share.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.authority)
        // The text with &, # and spaces must come back whole as the text query parameter, so it
        // has to be encoded into the URI.
        jembatan(page) { it.kirimwamessage("Tagihan air & listrik #INV-8", "+62812") }
        val wa = shadowOf(page).nextStartedActivity.data!!
        assertEquals("+62812", wa.getQueryParameter("phone"))
        assertEquals("Tagihan air & listrik #INV-8", wa.getQueryParameter("text"))
        js(page).navigation("-6.2,106.8")
        assertEquals("google.navigation:q=-6.2,106.8", shadowOf(page).nextStartedActivity.dataString)
        // A position of 0,0 counts as no location and only shows a toast.
        js(page).navigation("0,0")
        assertEquals("Data lokasi kosong", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun emailGoesOutOverSmtpWithItsAttachment() {
        val mail = kotakSurat()
        val lampiran = File(umum.workdir, "nota.pdf").apply { writeText("%PDF-1.4") }
        js(page).kirimemail("Terlampir nota", "budi@safe.test", "Nota 1", lampiran.path)
        assertEquals("javascript: hasilemail('Nota 1','true', 'ok', true)", dimuat(page))
        val terima = mail.receivedMessages.single()
        assertEquals("Nota 1", terima.subject)
        // The attachment is found by its filename in the raw MIME message.
        assertTrue(com.icegreen.greenmail.util.GreenMailUtil.getWholeMessage(terima).contains("filename=nota.pdf"))
    }

    @Test
    fun emailWithoutServerAnswersFalse() {
        umum.smtphost = "127.0.0.1"
        // Opening and closing a ServerSocket on port 0 gives a port nothing listens on, so the
        // send fails and the page gets 'false'.
        umum.smtpport = ServerSocket(0).use { it.localPort }
        js(page).kirimemail("isi", "budi@safe.test", "Nota 2", "")
        assertEquals("javascript: hasilemail('Nota 2','false', 'ok', true)", dimuat(page))
    }

    @Test
    fun einvoiceEmailGoesThroughTheServer() {
        val mail = kotakSurat()
        // The Stubs API's own mail goes to the same GreenMail port, so the message it sends lands
        // in the same box.
        Stubs.api().smtpPort = umum.smtpport
        val jawab = js(page).kirimeaileinv("{\"to\":\"sari@safe.test\",\"subject\":\"e-Invoice 7\",\"body\":\"faktur\"}")
        assertTrue(jawab.contains("\"http_status\":200"))
        assertEquals("e-Invoice 7", mail.receivedMessages.single().subject)
    }

    @Test
    fun socketAndZebraTextReachTheListener() {
        ServerSocket(0).use { server ->
            js(page).kirimsocket("127.0.0.1:${server.localPort}", "HALO")
            assertEquals("HALO", server.accept().use { it.getInputStream().readBytes().decodeToString() })
            // printzebra takes only the host; its port comes from umum.portzebra.
            umum.portzebra = server.localPort
            js(page).printzebra("127.0.0.1", "^XA^FDSAFE^FS^XZ")
            assertEquals("^XA^FDSAFE^FS^XZ", server.accept().use { it.getInputStream().readBytes().decodeToString() })
        }
        // The same freed-port method makes the connection fail, and the page shows a toast
        // starting with "Error, ".
        js(page).kirimsocket("127.0.0.1:${ServerSocket(0).use { it.localPort }}", "X")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error, "))
    }

    @Test
    fun pingAnswersThePage() {
        jembatan(page) { it.ping("127.0.0.1") }
        assertEquals("javascript: hasilping('127.0.0.1','true', 'ok', true)", dimuat(page))
        // The .invalid top-level domain is reserved and never resolves, so the ping answers
        // 'false'.
        jembatan(page) { it.ping("nohost.invalid") }
        assertEquals("javascript: hasilping('nohost.invalid','false', 'ok', true)", dimuat(page))
    }
}
