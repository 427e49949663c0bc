/*
 * Opens one page of the app's web interface, reading its settings from the last pageintent in
 * umum.listintent and handing a JavaScript-enabled WebView to basepage through setwebview,
 * setcontext and sethtml. The JSIAndroid bridge is registered before sethtml is called, so page
 * script can reach it. When umum.debugluar is set, a gesture detector on the WebView copies the
 * page's HTML file to the clipboard on long press and shows the page name on double tap. Back
 * handling either confirms exit on an isutama 1 page, or pops this page's listintent entry and may
 * ask the previous page to reload part of itself first.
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
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import androidx.core.content.FileProvider
import sydavex.safe.obj.jsandro
import sydavex.safe.obj.pageintent
import sydavex.safe.obj.umum
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException

class page1 : basepage()
{
    var gs: GestureDetector? = null
    var isreload: Boolean = false
    var isutama: Int = 0
    var versi: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.page1)

        var pagehtml: String = ""

        try {
            // The caller must push a pageintent before starting this activity, because the
            // arguments come from the last list element. With an empty list this throws, and the
            // catch at the end skips every step below.
            val apageintent: pageintent = umum.listintent.get(umum.listintent.size - 1)
            // An empty string means the value was not given, so each field keeps its default. For
            // example, pagehtml stays "" and versi stays "".
            if (apageintent.pagehtml != "") {
                pagehtml = apageintent.pagehtml
            }
            if (apageintent.isreload != "") {
                // Only "true" in any letter case sets the flag. Any other text leaves it false.
                if (apageintent.isreload.lowercase() == "true") {
                    this.isreload = true
                }
            }
            if (apageintent.versi != "") {
                this.versi = apageintent.versi
            }
            if (apageintent.reloadsebagian != "") {
                if (apageintent.reloadsebagian.lowercase() == "true") {
                    // isreloadsebagian is not declared in this class. onBackPressed reads it to
                    // decide whether the previous page gets a partial reload.
                    isreloadsebagian = true
                }
            }
            if (apageintent.isutama != "") {
                // "1" marks the page whose back press asks before exiting. Text that is not a
                // number throws here, and the outer catch then skips the WebView setup below.
                isutama = apageintent.isutama.toInt()
                if ((isutama == 1) && (umum.debugluar)) {
                    Toast.makeText(this, "INI DEVELOPMENT MODE", Toast.LENGTH_LONG).show()
                }
            }

            val webSettings: WebSettings = findViewById<WebView>(R.id.webview).getSettings()
            webSettings.javaScriptEnabled = true
            // Any earlier object bound under JSIAndroid is removed first, so page script reaches
            // only the new bridge instance.
            findViewById<WebView>(R.id.webview).removeJavascriptInterface("JSIAndroid")
            val wai= WebAppInterface()

            findViewById<WebView>(R.id.webview).addJavascriptInterface(wai, "JSIAndroid")
            // The bridge's methods use mContext with !!, so this context has to be in place before
            // page script calls them.
            wai.setContext(this)
            wai.setwebactivity(findViewById<WebView>(R.id.webview))
            setwebview(findViewById<WebView>(R.id.webview))
            setcontext(this)

            // On API 19 and newer the WebView draws in a hardware layer. On older versions it uses
            // a software layer.
            if (Build.VERSION.SDK_INT >= 19) {
                findViewById<WebView?>(R.id.webview).setLayerType(View.LAYER_TYPE_HARDWARE, null)
            }
            else {
                findViewById<WebView?>(R.id.webview).setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            }

            sethtml(pagehtml, this.versi, this)

            // The page name is copied into a local value so the gesture callbacks below can read
            // it.
            val ref:String=pagehtml
            findViewById<WebView>(R.id.webview).setOnTouchListener(object: View.OnTouchListener
            {
                override fun onTouch(v: View?, event: MotionEvent?):Boolean
                {
                    // The detector is built on the first touch and reused for every later touch.
                    if (gs == null)
                    {
                        gs =GestureDetector(object : GestureDetector.SimpleOnGestureListener()
                        {
                            override fun onLongPress(event: MotionEvent?)
                            {
                                super.onLongPress(event)
                                if (umum.debugluar)
                                {
                                    val avib: Vibrator= getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                                    avib.vibrate(100)
                                    val text = StringBuilder()
                                    // The path is umum.workdir, then "html/", then the page name.
                                    // With workdir "w/" and page "p.html" this gives
                                    // "w/html/p.html".
                                    val file = File(umum.workdir + "html/" + ref)
                                    // A read error is swallowed, so the clipboard still receives
                                    // whatever text was read, possibly nothing.
                                    try
                                    {
                                        val br = BufferedReader(FileReader(file))
                                        var line: String?
                                        while (br.readLine().also { line = it } != null)
                                        {
                                            // Each line comes back without its terminator, so a
                                            // newline is appended after every line, including the
                                            // last.
                                            text.append(line)
                                            text.append('\n')
                                        }
                                        br.close()
                                    }
                                    catch (e: IOException)
                                    {
                                    }
                                    val clipboard: ClipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                    val clip: ClipData = ClipData.newPlainText("htmldata", text.toString())
                                    clipboard.setPrimaryClip(clip)
                                    Log.e("hasilweb",text.toString() )

                                    AlertDialog.Builder(this@page1).setTitle("SAFE Mobile")
                                            .setMessage("page  dicopy ke clipboard")
                                            .setCancelable(false)
                                            .setPositiveButton(
                                                    android.R.string.yes,
                                                    object : DialogInterface.OnClickListener {
                                                        override fun onClick(di: DialogInterface?, `val`: Int) {
                                                            dialog?.dismiss()
                                                        }
                                                    }
                                            )
                                            .create()
                                            .show()
                                }
                            }

                            // Like the long press, this only reacts in debug mode. It still
                            // reports the double tap as handled.
                            override fun onDoubleTap(e: MotionEvent):Boolean
                            {
                                if (umum.debugluar)
                                {
                                    val avib: Vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                                    avib.vibrate(100)
                                    AlertDialog.Builder(this@page1).setTitle("SAFE Mobile")
                                            .setMessage("page :"+ref)
                                            .setCancelable(false)
                                            .setPositiveButton(
                                                    android.R.string.yes,
                                                    object : DialogInterface.OnClickListener {
                                                        override fun onClick(di: DialogInterface?, `val`: Int) {
                                                            dialog?.dismiss()
                                                        }
                                                    }
                                            )
                                            .create()
                                            .show()
                                }
                                return true
                            }
                        })
                    }
                    // Every touch event is passed to the detector so it can recognise long presses
                    // and double taps.
                    this@page1.gs!!.onTouchEvent(event)
                    // Returning false leaves the event to the WebView, so scrolling and links keep
                    // working while the detector only watches.
                    return false
                }
            })

        }
        catch (e: Exception) {
        }

    }

    override fun onResume() {
        super.onResume()
    }

    override fun onBackPressed() {

        // When canback is not true, the back press does nothing at all.
        if (this.canback == true) {
            // On the isutama 1 page, yes calls umum.keluar and no just closes the dialog.
            if (isutama == 1) {
                AlertDialog.Builder(this).setTitle("SAFE Mobile")
                        .setMessage("Apakah Anda Ingin Keluar?")
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(
                                android.R.string.yes,
                                object : DialogInterface.OnClickListener {
                                    override fun onClick(di: DialogInterface?, `val`: Int) {
                                        dialog?.dismiss()
                                        umum.keluar(this@page1)
                                    }
                                }
                        )
                        .create()
                        .show()
            } else {
                // This needs at least two listintent entries, with the previous one holding its
                // activity and WebView; otherwise the !! or index lookup throws. The call runs
                // reloadsebagian('', 'ok', true) in that page's script, on that activity's UI
                // thread.
                if (isreloadsebagian)
                {
                    val apagebefore = umum.listintent.get(umum.listintent.size - 2)
                    val activity: basepage = apagebefore.mcontext!!
                    activity.runOnUiThread(object : Runnable
                    {
                        override fun run()
                        {
                            apagebefore.mwebview!!.loadUrl("javascript: reloadsebagian('', 'ok', " + "true" + ")")
                        }
                    })
                }
                // Popping this page's entry makes the previous pageintent the last element again,
                // as the earlier page expects.
                if (umum.listintent.size > 0) {
                    umum.listintent.removeAt(umum.listintent.size - 1)
                }
                dialog?.dismiss()
                finish()
            }
        }
    }

    @Suppress("DEPRECATION")
    inner class WebAppInterface() : jsandro()
    {
        fun WebAppInterface() {
            setContext(this@page1)
        }

        @JavascriptInterface
        fun jsVersi() : String
        {
            // Page script gets this fixed version string.
            return "3.2"
        }

        @JavascriptInterface
        fun jsUserPass(iUsername:String, iPassword:String)
        {

        }

        @JavascriptInterface
        fun bukapdf(ifile:String)
        {
            // ifile is a path string sent by page script. If no file exists there, the call does
            // nothing.
            val file: File = File(ifile)
            if (file.exists())
            {
                // Above API 23 the file is shared through the "sydavex.safe.provider" FileProvider
                // as a content URI, and the viewer intent carries the read grant flag.
                if ((Build.VERSION.SDK_INT>23))
                {
                    val uri:Uri = FileProvider.getUriForFile(mContext!!, "sydavex.safe.provider", file)
                    mContext!!.grantUriPermission(mContext!!.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    val intent: Intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    mContext!!.startActivity(intent)
                }
                else
                {
                    // On API 23 and lower, a plain file URI is passed straight to the PDF viewer.
                    val uri: Uri = Uri.fromFile(file)
                    val intent: Intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(uri, "application/pdf")
                    intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                    val intent2: Intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    mContext!!.startActivity(intent2)

                }
            }

        }
    }
}
