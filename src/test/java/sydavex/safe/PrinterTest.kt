/*
 * Checks that the page1print JavaScript calls, once printdata runs, send one ESC/POS byte stream
 * to a local ServerSocket whose port is put in alamatprinter.
 */
package sydavex.safe

import java.net.ServerSocket
import org.junit.Assert.assertArrayEquals
import org.junit.Test

class PrinterTest : AppTest() {
    @Test
    fun receiptIsPrintedOnTheEpsonPrinter() {
        ServerSocket(0).use { printer ->
            alamatprinter = "TCP:127.0.0.1:${printer.localPort}"
            var diterima: ByteArray? = null
            // readBytes returns only at end of stream, so reading runs on its own thread while the
            // test drives the page.
            Thread { diterima = printer.accept().use { it.getInputStream().readBytes() } }.start()
            val page = buka(page1print::class.java, "nota", "1", "<p/>")
            val js = js(page) as page1print.WebAppInterface
            js.prn_awal()
            js.prn_textalign("center")
            js.prn_textsize(2, 2)
            js.prn_addtext("TOTAL 10\n")
            js.prn_feedline(2)
            js.prn_cuttext()
            js.printdata()
            tunggu { diterima != null }
            // Traced through the Printer class under stubs, addTextSize(2, 2) gives
            // ((2-1)<<4)|(2-1) = 0x11, and 1D 56 42 00 is its cut.
            assertArrayEquals(byteArrayOf(0x1B, 0x61, 1, 0x1D, 0x21, 0x11) + "TOTAL 10\n".toByteArray() +
                byteArrayOf(0x1B, 0x64, 2, 0x1D, 0x56, 0x42, 0), diterima)
        }
    }
}
