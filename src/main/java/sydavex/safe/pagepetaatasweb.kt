/*
 * Hosts a screen that puts a JavaScript-enabled WebView together with a Google Map and lets the
 * page's script drive the map and the toolbar through a bridge object registered as "JSIAndroid".
 * onCreate reads this page's settings from the newest entry in umum.listintent and builds the page
 * reference by appending session values before loading it. It then asks for the map
 * asynchronously, and onMapReady stores the map and places the "lokasi saya" marker. WebView calls
 * bridge methods on a background thread, so bridge methods that touch views or the map post their
 * work to the UI thread. The fields map, lokasihp, lokasikantor and polyline1 are shared by the
 * marker methods, and the line between the phone marker and the office marker is drawn only once
 * both markers exist.
 */
package sydavex.safe

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException

import sydavex.safe.obj.jsandro
import sydavex.safe.obj.umum

/**
 * Activity whose behaviour comes partly from the page parameters in umum.listintent and partly
 * from calls made by the loaded page's JavaScript.
 */
@Suppress("UNCHECKED_CAST")
class pagepetaatasweb : basepage(), OnMapReadyCallback  {
    /**
     * Set only from the page parameters: true when the "isreload" value equals "true", ignoring
     * case.
     */
    var isreload = false
    var versi  = ""
    /**
     * A value of 1 marks the main page, which changes the back button into an exit confirmation.
     */
    var isutama  = 0
    var mapFrag : SupportMapFragment? = null
    var mapFragment : SupportMapFragment? = null
    var tampilgaris = false
    /**
     * Created on the first touch of the WebView and reused for every later touch.
     */
    var gs: GestureDetector? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pagepetaatas)
        var ref = ""

        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).showOverflowMenu()
        findViewById<Toolbar>(R.id.toolbar).setTitleTextAppearance(this, R.style.ToolbarTitleStyle)
        findViewById<Toolbar>(R.id.toolbar).setTitleMargin(16, 0, 16, 0)
        val webappinterface = WebAppInterface()

        try
        {

            // The last entry of umum.listintent holds this page's parameters. If the list is
            // empty, the index is -1, and the resulting exception falls into the catch below,
            // which skips all WebView setup.
            val  apageintent = umum.listintent[umum.listintent.size - 1]
            if (apageintent.pagehtml!=""){ref = apageintent.pagehtml}
            // Flags arrive as strings. Only a case-insensitive "true" sets the flag, and any other
            // non-empty value leaves it false.
            if (apageintent.isreload!=""){
                if (apageintent.isreload.lowercase() == "true"){isreload=true}}
            if (apageintent.versi!=""){versi = apageintent.versi}
            if (apageintent.reloadsebagian!=""){
                if (apageintent.reloadsebagian.lowercase() == "true"){isreloadsebagian=true}}
            if (apageintent.isutama!=""){
                // toInt throws on a non-numeric value, and that exception also jumps to the catch
                // and skips the rest of setup.
                isutama = apageintent?.isutama!!.toInt()
                if (isutama==1)
                {
                    if (umum.debugluar)
                    {Toast. makeText (this, "INI DEVELOPMENT MODE", Toast.LENGTH_LONG).show()}

                }
            }
            findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
            findViewById<WebView>(R.id.webview).settings.setGeolocationEnabled(true)
            findViewById<WebView>(R.id.webview).settings.setSupportMultipleWindows(true)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                findViewById<WebView>(R.id.webview).settings.setDatabasePath(mContext!!.applicationContext.filesDir.absolutePath)
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            }
            findViewById<WebView>(R.id.webview).settings.setDomStorageEnabled(true)
            findViewById<WebView>(R.id.webview).settings.setDatabaseEnabled(true)
            findViewById<WebView>(R.id.webview).settings.allowFileAccess = true
            findViewById<WebView>(R.id.webview).settings.allowContentAccess = true
            // Removing any earlier object of the same name before registering ensures that this
            // bridge instance is the one the page's script reaches.
            findViewById<WebView>(R.id.webview).removeJavascriptInterface("JSIAndroid")
            findViewById<WebView>(R.id.webview).addJavascriptInterface(webappinterface,"JSIAndroid")
            webappinterface.setContext(this@pagepetaatasweb)
            webappinterface.setwebactivity(findViewById<WebView>(R.id.webview))
            setwebview(findViewById<WebView>(R.id.webview))
            setcontext(this)

            // Hardware layer rendering is used on KitKat and later, and software rendering on
            // older releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                findViewById<WebView>(R.id.webview).setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                findViewById<WebView>(R.id.webview).setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            var  _sid      = umum.bacaumummaster("sid")
            var  iduser    = umum.bacaumummaster("iduser")
            var _serversafe = umum.bacaumummaster("serversafe")
            var _sidsafe   = umum.bacaumummaster("sidsafe")
            // Session values are appended as path segments. For example, "peta.html" with sid "a",
            // iduser "7", serversafe "s" and sidsafe "b" becomes "peta.html/a/7/s/b". The debug
            // long-press below reuses this extended value as its file path.
            ref = ref + "/"+_sid + "/" + iduser + "/" + _serversafe+ "/" + _sidsafe
            setwebhtml(ref, this)
            // Debug helpers: double tap shows the page name, long press copies the page HTML to the clipboard
            findViewById<WebView>(R.id.webview).setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    if (gs == null) {
                        gs = GestureDetector(object : GestureDetector.SimpleOnGestureListener() {
                            override fun onDoubleTap(me: MotionEvent): Boolean {
                                if (umum.debugluar)
                                {
                                    val v = getSystemService(VIBRATOR_SERVICE) as Vibrator
                                    var infrontserver = "page :" + ref
                                    val builder = AlertDialog.Builder(this@pagepetaatasweb)
                                    builder
                                        .setTitle("SAFE Mobile")
                                        .setMessage(infrontserver)
                                        .setCancelable(false)
                                        .setPositiveButton(android.R.string.yes,
                                            DialogInterface.OnClickListener { dialog, which ->
                                                if (this@pagepetaatasweb.dialog != null)
                                                    this@pagepetaatasweb.dialog!!.dismiss()
                                            })
                                    builder.create().show()
                                }
                                return true
                            }
                            override fun onLongPress(me: MotionEvent) {
                                super.onLongPress(me)
                                if (umum.debugluar)
                                {
                                    val v = getSystemService(VIBRATOR_SERVICE) as Vibrator
                                    // The file path is umum.workdir plus "html/" plus the extended
                                    // ref. If the read fails, the IOException is swallowed, and
                                    // whatever was read so far, possibly nothing, is still copied.
                                    var myFile = File(umum.workdir + "html/" + ref)
                                    var html  = StringBuilder()
                                    try {
                                        val br = BufferedReader(FileReader(myFile))
                                        var line: String?=null
                                        while (br.readLine().also { line = it } != null) {
                                            html.append(line)
                                            html.append('\n')
                                        }
                                        br.close()
                                    }
                                    catch (e: IOException) {
                                    }

                                    val clipboard: ClipboardManager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                                    val clip = ClipData.newPlainText("htmldata", html.toString())
                                    clipboard.setPrimaryClip(clip)
                                    Log.e("hasilweb",html.toString())
                                    var infrontserver = "page  dicopy ke clipboard"
                                    val builder = AlertDialog.Builder(this@pagepetaatasweb)
                                    builder
                                        .setTitle("SAFE Mobile")
                                        .setMessage(infrontserver)
                                        .setCancelable(false)
                                        .setPositiveButton(android.R.string.yes,
                                            DialogInterface.OnClickListener { dialog, which ->
                                                if (this@pagepetaatasweb.dialog != null)
                                                    this@pagepetaatasweb.dialog!!.dismiss()
                                            })
                                    builder.create().show()
                                }
                            }
                        })
                    }
                    // Returning false after feeding the detector leaves the touch unconsumed, so
                    // the WebView still scrolls and handles clicks normally.
                    gs!!.onTouchEvent(event)
                    return false
                }
            })
        }
        catch (e: Exception)
        {

        }
        // This runs after the try block, so the map is still requested even when WebView setup
        // threw.
        mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment?.getMapAsync(this)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener( {
            // isback is set by the page through setback. Values other than 1, 2 or 3 make the
            // navigation icon do nothing.
            when (isback) {
                1 -> {
                    webappinterface.jsback()
                }
                2 -> {
                    webappinterface.jsback2()
                }
                3 -> {
                    webappinterface.jsback3()
                }
            }
        })
    }
    override fun onResume() {
        super.onResume()
    }
    override  fun onBackPressed() {
        // When canback is false, the back press is ignored entirely.
        if (!canback)
            return
        if (isutama==1){
            val builder = AlertDialog.Builder(this)
            builder
                .setTitle("SAFE Mobile")
                .setMessage("Apakah Anda Ingin Keluar?")
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes,
                    DialogInterface.OnClickListener { dialog, which ->
                        if (this@pagepetaatasweb.dialog != null)
                            this@pagepetaatasweb.dialog!!.dismiss()
                        umum.keluar(this)})
                .create()
                .show()

        }
        else {
            // Before leaving, the previous page is asked to partly refresh by running its
            // reloadsebagian script on its own activity's thread. This needs at least two entries
            // in umum.listintent.
            if (isreloadsebagian) {
                var apagebefore = umum.listintent[umum.listintent.size - 2]
                apagebefore.mcontext!!.runOnUiThread(Runnable {
                    apagebefore.mwebview!!.loadUrl("javascript: reloadsebagian('', 'ok', true)")
                })
            }
            // This page's entry is popped before finish so that the previous page's entry becomes
            // the last one again, which the size-1 lookups rely on.
            if (umum.listintent.size > 0) {
                umum.listintent.removeAt(umum.listintent.size - 1)
            }
            if (dialog != null)
                dialog!!.dismiss()
            finish()
         }
    }

    lateinit var mainHandler: Handler
    private val updateposisisaya = object : Runnable {
        override fun run() {
        }
    }
    var map: GoogleMap? = null
    /**
     * Read only in onMapReady, so a zoom sent through ubahzoompeta affects the first camera move
     * only if it arrives before the map is ready.
     */
    var DEFAULT_ZOOM : Int =  17
    private var cameraPosition: CameraPosition? = null
    var lokasihp: Marker?=null
    var lokasikantor: Marker?=null
    var polyline1: Polyline? = null
    /**
     * Called once the map is available. Until then, map is null, and the bridge methods that guard
     * on it do nothing.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        if (map != null) {
            map?.moveCamera(CameraUpdateFactory.newLatLngZoom(
                LatLng(umum.latitude, umum.logitude),DEFAULT_ZOOM.toFloat()
            ))
        }
        // The phone marker starts at umum.latitude and umum.logitude and is moved later by
        // addhpmarker. It stays null if map is null.
        lokasihp = map?.addMarker(MarkerOptions()
            .title("lokasi saya")
            .position(LatLng(umum.latitude, umum.logitude)))
        mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post(updateposisisaya);
    }
    /**
     * Defaults to 1, so the navigation icon calls jsback until the page chooses otherwise.
     */
    var isback = 1
    inner class WebAppInterface : jsandro() {
        /**
         * Despite its name, this is an ordinary method and not a constructor, so it runs only when
         * called explicitly. onCreate calls setContext directly instead.
         */
        fun WebAppInterface()
        {
            setContext(this@pagepetaatasweb)
        }
        @JavascriptInterface
        fun setback(ival: Int)
        {
            isback = ival
        }
        @JavascriptInterface
        fun setjudul(ival: String)
        {
            // The UI thread is reached through the activity of the last stack entry, while
            // findViewById runs on this activity.
            var  apagehome = umum.listintent[umum.listintent.size - 1].mcontext!!
            apagehome.runOnUiThread(Runnable {
                var toolbar = findViewById<Toolbar>(R.id.toolbar)
                toolbar.title = ival
            })
        }
        @JavascriptInterface
        fun bukapdf(ifile: String)
        {
            // ifile is a filesystem path. If no file exists there, nothing happens.
            val file: File =  File(ifile)
            if (file.exists())
            {
                // From API 24 onward, the file is shared as a content URI from the FileProvider
                // authority "sydavex.safe.provider", and the intent carries a read grant so the
                // viewer app can open it.
                if (Build.VERSION.SDK_INT  > Build.VERSION_CODES.M) {
                    val uri = FileProvider.getUriForFile(mContext!!,"sydavex.safe.provider",file)
                    mContext!!.grantUriPermission(
                        mContext!!.packageName,
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                    val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    mContext!!.startActivity(intent)
                }
                else {
                    // On API 23 and below, a plain file URI is passed to the viewer instead.
                    val path = Uri.fromFile(file)
                    val pdfOpenintent = Intent(Intent.ACTION_VIEW)
                    pdfOpenintent.setDataAndType(path, "application/pdf")
                    pdfOpenintent.flags = 1073741824
                    val disertai = Intent(Intent.ACTION_VIEW).setDataAndType(path, "application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    mContext!!.startActivity(disertai)
                }
            }
        }

        @JavascriptInterface
        fun Ubahtinggipeta(itinggi: Int)
        {
            // The height is in pixels and is written into the existing layout params. The params
            // are applied on the UI thread so the layout is redone there. If mapFragment or its
            // view is null, the !! operators throw.
            val layoutParams = mapFragment!!.view!!.getLayoutParams()
            layoutParams!!.height = itinggi
            umum.listintent[umum.listintent.size-1].mcontext!!.runOnUiThread(Runnable{
                mapFragment!!.view!!.setLayoutParams(layoutParams)
            })
        }

        @JavascriptInterface
        fun Ubahtinggiweb(itinggi: Int)
        {
            // Works like Ubahtinggipeta but resizes the WebView itself, for example so the page
            // and the map can share the screen.
            val layoutParams = findViewById<WebView>(R.id.webview).getLayoutParams()
            layoutParams!!.height = itinggi
            umum.listintent[umum.listintent.size-1].mcontext!!.runOnUiThread(Runnable{
                findViewById<WebView>(R.id.webview).setLayoutParams(layoutParams)
            })
        }
        @JavascriptInterface
        fun ubahzoompeta(ival: Int)
        {
            // Only stores the value, and the map is not moved here. movecamera takes its zoom
            // level as a separate argument.
            DEFAULT_ZOOM = ival
        }

        @JavascriptInterface
        fun addhpmarker(ititle: String, ilat: String, ilng: String)
        {
            // Moves the phone marker to the given coordinates. If an office marker exists, the
            // line between the two is replaced. ititle is not used here.
            umum.listintent[umum.listintent.size-1].mcontext!!.runOnUiThread{
                // The coordinates are decimal strings, so "-6.2" and "106.8" become LatLng(-6.2,
                // 106.8). A non-numeric string throws NumberFormatException inside this runnable.
                lokasihp?.position = LatLng(ilat.toDouble(), ilng.toDouble())
                if (lokasikantor != null) {
                    if (polyline1 == null) {
                        polyline1 = map?.addPolyline(PolylineOptions().clickable(true).add(
                            LatLng(lokasikantor!!.position.latitude, lokasikantor!!.position.longitude),
                            LatLng(ilat.toDouble(), ilng.toDouble())))
                        if (polyline1 != null)
                            polyline1!!.tag = "A"
                    }
                    else
                    {
                        // The previous line is removed and replaced with a fresh two-point line
                        // from the office to the new phone position.
                        polyline1?.remove();
                        polyline1 = map?.addPolyline(PolylineOptions().clickable(true).add(
                            LatLng(lokasikantor!!.position.latitude, lokasikantor!!.position.longitude),
                            LatLng(ilat.toDouble(), ilng.toDouble())))
                    }
                }
            }
        }

        @JavascriptInterface
        fun addmarker(ititle: String, ilat: String, ilng: String)
        {
            // Adds a marker whose reference is not kept, so only clearmarker can remove it.
            umum.listintent[umum.listintent.size-1].mcontext!!.runOnUiThread{
                if (map != null) {
                    map?.addMarker(MarkerOptions()
                        .title(ititle)
                        .position(LatLng(ilat.toDouble(), ilng.toDouble())))
                }
            }
        }

        @JavascriptInterface
        fun addmarkeroffice(ititle: String, ilat: String, ilng: String, icon: String)
        {
            // Each call adds a new office marker and points lokasikantor at it, while earlier
            // office markers stay on the map.
            val markeroff = BitmapDescriptorFactory.fromResource(R.drawable.rumah)
            umum.listintent[umum.listintent.size-1].mcontext!!.runOnUiThread{
                lokasikantor = map?.addMarker(MarkerOptions()
                    .title(ititle)
                    .position(LatLng(ilat.toDouble(), ilng.toDouble()))
                    .icon(markeroff))
                // With no map or no phone marker yet, no connecting line is drawn. A later
                // addhpmarker call draws it once lokasihp exists.
                if (lokasikantor == null || lokasihp == null) return@runOnUiThread
                if (polyline1 == null) {
                    polyline1 = map?.addPolyline(PolylineOptions().clickable(true).add(
                        LatLng(lokasikantor!!.position.latitude, lokasikantor!!.position.longitude),
                        LatLng(lokasihp!!.position.latitude, lokasihp!!.position.longitude)))
                    if (polyline1 != null)
                        polyline1!!.tag = "A"
                }
                else
                {
                    polyline1?.remove();
                    polyline1 = map?.addPolyline(PolylineOptions().clickable(true).add(
                        LatLng(lokasikantor!!.position.latitude, lokasikantor!!.position.longitude),
                        LatLng(lokasihp!!.position.latitude, lokasihp!!.position.longitude)))
                }
            }
        }

        @JavascriptInterface
        fun  movecamera(ilat: String, ilng: String, level: String)
        {
            // Posts through this activity directly, unlike the marker methods, which go through
            // the last stack entry's activity. level is parsed as a float zoom, for example "15".
            runOnUiThread {
                if (map != null) {
                    map?.moveCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            LatLng(ilat.toDouble(), ilng.toDouble()), level.toFloat()
                        )
                    )
                }
            }
        }

        @JavascriptInterface
        fun clearmarker()
        {
            // Clears every marker and polyline from the map, including the ones that lokasihp,
            // lokasikantor and polyline1 refer to. Those fields keep their values.
            runOnUiThread { map?.clear() }
        }

        @JavascriptInterface
        fun jsUserPass(iUsername : String,iPassword : String) {

        }
        @JavascriptInterface
        fun jsVersi() : String {
            // Returns a fixed version string to the page's script, independent of the versi field
            // read in onCreate.
            return "1.0"
        }
    }
}
