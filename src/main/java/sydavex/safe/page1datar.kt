/*
 * An Android activity that shows one HTML page in a WebView, set up from the last entry of
 * umum.listintent, which the code treats as a stack of page records. onCreate reads the page name,
 * reload flags, version and isutama from that entry. It then enables JavaScript, binds a
 * WebAppInterface bridge as "JSIAndroid" and passes the page to sethtml. onBackPressed either
 * confirms and calls umum.keluar, or pops the top entry and finishes. Before popping, it may first
 * call reloadsebagian in the previous entry's WebView. Page scripts use the bridge to open PDF
 * files in an external viewer and to read a version string.
 */
package sydavex.safe

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Vibrator
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.core.content.FileProvider

import java.io.File

import sydavex.safe.obj.jsandro
import sydavex.safe.obj.umum

class page1datar : basepage() {

    /**
     * Created on the first touch, then reused for every later touch.
     */
    var gs: GestureDetector? = null

    /**
     * True only when the entry's isreload string equals "true" in any letter case, for example
     * "TRUE".
     */
    var isreload: Boolean = false

    /**
     * When 1, the back key asks for confirmation instead of closing the page.
     */
    var isutama = 0

    var versi = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.page1)

        var pagehtml=""
        try {
            // The top of the stack is the last element. An empty list throws, and the catch below
            // then skips all the setup that follows.
            val pageintent = umum.listintent[umum.listintent.size - 1]!!
            // An empty string means the entry leaves that setting at its default.
            if (pageintent.pagehtml != "") {
                pagehtml = pageintent.pagehtml
            }
            if (pageintent.isreload != "") {
                if (pageintent.isreload.lowercase() == "true") {
                    isreload = true
                }
            }
            if (pageintent.versi != "") {
                versi = pageintent.versi
            }
            if (pageintent.reloadsebagian != "") {
                if (pageintent.reloadsebagian.lowercase() == "true") {
                    isreloadsebagian = true
                }
            }
            if (pageintent.isutama != "") {
                // A value that is not a number throws NumberFormatException here, so the bridge
                // and the page are never set up.
                isutama = pageintent.isutama.toInt()
            }

            findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
            // Removing the old binding first leaves only the new bridge object under that name.
            findViewById<WebView>(R.id.webview).removeJavascriptInterface("JSIAndroid")
            val jsi = WebAppInterface()
            findViewById<WebView>(R.id.webview).addJavascriptInterface(jsi, "JSIAndroid")
            // The bridge keeps this context; bukapdf later reads it back as mContext to start the
            // viewer.
            jsi.setContext(this)
            jsi.setwebactivity(findViewById<WebView>(R.id.webview))

            setwebview(findViewById<WebView>(R.id.webview))
            // API 19 and later draw the WebView on a hardware layer, older versions on a software
            // layer.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                findViewById<WebView>(R.id.webview).setLayerType(View.LAYER_TYPE_HARDWARE, null)
            } else {
                findViewById<WebView>(R.id.webview).setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            }
            sethtml(pagehtml, versi, this)

            val activity = this
            // The listener returns false, so the detector only watches touches and the WebView
            // still receives each event.
            val onTouchListener = View.OnTouchListener { v, event ->
                if (gs == null) {
                    // Double tap shows the current page name when debugging is on
                    gs = GestureDetector(object : GestureDetector.SimpleOnGestureListener() {
                        override fun onDoubleTap(e: MotionEvent): Boolean {
                            if (umum.debugluar) {
                                val v = activity.getSystemService(VIBRATOR_SERVICE) as Vibrator
                                v.vibrate(100)
                                AlertDialog.Builder(activity)
                                        .setTitle("SAFE Mobile")
                                        .setMessage("page :" + pagehtml)
                                        .setCancelable(false)
                                        .setPositiveButton (android.R.string.yes, object : DialogInterface.OnClickListener {
                                            override fun onClick(di: DialogInterface, i: Int) {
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
                // Every event must reach the detector, or it cannot pair two taps into a double
                // tap.
                gs!!.onTouchEvent(event)
                false
            }
            findViewById<WebView>(R.id.webview).setOnTouchListener(onTouchListener)
        } catch (ex: Exception) {
        }
    }

    override fun onBackPressed() {
        if (!canback) {
            return
        }
        if (isutama == 1) {
            AlertDialog.Builder(this)
                .setTitle("SAFE Mobile")
                .setMessage("Apakah Anda Ingin Keluar?")
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, i: Int) {
                        umum.keluar(this@page1datar)
                    }
                }).create().show()
        } else {
            if (isreloadsebagian) {
                // The previous page is the second-to-last entry, so this branch needs at least two
                // entries on the stack.
                val apagebefore = umum.listintent[umum.listintent.size - 2]
                // The JavaScript call runs through that activity's runOnUiThread because its
                // WebView must be used on the UI thread.
                apagebefore.mcontext!!.runOnUiThread(object : Runnable {
                    override fun run() {
                        apagebefore.mwebview!!.loadUrl("javascript: reloadsebagian('', 'ok', true)")
                    }
                })
            }
            // The entry is popped before finish, so the top of listintent stays in step with the
            // visible page.
            umum.listintent.removeAt(umum.listintent.size - 1)
            finish()
        }
    }

    inner class WebAppInterface : jsandro() {
        fun WebAppInterface() {
            setContext(this@page1datar)
        }

        /**
         * Only methods with this annotation can be called from page JavaScript on API 17 and
         * later.
         */
        @JavascriptInterface
        fun jsUserPass(iUsername: String, iPassword: String) {
        }

        @JavascriptInterface
        fun bukapdf(ifile: String) {
            // The page script supplies the path; if no file exists there, nothing happens.
            val file = File(ifile)
            if (file.exists()) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    val mcontext = mContext!!
                    val photoURI = FileProvider.getUriForFile(mcontext, "sydavex.safe.provider", file)
                    mcontext.grantUriPermission(mcontext.packageName, photoURI, Intent.FLAG_GRANT_READ_URI_PERMISSION)

                    val pdfOpenIntent = Intent(Intent.ACTION_VIEW)
                            .setDataAndType(photoURI, "application/pdf")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    mcontext.startActivity(pdfOpenIntent)
                } else {
                    // Older versions pass the plain file URI straight to the viewer.
                    val uri = Uri.fromFile(file)
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(uri, "application/pdf")
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    val pdfOpenintent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    val mcontext = mContext!!
                    mcontext.startActivity(pdfOpenintent)
                }
            }
        }

        @JavascriptInterface
        fun jsVersi(): String {
            // Page scripts receive this fixed string as the version.
            return "3.2"
        }
    }

}
