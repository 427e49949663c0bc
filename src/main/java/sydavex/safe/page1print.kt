/*
 * Shows an HTML page in a WebView and gives it a JavaScript bridge named JSIAndroid, through which
 * the page builds and sends a receipt to an Epson network printer. Page settings come from the
 * newest entry of umum.listintent, the shared page stack, and pressing back pops that entry and
 * can ask the page beneath to reload part of itself. Printing runs in order: prn_awal creates the
 * shared mPrinter and registers this activity as listener, the prn_* calls buffer commands into
 * it, and printdata connects, begins a transaction, checks status and sends. When the printer
 * reports back through onPtrReceive, a background thread ends the transaction and disconnects.
 */
package sydavex.safe

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Vibrator
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebSettings

import com.epson.epos2.Epos2Exception
import com.epson.epos2.printer.Printer
import com.epson.epos2.printer.PrinterStatusInfo
import com.epson.epos2.printer.ReceiveListener


import sydavex.safe.obj.jsandro
import sydavex.safe.obj.pageintent
import sydavex.safe.obj.umum

/**
 * Top-level, so one printer object is shared by every page1print instance and its bridge; it stays
 * null until prn_awal succeeds.
 */
var mPrinter: Printer? = null
// the Epson printer that printdata sends to
var alamatprinter = "TCP:10.10.16.246"

/**
 * As ReceiveListener, this activity gets onPtrReceive after sendData finishes a job.
 */
class page1print : basepage(), ReceiveListener {
    /**
     * Looked up on every access rather than cached.
     */
    private val webview: WebView get() = findViewById(R.id.webview)
    public var gs: GestureDetector? = null
    public var isreload: Boolean = false
    /**
     * A value of 1 marks the root page, where back asks to exit instead of popping the stack.
     */
    public var isutama: Int = 0
    public var versi: String = ""

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.page1)

        var fName = ""

        try {
            // Reads the newest stack entry, so the caller must push it before starting this
            // activity; an empty list throws here and the outer catch skips all setup.
            val vPageintent = umum.listintent.get(umum.listintent.size - 1)

            if (vPageintent.pagehtml != "") {
                fName = vPageintent.pagehtml
            }

            // Only the text "true", in any case, turns reload on; any other value leaves it false.
            if (vPageintent.isreload != "") {
                if (vPageintent.isreload.lowercase() == "true") {
                    isreload = true
                }
            }

            if (vPageintent.versi != "") {
                versi = vPageintent.versi
            }

            if (vPageintent.reloadsebagian != "") {
                if (vPageintent.reloadsebagian.lowercase() == "true") {
                    isreloadsebagian = true
                }
            }

            if (vPageintent.isutama != "") {
                // Non-numeric text makes toInt throw, which skips everything below, including the
                // bridge and page load.
                isutama = vPageintent.isutama.toInt()
            }

            val webSettings: WebSettings = webview.settings
            webSettings.setJavaScriptEnabled(true)

            // Removing first keeps the name bound only to the new vjs below.
            webview.removeJavascriptInterface("JSIAndroid")
            val vjs: WebAppInterface = WebAppInterface()
            webview.addJavascriptInterface(vjs, "JSIAndroid")
            // WebAppInterface() inside the inner class is an ordinary method, not a constructor,
            // so the context is set here instead.
            vjs.setContext(this)
            vjs.setwebactivity(webview)

            setwebview(webview)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            // Loads the page only after the bridge is registered, so page scripts can call
            // JSIAndroid from the start.
            sethtml(fName, versi, this)

            val v = (View.OnTouchListener { v, event ->
                if (gs == null) {
                    // Built on the first touch and reused afterwards; double-tap does anything
                    // only when umum.debugluar is on.
                    gs = GestureDetector(object : GestureDetector.SimpleOnGestureListener() {
                        override fun onDoubleTap(e: MotionEvent): Boolean {
                            if (umum.debugluar) {
                                val vb = getSystemService(VIBRATOR_SERVICE) as Vibrator
                                vb.vibrate(100)

                                var pattern = "page :$fName"

                                AlertDialog.Builder(this@page1print)
                                    .setTitle("SAFE Mobile")
                                    .setMessage(pattern)
                                    .setCancelable(false)
                                    .setPositiveButton(android.R.string.yes,
                                        DialogInterface.OnClickListener { di, i ->
                                            if(dialog != null) {
                                                dialog!!.dismiss()
                                            }
                                        })
                                    .create().show()
                            }
                            return true
                        }
                    })
                }

                gs!!.onTouchEvent(event)
                // Returning false lets the WebView still handle every touch; the detector only
                // watches.
                return@OnTouchListener false
            })

            webview.setOnTouchListener(v)

        } catch (e: Exception) {
        }
    }

    @Override
    public override fun onBackPressed() {
        // When canback is false, back is ignored entirely.
        if (canback == false) {
            return
        }

        if (isutama == 1) {
            AlertDialog.Builder(this)
                .setTitle("SAFE Mobile")
                .setMessage("Apakah Anda Ingin Keluar?")
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, DialogInterface.OnClickListener { dialog, whichButton ->
                    umum.keluar(this)
                }).create().show()
        } else {
            if (isreloadsebagian == true) {
                // size - 2 is the page beneath this one, so at least two entries must exist; its
                // WebView runs reloadsebagian on its own UI thread.
                val vPageintent = umum.listintent.get(umum.listintent.size - 2)
                vPageintent.mcontext!!.runOnUiThread(java.lang.Runnable {
                    vPageintent.mwebview!!.loadUrl("javascript: reloadsebagian('', 'ok', true)")
                });
            }
            // Popped after the reload is scheduled, keeping the stack in step with the open
            // activities.
            umum.listintent.removeAt(umum.listintent.size - 1)
            finish()
        }
    }

    /**
     * Any reported status leads to a disconnect, done on a new thread so neither the callback nor
     * the UI waits on it.
     */
    override fun onPtrReceive(printer: Printer?, p1: Int, status: PrinterStatusInfo?, p2: String?) {
        runOnUiThread {
            Thread {
                disconnectPrinter()
            }.start()
        }
    }
    /**
     * Exceptions are swallowed and printData's result is dropped, so JavaScript gets no outcome.
     */
    public fun print() {
        try {
            printData()
        } catch (e:Exception) {
        }
    }

    public fun print_awal() {
        try {
            // Each call replaces the shared printer, discarding commands buffered in the previous
            // one.
            mPrinter = Printer(10, 0, this)
            mPrinter!!.setReceiveEventListener(this)
        } catch (e:Exception) {
        }
    }

    /**
     * Printable only when status exists and neither connection nor online is FALSE.
     */
    private fun isPrintable(status: PrinterStatusInfo?): Boolean {
        if (status == null) {
            return false
        }

        if (status.connection == Printer.FALSE) {
            return false
        } else if (status.online == Printer.FALSE) {
            return false
        }

        return true
    }
    /**
     * Returns true only when connected with a transaction open; if beginTransaction fails it
     * disconnects so no half-open connection remains.
     */
    private fun connectPrinter(): Boolean {
        var vret = false

        if (mPrinter == null) {
            return vret
        }

        try {
            mPrinter!!.connect(alamatprinter, Printer.PARAM_DEFAULT)
            vret = true
        } catch (e: Exception) {
            return vret
        }


        vret = true
        try {
            mPrinter!!.beginTransaction()
        } catch (e: Exception) {
            vret = false
        }

        if (!vret) {
            try {
                mPrinter!!.disconnect()
            } catch (e: Epos2Exception) {
                return vret
            }
        }

        return vret
    }

    fun disconnectPrinter() {
        if (mPrinter == null) {
            return
        }

        // Each step has its own try, so disconnect still runs when endTransaction fails.
        try {
            mPrinter!!.endTransaction()
        }
        catch (e: Exception) {
        }

        try {
            mPrinter!!.disconnect()
        }
        catch (e: Exception) {
        }

    }

    private fun finalizeObject() {
        if (mPrinter == null) {
            return
        }

        mPrinter!!.clearCommandBuffer()
        mPrinter!!.setReceiveEventListener(null)
        mPrinter = null
    }

    /**
     * After a successful send the connection stays open until onPtrReceive closes it; on failure
     * it disconnects here without ending the transaction.
     */
    private fun printData(): Boolean {
        if (mPrinter == null) {
            return false
        }

        if (!connectPrinter()) {
            return false
        }

        val status = mPrinter!!.status

        if (!isPrintable(status)) {

            try {
                mPrinter!!.disconnect()
            } catch (ex: Exception) {
                // Do nothing
            }

            return false
        }

        try {

            // Sends all commands buffered by the prn_* calls.
            mPrinter!!.sendData(Printer.PARAM_DEFAULT)
        } catch (e: Exception) {

            try {
                mPrinter!!.disconnect()
            } catch (ex: Exception) {
                // Do nothing
            }

            return false
        }

        return true
    }


    /**
     * Page scripts call these as JSIAndroid.name(); every prn_* method except prn_awal needs
     * mPrinter to exist already, or the !! throws into the JavaScript call.
     */
    inner class WebAppInterface : jsandro() {
        fun WebAppInterface() {
            setContext(this@page1print)
        }

        @JavascriptInterface
        fun printdata() {
            print()
        }

        @JavascriptInterface
        @Throws(Epos2Exception::class)
        fun prn_textalign(ialign: String) {
            // Any other value adds no alignment command.
            when(ialign) {
            "left" -> {
                mPrinter!!.addTextAlign(Printer.ALIGN_LEFT);
            }
            "center" -> {
                mPrinter!!.addTextAlign(Printer.ALIGN_CENTER);
            }
            "right" -> {
                mPrinter!!.addTextAlign(Printer.ALIGN_RIGHT);
            }
            }
        }

        @JavascriptInterface
        @Throws(Epos2Exception::class)
        fun prn_textsize(iwidth: Int, iheight: Int) {
            mPrinter!!.addTextSize(iwidth, iheight);
        }

        @JavascriptInterface
        @Throws(Epos2Exception::class)
        fun prn_addtext(ival: String) {
            mPrinter!!.addText(ival);
        }

        @JavascriptInterface
        @Throws(Epos2Exception::class)
        fun prn_cuttext() {
            // CUT_FEED feeds the paper before cutting.
            mPrinter!!.addCut(Printer.CUT_FEED);
        }

        @JavascriptInterface
        @Throws(Epos2Exception::class)
        fun prn_feedline(ijml: Int) {
            // ijml is the number of blank lines to feed.
            mPrinter!!.addFeedLine(ijml);
        }

        @JavascriptInterface
        fun prn_awal() {
            print_awal()
        }

        @JavascriptInterface
        fun jsUserPass(iUsername: String, iPassword: String) {
        }

        @JavascriptInterface
        fun jsVersi(): String {
            // Fixed value reported to the page, not read from the page stack's versi.
            return "3.2"
        }
    }
}
