package sydavex.safe

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.webkit.GeolocationPermissions
import androidx.core.app.ActivityCompat
import java.io.File
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import sydavex.safe.obj.umum

// The HTML of a page from the SAFE API, or the error message as an exception
private fun ambilhtml(ifilename: String, isdev: Boolean): String {
    val ajawab = JSONObject(umum.myrestpi.getfile(ifilename, isdev))
    if (ajawab.getJSONObject("meta").getInt("http_status") != 200) {
        throw Exception(ajawab.getJSONArray("errors").getJSONObject(0).getString("message"))
    }
    return ajawab.getJSONObject("data").getString("nilai")
}

/**
 * Fetches a page's HTML from the server, keeps it in tpage under its version and shows it.
 */
class getfile2Thread(val page: basepage, val filename: String, val isdev: Boolean, val versi: String) : Runnable {
    override fun run() {
        try {
            val ahtml = ambilhtml(filename, isdev)
            umum.masterdb!!.simpanhtml(filename, ahtml, versi)
            page.runOnUiThread {
                page.mWebView!!.loadDataWithBaseURL("file:///android_asset/html/", ahtml.replace("http://", "https://"), "text/html", "utf-8", null)
            }
        } catch (e: Exception) {
            page.runOnUiThread { page.Alert("Error", e.message.toString(), "Error") }
        }
    }
}

/**
 * Development mode: fetches the dev copy of a page into <workdir>/html/ and shows that file.
 */
class getfile3Thread(val page: basepage, val filename: String, val isdev: Boolean) : Runnable {
    override fun run() {
        try {
            val afile = File(umum.workdir + "html/" + filename)
            afile.parentFile!!.mkdirs()
            afile.writeText(ambilhtml(filename, isdev))
            page.runOnUiThread { page.mWebView!!.loadUrl("file://" + afile.path) }
        } catch (e: Exception) {
            page.runOnUiThread { page.Alert("Error", e.message.toString(), "Error") }
        }
    }
}

/**
 * The OK of basepage.Alert: the page is told which message was closed.
 */
class alertListener(val page: basepage, val kode: String) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val awebview = page.mWebView ?: return
        val aawal = if (umum.isusingwebsite == 1) "window.acm." else ""
        page.runOnUiThread { awebview.loadUrl("javascript: " + aawal + "hasilshowmsg('" + kode + "', true)") }
    }
}

/**
 * The OK of the "Ijinkan Lokasi" explanation: asks for the permission and keeps the WebView's
 * request for the permission result.
 */
class GeolocationOkListener(val client: SetWebHtmlChromeClient, val origin: String, val callback: GeolocationPermissions.Callback) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        client.page.mGeoLocationRequestOrigin = origin
        client.page.mGeoLocationCallback = callback
        ActivityCompat.requestPermissions(client.page.mContext!! as Activity,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), client.page.MY_PERMISSIONS_REQUEST_LOCATION)
    }
}

/**
 * The document photo: compressed and watermarked off the UI thread, then handed to the page.
 */
fun onActivityResultCoroutine(page: basepage, ihasil: String?): suspend CoroutineScope.() -> Unit = {
    val apath = umum.mypath._path
    page.compressImagedoc(apath, page)
    if (umum.tandafoto) page.timestampItAndSave()
    page.hideprogress()
    val aawal = if (umum.isusingwebsite == 1) "window.acm." else ""
    page.runOnUiThread {
        page.mWebView!!.loadUrl("javascript: " + aawal + "JSISetPhoto('" + apath + "','" + umum.mypath._kode + "' , true)")
    }
}
