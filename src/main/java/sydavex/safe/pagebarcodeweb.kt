/*
 * Shows a web page in a WebView, lets that page start a QR code scan through a JavaScript bridge,
 * and manages back navigation across a shared page stack. onCreate reads its parameters from the
 * newest entry in umum.listintent, configures the WebView and registers WebAppInterface as
 * JSIAndroid. It then appends session and server values to the page path and loads it. A script
 * calling ambilbarcode stores a code and launches the scanner. onBackPressed either ignores the
 * key, hands it to the page, asks before leaving the app, or pops this page's stack entry and
 * finishes.
 */
package sydavex.safe

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Vibrator
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView

import com.google.zxing.integration.android.IntentIntegrator

import sydavex.safe.obj.jsandro
import sydavex.safe.obj.pageintent
import sydavex.safe.obj.umum

class pagebarcodeweb ( ) : basepage()  {
    var gs: GestureDetector? = null
    /**
     * A value of 1 marks this as the main page, so back asks for confirmation and exits the app
     * instead of returning to an earlier page.
     */
    var isutama : Int = 0
    var isreload : Boolean = false
    var versi : String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.page1)

        var html = ""
        // The newest entry in umum.listintent holds this page's parameters, so the caller must
        // push it before starting this activity; an empty list makes get(-1) throw.
        val pageintent = umum.listintent.get(umum.listintent.size-1)
        if(pageintent.pagehtml!="") {
            html = pageintent.pagehtml
        }
        if(pageintent.isreload!="") {
            // The check ignores case, so "TRUE" or "True" sets the flag, and any other non-empty
            // text leaves it false.
            val tipe = (pageintent.isreload).toLowerCase()
            if (tipe == "true") {
                isreload = true
            }
        }
        if(pageintent.versi!="") {
            versi = pageintent.versi
        }
        if(pageintent.reloadsebagian!="") {
            val tipe = (pageintent.reloadsebagian).toLowerCase()
            if (tipe == "true") {
                isreloadsebagian = true
            }
        }
        if(pageintent.isutama!="") {
            // Parsed with toInt, so a non-numeric value such as "yes" throws
            // NumberFormatException.
            isutama = pageintent.isutama.toInt()
        }

        findViewById<WebView>(R.id.webview).getSettings().setJavaScriptEnabled(true);
        findViewById<WebView>(R.id.webview).getSettings().setGeolocationEnabled(true);
        findViewById<WebView>(R.id.webview).getSettings()
            .setSupportMultipleWindows(true)

        if (Build.VERSION.SDK_INT < 19) {
            // An explicit database path is set only below API 19.
            findViewById<WebView>(R.id.webview).getSettings().setDatabasePath(mContext!!.applicationContext.filesDir.absolutePath)
        }

        if (Build.VERSION.SDK_INT < 18) {
        }

        findViewById<WebView>(R.id.webview).getSettings().setDomStorageEnabled(true);
        findViewById<WebView>(R.id.webview).getSettings().setDatabaseEnabled(true);
        findViewById<WebView>(R.id.webview).getSettings().setAllowFileAccess(true);
        findViewById<WebView>(R.id.webview).getSettings().setAllowContentAccess(true);
        findViewById<WebView>(R.id.webview).getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        val wai = WebAppInterface()
        // Page scripts reach the @JavascriptInterface methods of wai through the global name
        // JSIAndroid.
        findViewById<WebView>(R.id.webview).addJavascriptInterface(wai, "JSIAndroid");
        wai.setContext(this@pagebarcodeweb);
        wai.setwebactivity(findViewById<WebView>(R.id.webview))
        setwebview(findViewById<WebView>(R.id.webview))

        setcontext(this)
        // Hardware layer rendering is used on API 19 and above, software rendering on older
        // devices.
        if (Build.VERSION.SDK_INT >= 19) {
            findViewById<WebView>(R.id.webview).setLayerType(View.LAYER_TYPE_HARDWARE, null)
        } else {
            findViewById<WebView>(R.id.webview).setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }

        // session and server values are appended to the page path
        val sid = umum.bacaumummaster("sid")
        val iduser = umum.bacaumummaster("iduser")
        val server = umum.bacaumummaster("serversafe")
        val sidsafe = umum.bacaumummaster("sidsafe")
        // With pagehtml "scan.html" and the four stored values a, b, c and d, the loaded path
        // becomes "scan.html/a/b/c/d".
        html = html +"/$sid/$iduser/$server/$sidsafe"
        setwebhtml(html,this)

        findViewById<WebView>(R.id.webview).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                // The gesture detector is created lazily on the first touch and then reused for
                // later events.
                if (gs==null) {
                    gs = GestureDetector(object : GestureDetector.SimpleOnGestureListener() {
                        override fun onDoubleTap(e: MotionEvent): Boolean {
                            // debug builds show the loaded page on double tap
                            if (umum.debugluar) {
                                (this@pagebarcodeweb.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(100)
                                // This text is the full path built above, including the appended
                                // session values.
                                var pesan = "page :" + html;
                                AlertDialog.Builder(this@pagebarcodeweb)
                                    .setTitle("SAFE Mobile")
                                    .setMessage(pesan)
                                    .setCancelable(false)
                                    .setPositiveButton(android.R.string.yes,
                                        object : DialogInterface.OnClickListener {
                                            override fun onClick(di: DialogInterface?, which: Int) {
                                                // This closes the activity's dialog field when it is
                                                // set, not the alert built just above.
                                                if (dialog != null) {
                                                    dialog!!.dismiss()
                                                }
                                            }
                                        })
                                    .create().show()
                            }
                            return true
                        }
                    })
                }
                gs!!.onTouchEvent(event)
                // Returning false lets the WebView still handle every touch normally, so the
                // detector only watches for double taps.
                return false
            }
        })


    }

    /**
     * Limits the scanner to QR codes, turns off its beep, keeps the scanned barcode image, and
     * then starts the scan.
     */
    fun bacabarcode() {
        val scanIntegrator = IntentIntegrator(this@pagebarcodeweb)
        scanIntegrator.setDesiredBarcodeFormats("QR_CODE");
        scanIntegrator.setPrompt("Scan a barcode");
        scanIntegrator.setBeepEnabled(false);
        scanIntegrator.setBarcodeImageEnabled(true);
        scanIntegrator.initiateScan()
    }

    inner class WebAppInterface : jsandro() {
        fun WebAppInterface() {
            setContext(this@pagebarcodeweb);
        }

        @JavascriptInterface
        fun ambilbarcode(ikode: String) {
            // Saves the code given by the page into _kode and sets the umum website flag to 1
            // before starting the scan.
            _kode = ikode
            umum.setIsusingwebsite(1)
            bacabarcode()
        }

        @JavascriptInterface
        fun jsVersi() : String {
            // Reports the bridge version to page scripts as a fixed string.
            return "3.2"
        }

        @JavascriptInterface
        fun jsUserPass(iUsername:String,iPassword:String) {

        }
    }

    override fun onBackPressed() {
        // While canback is false, the back key does nothing.
        if (canback==false) {
            return
        }

        // When raisebackevent is set, back is passed to the page's window.acm.eventonback on the
        // UI thread, and the page decides what happens next.
        if (raisebackevent) {
            runOnUiThread (object : Runnable {
                override fun run() {
                    mWebView!!.loadUrl("javascript: window.acm.eventonback('ok', true)")
                }
            })
            return
        }

        // On the main page, choosing yes calls umum.keluar, and choosing no leaves the user on the
        // page.
        if (isutama==1) {
            AlertDialog.Builder(this)
                .setTitle("SAFE Mobile")
                .setMessage("Apakah Anda Ingin Keluar?")
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, DialogInterface.OnClickListener
                { arg0, arg1 -> if (dialog != null) {dialog!!.dismiss()};
                    umum.keluar(this@pagebarcodeweb)
                }).create().show()

        } else {
            if (isreloadsebagian) {
                // This needs at least two stack entries, because the second-to-last one is the
                // previous page, and its context and WebView must be set.
                val apagebefore = umum.listintent.get(umum.listintent.size - 2)
                val mcontext = apagebefore.mcontext!!
                mcontext.runOnUiThread (object : Runnable {
                    override fun run() {
                        val wview = apagebefore.mwebview!!
                        wview.loadUrl("javascript: reloadsebagian('', 'ok', true)")
                    }
                })
            }

            if (umum.listintent.size > 0) {
                // Removing this page's entry leaves the previous page's parameters at the top of
                // the stack before the activity finishes.
                umum.listintent.removeAt(umum.listintent.size-1)
            }
            if (dialog != null) {
                dialog!!.dismiss()
            };
            finish();
        }
    }

}
