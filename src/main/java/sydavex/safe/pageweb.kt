/*
 * Runs one web page screen whose setup comes from the last entry in umum.listintent, a shared list
 * of page records used as a stack. onCreate reads that entry's string flags, configures the
 * WebView, exposes WebAppInterface to page scripts as "JSIAndroid", and loads pagehtml with four
 * values from umum.bacaumummaster appended as path segments. onBackPressed does one of three
 * things: it passes the event to the page script, asks whether to exit on the isutama page, or
 * pops this entry and finishes. Before finishing it can tell the previous entry's WebView to call
 * reloadsebagian. When umum.debugluar is set, touch gestures show the page name or copy the page's
 * source file to the clipboard.
 */
package sydavex.safe

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Vibrator
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException

import sydavex.safe.obj.jsandro
import sydavex.safe.obj.pageintent
import sydavex.safe.obj.umum

class pageweb : basepage() {

    /**
     * Set true only when the entry's isreload text equals "true", ignoring case; any other text
     * leaves it false.
     */
    var isreload: Boolean = false
    /**
     * A value of 1 marks the page whose back press offers to quit through umum.keluar; any other
     * value takes the pop-and-finish path.
     */
    var isutama: Int = 0
    /**
     * Copied from the entry only when non-empty, otherwise it stays "".
     */
    var versi: String = ""

    /**
     * Created lazily on the first touch and reused afterwards, so the detector sees the whole
     * event stream it needs to recognise double taps and long presses.
     */
    internal var gs: GestureDetector? = null

    override fun onResume() {
        super.onResume()
    }

    override fun onBackPressed() {
        // While canback is false, a back press is ignored completely.
        if (!this.canback)
            return

        // Hands the back press to the page script through window.acm.eventonback and returns
        // without popping listintent or finishing.
        if (this.raisebackevent) {
            runOnUiThread{
                mWebView!!.loadUrl("javascript: window.acm.eventonback('ok', true)")
            }
            return
        }

        if (this.isutama==1) {
            AlertDialog.Builder(this)
                    .setTitle("SAFE Mobile")
                    .setMessage("Apakah Anda Ingin Keluar?")
                    .setNegativeButton(android.R.string.no, null)
                    .setPositiveButton(android.R.string.yes, object : DialogInterface.OnClickListener {
                        // Yes dismisses the inherited dialog, if one is set, before calling
                        // umum.keluar; No only closes the prompt.
                        public override fun onClick(arg0: DialogInterface, arg1: Int) {
                            if (dialog != null) {
                                dialog!!.dismiss()
                            }
                            umum.keluar(this@pageweb)
                        }
                    }).create().show()
        } else {
            // Reads index size - 2, so at least two entries must be on the list; the call runs on
            // the previous page's own activity because its WebView belongs to that activity.
            if ((this.isreloadsebagian)) {
                val apagebefore = umum.listintent[umum.listintent.size - 2]

                val mcontext = apagebefore.mcontext
                mcontext!!.runOnUiThread {
                    apagebefore.mwebview!!.loadUrl("javascript: reloadsebagian('', 'ok', true)")
                }
            }

            // Removes this page's entry, the last one, which onCreate read; the size check keeps
            // removeAt from throwing on an empty list.
            if (umum.listintent.size > 0) {
                umum.listintent.removeAt(umum.listintent.size - 1)
            }
            if (dialog != null) {
                dialog!!.dismiss()
            }
            finish()
        }
    }

    inner class WebAppInterface : jsandro() {

        fun WebAppInterface() {
            this.setContext(this@pageweb)
        }

        @JavascriptInterface
        fun jsUserPass(iUsername: String, iPassword: String) {
        }

        @JavascriptInterface
        fun bukapdf(ifile: String) {
            // ifile is a filesystem path; when no file exists there, nothing happens.
            val file = File(ifile)
            if (file.exists()) {

                if (Build.VERSION.SDK_INT > 23) {
                    val uri = FileProvider.getUriForFile(this.mContext!!
                            , BuildConfig.APPLICATION_ID + ".provider", file)

                    this.mContext!!.grantUriPermission(this.mContext!!.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    this.mContext!!.startActivity(intent)
                } else {

                    val path = Uri.fromFile(file)
                    val pdfIntent = Intent(Intent.ACTION_VIEW)
                    pdfIntent.setDataAndType(path, "application/pdf")
                    pdfIntent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY

                    val intent = Intent(Intent.ACTION_VIEW).setDataAndType(path, "application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                    this.mContext!!.startActivity(intent)
                }
            }
        }

        @JavascriptInterface
        fun jsVersi(): String {
            // Returns the fixed text "3.2", independent of the versi field.
            return "3.2"
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.setContentView(R.layout.page1)

        var pagehtml : String = ""

        try {
                // The caller must add this page's entry before starting the activity; on an empty
                // list this throws, and the catch at the end returns with the layout shown but no
                // page loaded.
                val pageintent = umum.listintent[umum.listintent.size - 1]

                // Each field is applied only when it is non-empty, so empty strings keep the
                // defaults.
                if (pageintent.pagehtml != "") {
                    pagehtml = pageintent.pagehtml
                }

                if (pageintent.isreload != "") {
                    val reload = pageintent.isreload
                    if (reload.toLowerCase() == "true") {
                        isreload = true
                    }
                }

                if (pageintent.versi != "") {
                    this.versi = pageintent.versi
                }

                if (pageintent.reloadsebagian != "") {
                    val reload = pageintent.reloadsebagian
                    if (reload.toLowerCase() == "true") {
                        this.isreloadsebagian = true
                    }
                }

                if (pageintent.isutama != "") {
                    // Non-numeric text makes parseInt throw NumberFormatException, which ends
                    // setup early through the outer catch.
                    this.isutama = Integer.parseInt(pageintent.isutama)

                    if (this.isutama==1 && umum.debugluar)
                        Toast.makeText(this@pageweb, "INI DEVELOPMENT MODE", Toast.LENGTH_LONG).show()
                }

                // Every findViewById call here returns the same WebView from page1.
                this.findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
                this.findViewById<WebView>(R.id.webview).settings.setGeolocationEnabled(true)
                this.findViewById<WebView>(R.id.webview).settings.setSupportMultipleWindows(true)
                // Before KitKat the web database path is set to the app's files directory.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    this.findViewById<WebView>(R.id.webview).settings.databasePath = mContext!!.applicationContext.filesDir.absolutePath
                }

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                }

                this.findViewById<WebView>(R.id.webview).settings.setDomStorageEnabled(true)
                this.findViewById<WebView>(R.id.webview).settings.setDatabaseEnabled(true)

                this.findViewById<WebView>(R.id.webview).settings.setAllowFileAccess(true)
                this.findViewById<WebView>(R.id.webview).settings.setAllowContentAccess(true)
                if (Build.VERSION.SDK_INT >= 21)
                    this.findViewById<WebView>(R.id.webview).settings.mixedContentMode = 2

                // Removing first keeps a single object registered under "JSIAndroid".
                this.findViewById<WebView>(R.id.webview).removeJavascriptInterface("JSIAndroid")

                val wai = WebAppInterface()
                this.findViewById<WebView>(R.id.webview).addJavascriptInterface(wai, "JSIAndroid")
                // bukapdf dereferences mContext with !!, so the context must be set here before
                // scripts call it.
                wai.setContext(this)
                wai.setwebactivity(this.findViewById<WebView>(R.id.webview))


                // Inherited setters that pass the same WebView and activity to the base class.
                this.setwebview(this.findViewById<WebView>(R.id.webview))
                this.setcontext(this@pageweb)

                // Hardware layer from KitKat on, software layer on older versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    this.findViewById<WebView>(R.id.webview).setLayerType(View.LAYER_TYPE_HARDWARE, null)
                } else {
                    this.findViewById<WebView>(R.id.webview).setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                }

                val sid = umum.bacaumummaster("sid")
                val iduser  = umum.bacaumummaster("iduser")
                val serversafe  = umum.bacaumummaster("serversafe")
                val sidsafe  = umum.bacaumummaster("sidsafe")

                // For example pagehtml "home.html" with sid "a1", iduser "7", serversafe "s" and
                // sidsafe "b2" becomes "home.html/a1/7/s/b2". The gesture handlers capture this
                // extended value, so the debug alert shows it and the long press reads
                // umum.workdir + "html/" + that whole string.
                pagehtml = pagehtml + "/" + sid + "/" + iduser + "/" + serversafe + "/" + sidsafe

                this.setwebhtml(pagehtml, this)

            // In debug mode a double tap shows the page name and a long press copies the page source
            this.findViewById<WebView>(R.id.webview).setOnTouchListener(object: View.OnTouchListener{
                // Every event goes to the detector, and returning false lets the WebView still
                // handle the touch itself, so scrolling and taps keep working.
                override fun onTouch(view: View, event: MotionEvent): Boolean {
                    if (gs==null) {
                        gs = GestureDetector(object : GestureDetector.SimpleOnGestureListener() {
                            // Reports the double tap as handled whether or not debug mode is on.
                            override fun onDoubleTap(e: MotionEvent): Boolean {
                                if (umum.debugluar) {
                                    val v = getSystemService(VIBRATOR_SERVICE) as Vibrator

                                    v.vibrate(100)

                                    val message = "page :" + pagehtml

                                    AlertDialog.Builder(this@pageweb)
                                        .setTitle("SAFE Mobile")
                                        .setMessage(message)
                                        .setCancelable(false)
                                        .setPositiveButton(android.R.string.yes, object : DialogInterface.OnClickListener {
                                            public override fun onClick(arg0: DialogInterface, arg1: Int) {
                                                if (dialog != null) {
                                                    dialog!!.dismiss()
                                                }
                                            }
                                        }).create().show()
                                }
                                return true
                            }

                            override fun onLongPress(e: MotionEvent?) {
                                super.onLongPress(e)

                                if (umum.debugluar) {
                                    val v = getSystemService(VIBRATOR_SERVICE) as Vibrator

                                    v.vibrate(100)

                                    // If the file is missing or unreadable, the IOException is
                                    // swallowed and the clipboard receives whatever text was read,
                                    // possibly empty.
                                    val file = File(umum.workdir + "html/" + pagehtml)
                                    val text = StringBuilder()

                                    try {
                                        val br = BufferedReader(FileReader(file))

                                        while (true) {

                                            // readLine strips line endings, so a newline is
                                            // appended after each line to rebuild the text.
                                            val line = br.readLine() ?: break
                                            text.append(line)
                                            text.append('\n')
                                        }
                                        br.close()
                                    } catch (e: IOException) {
                                    }

                                    // The same text is put on the clipboard under the label
                                    // "htmldata" and logged under the tag "hasilweb".
                                    val clipboard = this@pageweb.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

                                    val clip = ClipData.newPlainText("htmldata", text.toString())
                                    clipboard.setPrimaryClip(clip)

                                    val hasil = text.toString()

                                    Log.e("hasilweb", hasil )

                                    AlertDialog.Builder(this@pageweb)
                                        .setTitle("SAFE Mobile")
                                        .setMessage("page  dicopy ke clipboard")
                                        .setCancelable(false)
                                        .setPositiveButton(android.R.string.yes, object : DialogInterface.OnClickListener {
                                            public override fun onClick(arg0: DialogInterface, arg1: Int) {
                                                if (dialog != null) {
                                                    dialog!!.dismiss()
                                                }
                                            }
                                        }).create().show()
                                }
                            }
                        })

                    }

                    gs!!.onTouchEvent(event)

                    return false
                }

            })
        } catch (e: Exception) {
            // Any failure during setup ends onCreate silently; the activity stays open with only
            // the steps that ran before the error.
            return
        }
    }
}
