/*
 * Shows a page in a WebView, set up from the newest entry of umum.listintent. That entry supplies
 * the HTML, a version string, two reload flags and whether this is the main page. onCreate reads
 * those fields and enables JavaScript. It then exposes a WebAppInterface to page script as
 * JSIAndroid and hands the HTML to sethtml. Back either asks before calling umum.keluar on the
 * main page, or pops this page's entry, optionally tells the previous page to run reloadsebagian,
 * and finishes.
 */
package sydavex.safe

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Vibrator
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import sydavex.safe.obj.jsandro
import sydavex.safe.obj.umum

class page1refresh : basepage() {
    /**
     * Created on the first touch and reused for every later touch.
     */
    private var gs: GestureDetector? = null
     var versi: String = ""
    var isreload: Boolean = false
    var isutama = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.page1)
        var html = ""
        // The newest entry describes this page. It is read, not removed, so it stays on the stack
        // until onBackPressed pops it.
        val apageintent = umum.listintent[umum.listintent.size - 1]

        if (apageintent.pagehtml != "") {
            html = apageintent.pagehtml
        }

        // Only the text true, in any letter case, sets the flag. Any other non-empty value leaves
        // it false.
        if (apageintent.isreload != "") {
            val s = apageintent.isreload.lowercase()
            if ("true" == s) {
                isreload = true
            }
        }

        if (apageintent.versi != "") {
            versi = apageintent.versi
        }


        if (apageintent.reloadsebagian != "") {
            val s = apageintent.reloadsebagian.lowercase()
            if ("true" == s) {
                isreloadsebagian = true
            }
        }

        if (apageintent.isutama != "") {
            // toInt throws NumberFormatException for a value that is not a whole number, so a
            // non-empty entry must hold digits.
            isutama = apageintent.isutama.toInt()
        }




        val webSettings = findViewById<WebView>(R.id.webview).settings
        webSettings.javaScriptEnabled = true
        // Removing any earlier JSIAndroid object first means page script sees only this
        // WebAppInterface.
        findViewById<WebView>(R.id.webview).removeJavascriptInterface("JSIAndroid")
        val wai = WebAppInterface()

        findViewById<WebView>(R.id.webview).addJavascriptInterface(wai, "JSIAndroid")


        wai!!.setContext(this)


        wai!!.setwebactivity(findViewById<WebView>(R.id.webview))
        setwebview(findViewById<WebView>(R.id.webview))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            findViewById<WebView>(R.id.webview).setLayerType(View.LAYER_TYPE_HARDWARE, null)
        } else {
            findViewById<WebView>(R.id.webview).setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }


        // Runs after the interface is registered and the WebView is passed to setwebview.
        sethtml(html, versi, this)
        findViewById<WebView>(R.id.webview).setOnTouchListener(object : View.OnTouchListener {
            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (gs == null) {
                    gs = GestureDetector(object : GestureDetector.SimpleOnGestureListener() {
                        override fun onDoubleTap(e: MotionEvent): Boolean {
                            // The dialog only appears when umum.debugluar is set. The double tap
                            // is reported as handled either way.
                            if (umum.debugluar) {
                                val v = getSystemService(VIBRATOR_SERVICE) as Vibrator
                                v.vibrate(100)
                                val ms = "page :$html"
                                AlertDialog.Builder(this@page1refresh)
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
                // Every touch goes to the detector. Returning false leaves the event to the
                // WebView, so scrolling and taps inside the page still work.
                gs!!.onTouchEvent(event)


                return false
            }
        }
        )

    }

    /**
     * Reloads the current page, then installs a WebChromeClient whose progress callback only reads
     * the WebView's progress.
     */
    fun loadweb() {

        findViewById<WebView>(R.id.webview).reload()
        findViewById<WebView>(R.id.webview).setWebChromeClient(object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                findViewById<WebView>(R.id.webview).progress
            }
        })
    }


    /**
     * Only methods marked JavascriptInterface can be called from page script.
     */
    inner class WebAppInterface : jsandro() {
        fun WebAppInterface() {
            setContext(this@page1refresh)
        }

        @android.webkit.JavascriptInterface
        fun jsUserPass(iUsername: String, iPassword: String) {


            // Don't do anything
        }

        @android.webkit.JavascriptInterface
        fun jsVersi(): String {

            return "3.2"
        }
    }

    override fun onBackPressed() {
        // On the main page, back does not pop the stack; the user must confirm before umum.keluar
        // is given this activity.
        if (isutama == 1) {
            AlertDialog.Builder(this).setTitle("SAFE Mobile").setMessage("Apakah Anda Ingin Keluar?")
                .setNegativeButton(android.R.string.no, null).setPositiveButton(android.R.string.yes,
                    object : DialogInterface.OnClickListener {
                        override fun onClick(d: DialogInterface, which: Int) {

                            umum.keluar(this@page1refresh)

                        }
                    }).create().show()
        } else {

            if (isreloadsebagian) {
                // The entry just below the top is the page being returned to, so the list must
                // hold at least two entries here. Its WebView runs reloadsebagian on that page's
                // own UI thread.
                val apagebefore = umum.listintent[umum.listintent.size - 2]
                apagebefore.mcontext!!.runOnUiThread {
                    apagebefore.mwebview!!.loadUrl("javascript: reloadsebagian('', 'ok', true)")
                }
            }
            // After the pop, the newest entry again describes the page being returned to.
            umum.listintent.removeAt(umum.listintent.size - 1)
            finish()

        }


    }
}
