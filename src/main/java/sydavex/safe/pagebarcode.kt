/*
 * Shows a WebView page set up from the newest umum.listintent entry, and adds a QR scan that page
 * script can start. Script calls JSIAndroid.ambilbarcode, which sets umum.isusingwebsite to 0,
 * stores the given code in _kode and calls bacabarcode. bacabarcode launches the ZXing scanner
 * through IntentIntegrator. Back is ignored while canback is false. Otherwise it either confirms
 * leaving on the main page or pops this page's entry. When it pops, it may ask the previous page
 * to run reloadsebagian, dismisses any held dialog and finishes.
 */
package sydavex.safe

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Vibrator
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import com.google.zxing.integration.android.IntentIntegrator
import sydavex.safe.obj.jsandro
import sydavex.safe.obj.umum

class pagebarcode : basepage() {
    private var gs: GestureDetector? = null
    var versi: String = ""
    var isreload: Boolean = false
    var isutama = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.page1)
        var html = ""
        val apageintent = umum.listintent[umum.listintent.size - 1]

        if (apageintent.pagehtml != "") {
            html = apageintent.pagehtml
        }

        if (apageintent.isreload != "") {
            val s = apageintent.isreload.lowercase()
            if ("true" == s) {
                isreload = true
            }
        }

        if (apageintent.versi != "") {
            versi = apageintent.versi
        }


        // As with isreload, only the text true in any case sets isreloadsebagian.
        if (apageintent.reloadsebagian != "") {
            val s = apageintent.reloadsebagian.lowercase()
            if ("true" == s) {
                isreloadsebagian = true
            }
        }

        if (apageintent.isutama != "") {
            // A non-empty value that is not a whole number makes toInt throw and stops onCreate.
            isutama = apageintent.isutama.toInt()
        }
        // The same Context reference goes to both setcontext and sethtml.
        val currentcontext: Context = this
        val webSettings = findViewById<WebView>(R.id.webview).settings
        webSettings.javaScriptEnabled = true


        val wai = WebAppInterface()

        // Registered before sethtml loads the page, so script on the page can call ambilbarcode.
        findViewById<WebView>(R.id.webview).addJavascriptInterface(wai, "JSIAndroid")


        wai!!.setContext(this)
        wai!!.setwebactivity(findViewById<WebView>(R.id.webview))
        setwebview(findViewById<WebView>(R.id.webview))
        setcontext(currentcontext)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            findViewById<WebView>(R.id.webview).setLayerType(View.LAYER_TYPE_HARDWARE, null)
        } else {
            findViewById<WebView>(R.id.webview).setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }


        sethtml(html, versi, currentcontext)
        findViewById<WebView>(R.id.webview).setOnTouchListener(object : View.OnTouchListener {
            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (gs == null) {
                    gs = GestureDetector(object : GestureDetector.SimpleOnGestureListener() {
                        override fun onDoubleTap(e: MotionEvent): Boolean {
                            // Only when umum.debugluar is set does a double tap vibrate and show
                            // the page value.
                            if (umum.debugluar) {
                                val v = getSystemService(VIBRATOR_SERVICE) as Vibrator
                                v.vibrate(100)
                                val ms = "page :$html"
                                AlertDialog.Builder(this@pagebarcode)
                                    .setTitle("SAFE Mobile")
                                    .setMessage(ms)
                                    .setCancelable(false)
                                    .setPositiveButton(android.R.string.yes, object :
                                        DialogInterface.OnClickListener {
                                        override fun onClick(d: DialogInterface, which: Int) {
                                            if (dialog != null) {
                                                dialog!!.dismiss()
                                            }

                                        }
                                    }).create().show()

                            }


                            return true
                        }
                    })
                }
                gs!!.onTouchEvent(event)


                // Returning false after feeding the detector lets the WebView still handle every
                // touch.
                return false
            }
        }
        )

    }

    /**
     * IntentIntegrator starts the scan activity for a result. The outcome therefore comes back
     * through this activity's onActivityResult, not as a return value.
     */
    fun bacabarcode() {
        val scanner = IntentIntegrator(this)

        // Only QR codes are accepted. No beep plays on a match, and the scanned image is kept.
        scanner.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
        scanner.setPrompt("Scan a barcode")
        scanner.setBeepEnabled(false)
        scanner.setBarcodeImageEnabled(true)

        scanner.initiateScan()


    }

    inner class WebAppInterface : jsandro() {
        fun WebAppInterface() {
            setContext(this@pagebarcode)
        }

        @android.webkit.JavascriptInterface
        fun jsUserPass(iUsername: String, iPassword: String) {
            // Don't do anything
        }

        @android.webkit.JavascriptInterface
        fun jsVersi(): String {

            return "3.2"
        }

        /**
         * Page script calls this on a WebView background thread, not the UI thread.
         */
        @android.webkit.JavascriptInterface
        fun ambilbarcode(ikode: String) {
            umum.isusingwebsite = 0
            // The code is saved in _kode before the scanner opens.
            _kode = ikode
            bacabarcode()
        }
    }

    override fun onBackPressed() {

        // While canback is false, every back press is ignored, including on the main page.
        if (!canback) return

        if (isutama == 1) {
            AlertDialog.Builder(this).setTitle("SAFE Mobile").setMessage("Apakah Anda Ingin Keluar?")
                .setNegativeButton(android.R.string.no, null).setPositiveButton(android.R.string.yes,
                    object : DialogInterface.OnClickListener {
                        override fun onClick(d: DialogInterface, which: Int) {
                            // Any held dialog is dismissed before umum.keluar is given this
                            // activity.
                            if (dialog != null) {
                                dialog!!.dismiss()
                            }

                            umum.keluar(this@pagebarcode)

                        }
                    }).create().show()
        } else {

            if (isreloadsebagian) {
                // The entry below the top is the page being returned to, so at least two entries
                // are needed when isreloadsebagian is set.
                val apagebefore = umum.listintent[umum.listintent.size - 2]
                apagebefore.mcontext!!.runOnUiThread {
                    apagebefore.mwebview!!.loadUrl("javascript: reloadsebagian('', 'ok', true)")
                }

            }
            // This page's entry is popped only if the list still has entries.
            if (umum.listintent.size > 0) {
                umum.listintent.removeAt(umum.listintent.size - 1)
            }
            // A held dialog is dismissed before finish, so it does not stay attached to the
            // closing activity.
            if (dialog != null) {
                dialog!!.dismiss()
            }
            finish()

        }

    }
}
