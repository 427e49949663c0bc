/*
 * Runs a screen that shows a WebView page above a Google map fragment and lets the page's
 * JavaScript drive the map through an object registered as JSIAndroid. onCreate reads the newest
 * page record from umum.listintent, appends session values to its page address and loads it, then
 * asks for the map asynchronously so onMapReady can place the phone marker. WebView calls bridge
 * methods on a background thread, so map and layout changes are posted to the UI thread. The
 * fields lokasihp, lokasikantor and polyline1 are shared by the bridge methods, which redraw one
 * line from the office marker to the phone marker. Back navigation pops this page's record off
 * umum.listintent.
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
 * Implements OnMapReadyCallback so that the getMapAsync call at the end of onCreate hands the
 * ready map to onMapReady.
 */
class pagepetabawahweb  : basepage(), OnMapReadyCallback  {

    var versi:String = ""
    /**
     * Parsed from the page record's isutama string. A value of 1 makes back press ask before
     * exiting, and it shows a toast when umum.debugluar is on.
     */
    var isutama = 0
    private var map: GoogleMap? = null
    private var cameraPosition: CameraPosition? = null
    var mapFrag: SupportMapFragment? = null
    /**
     * Phone marker created in onMapReady. It stays null until the map is ready, so until then
     * addhpmarker moves nothing and addmarkeroffice draws no line.
     */
    var lokasihp: Marker? = null
    /**
     * Holds the newest marker added by addmarkeroffice and is one end of polyline1. Office markers
     * added earlier stay on the map but are no longer referenced.
     */
    var lokasikantor: Marker? = null
    /**
     * The office-to-phone line. It is replaced by remove-then-add rather than edited, so this
     * field refers to at most one line.
     */
    var polyline1: Polyline? = null
    var tampilgaris:Boolean = false
    /**
     * Only onMapReady reads this, so ubahzoompeta changes the starting zoom only if it runs before
     * the map is ready.
     */
    var DEFAULT_ZOOM: Int = 17
    var mapFragment: SupportMapFragment? = null
    /**
     * Assigned only in onMapReady. Reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var mainHandler :Handler
    /**
     * Created on the first touch of the WebView and reused for every later touch.
     */
    private var gs : GestureDetector? = null
    var isreload = false

    private val updateposisisaya = object : Runnable {
        override fun run() {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pagepetabawah)

        var html:String = ""
        try
        {
            // The screen that opened this one is expected to have pushed its record last. An empty
            // list throws here, and the catch at the end skips all the web setup.
            val apage= umum.listintent.get(umum.listintent.size-1)
            if(apage.pagehtml != "")
            {
                html = apage.pagehtml;
            }
            if(apage.isreload != "")
            {
                // Case-insensitive match, so "TRUE" or "True" set the flag. Any other non-empty
                // value leaves it false.
                if(apage.isreload.toLowerCase().equals("true"))
                    isreload = true
            }
            if(apage.versi != "")
            {
                versi = apage.versi
            }
            if(apage.reloadsebagian != "")
            {
                if(apage.reloadsebagian.toLowerCase().equals("true"))
                    isreloadsebagian = true
            }
            if(apage.isutama != "")
            {
                // A non-numeric value throws NumberFormatException, and the catch then skips the
                // remaining WebView setup, including loading the page.
                isutama = apage.isutama.toInt()
                if(isutama == 1 && umum.debugluar)
                {
                    Toast.makeText(this, "INI DEVELOPMENT MODE" , Toast.LENGTH_LONG).show();
                }

            }

            // JavaScript must be on before the bridge is added, or the page cannot call
            // JSIAndroid.
            findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
            findViewById<WebView>(R.id.webview).settings.setGeolocationEnabled(true)
            findViewById<WebView>(R.id.webview).settings.setSupportMultipleWindows(true)
            if (Build.VERSION.SDK_INT < 19) {
                // On API levels below 19 the WebView database path is set explicitly to the app's
                // files directory.
                findViewById<WebView>(R.id.webview).settings.setDatabasePath(mContext!!.applicationContext.filesDir.absolutePath)
            }
            if (Build.VERSION.SDK_INT < 18) {
            }
            findViewById<WebView>(R.id.webview).settings.setDomStorageEnabled(true)
            findViewById<WebView>(R.id.webview).settings.setDatabaseEnabled(true)
            findViewById<WebView>(R.id.webview).settings.setAllowFileAccess(true)
            findViewById<WebView>(R.id.webview).settings.setAllowContentAccess(true)

            // Removes any object already registered under the name, so the page sees only the
            // instance created on the next lines.
            findViewById<WebView>(R.id.webview).removeJavascriptInterface("JSIAndroid");
            val wai = WebAppInterface()
            findViewById<WebView>(R.id.webview).addJavascriptInterface(wai, "JSIAndroid")
            // The bridge gets this activity and the WebView here, because its own WebAppInterface
            // method is not a constructor and never runs on creation.
            wai.setContext(this)
            wai.setwebactivity(findViewById<WebView>(R.id.webview))
            setwebview(findViewById<WebView>(R.id.webview))
            setcontext(this)

            if (Build.VERSION.SDK_INT >= 19) {
                //chromium, enable hardware acceleration
                findViewById<WebView>(R.id.webview).setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                //older android version, disable hardware acceleration
                findViewById<WebView>(R.id.webview).setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            var  sid = umum.bacaumummaster("sid")
            var  iduser = umum.bacaumummaster("iduser")
            var  serversafe = umum.bacaumummaster("serversafe")
            val  sidsafe2 = umum.bacaumummaster("sidsafe")

            // Path segments are added in a fixed order. For example, page "peta.html" with sid
            // "a1", iduser "7", serversafe "s" and sidsafe "b2" becomes "peta.html/a1/7/s/b2".
            html = html + "/" + sid + "/" + iduser + "/" + serversafe + "/" + sidsafe2
            setwebhtml(html, this)

            // Watches raw WebView touches to catch the debug gestures without taking normal input
            // from the page.
            val listener: View.OnTouchListener = object : View.OnTouchListener {
                override fun onTouch(view: View, event: MotionEvent): Boolean {
                    if (gs == null) {
                        gs = GestureDetector(object : GestureDetector.SimpleOnGestureListener() {
                            public override fun onDoubleTap(e: MotionEvent): Boolean {
                                if (umum.debugluar) {
                                    val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                                    // html is a captured var, so when the gesture fires it already
                                    // holds the address with the appended session segments.
                                    var pesan = "page :" + html 
                                    val mBuilder = AlertDialog.Builder(this@pagepetabawahweb)
                                        .setTitle("SAFE Mobile")
                                        .setMessage(pesan)
                                        .setCancelable(false)
                                        .setPositiveButton(
                                            android.R.string.yes,
                                            DialogInterface.OnClickListener { dialog, which ->
                                                if (this@pagepetabawahweb.dialog != null)
                                                    this@pagepetabawahweb.dialog!!.dismiss()
                                            })
                                    val alertDialog = mBuilder.create()
                                    // Showing Alert Message
                                    alertDialog.show()

                                    }
                                return true;
                            }

                            public override fun onLongPress(e: MotionEvent) {
                                super.onLongPress(e)
                                if (umum.debugluar) {
                                    val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                                    // Because html carries the appended segments, this path is
                                    // workdir + "html/" + the full address, for example
                                    // ".../html/peta.html/a1/7/s/b2".
                                    val file = File(umum.workdir+"html/"+ html)
                                    val text = StringBuilder()
                                    // A read failure is swallowed, so the clipboard gets whatever
                                    // lines were read before the error, possibly an empty string.
                                    try {
                                        val br = BufferedReader(FileReader( file))
                                        while (true) {
                                            var line: String? = br.readLine()
                                            if (line == null) break
                                            text.append(line)
                                            text.append('\n')
                                        }
                                        br.close();
                                    } catch (e: IOException) {
                                    }
                                    val clipboard =
                                        getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                    val clip = ClipData.newPlainText("htmldata", text.toString())
                                    clipboard.setPrimaryClip(clip)
                                    Log.e("hasilweb",text.toString())
                                    var pesan = "page  dicopy ke clipboard"
                                    val mBuilder = AlertDialog.Builder(this@pagepetabawahweb)
                                        .setTitle("SAFE Mobile")
                                        .setMessage(pesan)
                                        .setCancelable(false)
                                        .setPositiveButton(
                                            android.R.string.yes,
                                            DialogInterface.OnClickListener { dialog, which ->
                                                if (this@pagepetabawahweb.dialog != null)
                                                    this@pagepetabawahweb.dialog!!.dismiss()
                                            })
                                    val alertDialog = mBuilder.create()
                                    // Showing Alert Message
                                    alertDialog.show()
                                }
                            }
                        })
                    }
                    // Every event goes to the detector so it can track double taps and long
                    // presses across the full event sequence.
                    gs!!.onTouchEvent(event)
                    // Returning false leaves the event unconsumed, so the WebView still scrolls
                    // and clicks normally.
                    return false
                }
            }
            findViewById<WebView>(R.id.webview).setOnTouchListener(listener)
        }
        catch (ex:Exception)
        {

        }
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        mapFragment = supportFragmentManager                .findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment?.getMapAsync(this)
    }

    override fun onResume() {
        super.onResume()

    }


    override fun onBackPressed() {

        // While canback is false the back key is ignored completely.
        if(!canback)
            return
        if(isutama == 1)
        {

            val mBuilder = AlertDialog.Builder(this)
                .setTitle("SAFE Mobile")
                .setMessage("Apakah Anda Ingin Keluar?")
                .setNegativeButton(
                    android.R.string.no,
                    DialogInterface.OnClickListener { dialog, which ->


                    })
                .setPositiveButton(
                    android.R.string.yes,
                    DialogInterface.OnClickListener { dialog, which ->

                        if(this.dialog !=null)
                            this.dialog!!.dismiss()

                        // The exit itself is left to umum.keluar.
                        umum.keluar(this)

                    })
            val alertDialog = mBuilder.create()
            // Showing Alert Message
            alertDialog.show()
        }
        else
        {
            if(isreloadsebagian)
            {
                // Reaching size-2 requires at least two records, and this page's record must still
                // be on top. That is why this runs before the removeAt below.
                var apagebefore =umum.listintent[umum.listintent.size-2]
                apagebefore.mcontext!!
                    .runOnUiThread(object : Runnable {
                        override fun run() {
                            // The call is posted to the previous page's own activity thread
                            // because it targets that page's WebView, not this one.
                            apagebefore.mwebview!!.loadUrl("javascript: reloadsebagian('', 'ok', true)");

                        }
                    })

            }

            // Pops this page's record so the next screen reading the last entry sees the previous
            // page.
            if(umum.listintent.size > 0)
                umum.listintent.removeAt(umum.listintent.size-1)


            if(this.dialog != null)
                this.dialog!!.dismiss()

            finish()

        }
    }

     override fun onMapReady(p0: GoogleMap) {
        // The map is kept for the bridge methods. Until this runs, every map call through map?.
        // does nothing.
        map = p0
        map?.moveCamera(CameraUpdateFactory.newLatLngZoom(
            LatLng(umum.latitude,umum.logitude), DEFAULT_ZOOM.toFloat()
        ))
        // The marker starts at umum.latitude/umum.logitude. Afterwards only addhpmarker moves it.
        lokasihp = map?.addMarker(
            MarkerOptions().title("lokasi saya")
                .position(LatLng(umum.latitude, umum.logitude))
        )
        mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post(updateposisisaya)


    }
    /**
     * Declared inner so the bridge methods can reach the activity's map fields, mapFragment and
     * findViewById.
     */
    inner class WebAppInterface:  jsandro() {
        fun WebAppInterface() {
            setContext(this@pagepetabawahweb)
        }
        @JavascriptInterface
        fun bukapdf(ifile: String) {
            val file = File(ifile)
            // A path that does not exist opens nothing and gives no feedback.
            if (file.exists()) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    val path = FileProvider.getUriForFile(
                        mContext!!,
                        "sydavex.safe.provider", file
                    )
                    // Grants read access to this app's own package name for the content URI. The
                    // viewer gets its access from the intent flag added below.
                    mContext!!.grantUriPermission(
                        mContext!!.getPackageName(),
                        path,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(path, "application/pdf")
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)


                    mContext!!.startActivity(intent)

                } else {
                    val path = Uri.fromFile(file)
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(path, "application/pdf")
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)


                    val intentshare = Intent(Intent.ACTION_VIEW)
                    intentshare.setDataAndType(path, "application/pdf")
                    intentshare.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    mContext!!.startActivity(intentshare)
                }
            }
        }

        @JavascriptInterface
        fun Ubahtinggipeta(itinggi: Int) {
            // The new height is written into the existing params object. The post below then
            // reapplies that object on the UI thread so a layout pass happens.
            mapFragment!!.view!!.layoutParams.height = itinggi
            val apage = umum.listintent[umum.listintent.size - 1]
            apage.mcontext!!
                .runOnUiThread(
                    object : Runnable {
                        public override fun run() {
                            mapFragment!!.view!!.setLayoutParams(mapFragment!!.view!!.layoutParams)
                        }
                    })

        }

        @JavascriptInterface
        fun Ubahtinggiweb(itinggi: Int) {
            // Same pattern as Ubahtinggipeta, applied to the WebView: change the height in place,
            // then reapply the params on the UI thread.
            findViewById<WebView>(R.id.webview).layoutParams.height = itinggi
            val apage = umum.listintent[umum.listintent.size - 1]
            apage.mcontext!!
                .runOnUiThread(
                    object : Runnable {
                        public override fun run() {
                            findViewById<WebView>(R.id.webview).setLayoutParams(findViewById<WebView>(R.id.webview).layoutParams)
                        }
                    })

        }

        @JavascriptInterface
        fun jsUserPass(iUsername: String, iPassword: String) {


        }

        @JavascriptInterface
        fun jsVersi(): String {

            // Returns a fixed string, independent of the versi field read from the page record.
            return "1.0"

        }

        @JavascriptInterface
        fun ubahzoompeta(ival: Int) {
            // The value is a zoom level such as 15. Camera moves requested later through
            // movecamera use their own level instead.
            DEFAULT_ZOOM = ival
        }

        @JavascriptInterface
        fun addhpmarker(
            ititle: String,
            ilat: String,
            ilng: String
        ) {
            val apage = umum.listintent[umum.listintent.size - 1]
            apage.mcontext!!
                .runOnUiThread(
                    object : Runnable {
                        public override fun run() {
                            // ititle is not used. Latitude and longitude come as strings and are
                            // parsed on the UI thread, where a non-numeric value throws
                            // NumberFormatException.
                            lokasihp?.setPosition(LatLng(ilat.toDouble(), ilng.toDouble()))
                            // A line is drawn only after an office marker exists. Otherwise only
                            // the phone marker moves.
                            if (lokasikantor != null) {
                                if (polyline1 == null) {
                                    polyline1 = map?.addPolyline(
                                        PolylineOptions().clickable(true)
                                            .add(
                                                LatLng(
                                                    lokasikantor!!.position.latitude,
                                                    lokasikantor!!.position.longitude
                                                ),
                                                LatLng(ilat.toDouble(),
                                                    ilng.toDouble())
                                            )
                                    )
                                    // Only the first line created gets the tag "A". Lines drawn in
                                    // the else branch below carry no tag.
                                    polyline1?.tag = "A"
                                } else {
                                    polyline1?.remove()
                                    polyline1 = map?.addPolyline(
                                        PolylineOptions().clickable(true)
                                            .add(
                                                LatLng(
                                                    lokasikantor!!.position.latitude,
                                                    lokasikantor!!.position.longitude
                                                ),
                                                LatLng(ilat.toDouble(),
                                                    ilng.toDouble())
                                            )
                                    )
                                }
                            }
                        }
                    })

        }
        @JavascriptInterface
        fun addmarker(
            ititle: String,
            ilat: String,
            ilng: String
        ) {
            val apage = umum.listintent[umum.listintent.size - 1]
            apage.mcontext!!
                .runOnUiThread(
                    object : Runnable {
                        public override fun run() {
                            // These markers are not stored in any field, so only clearmarker
                            // removes them.
                            map?.addMarker(
                                MarkerOptions().title(ititle)
                                    .position(LatLng(ilat.toDouble(), ilng.toDouble()))
                            )
                        }
                    })

        }
        @JavascriptInterface
        fun addmarkeroffice(
            ititle: String,
            ilat: String,
            ilng: String, icon:String)
        {
            // The icon comes from the rumah drawable. The icon argument from JavaScript is not
            // used.
            val descriptor = BitmapDescriptorFactory.fromResource(R.drawable.rumah)
            val apage = umum.listintent[umum.listintent.size-1]
            apage.mcontext!!
                .runOnUiThread(
                    object : Runnable {
                        public override fun run() {
                            // Each call adds a new office marker. lokasikantor then points at the
                            // newest one, and any existing line is redrawn to it.
                            lokasikantor = map?.addMarker(
                                MarkerOptions().title(ititle)
                                    .position(LatLng(ilat.toDouble(), ilng.toDouble()))
                                    .icon(descriptor)
                            )
                            // Stops after placing the marker if the map was not ready or the phone
                            // marker is missing, since the line needs both ends.
                            if (lokasikantor == null || lokasihp == null) return
                            if(polyline1 ==  null)
                            {
                                polyline1 =map?.addPolyline(
                                    PolylineOptions().clickable(true)
                                        .add(
                                            LatLng(
                                                lokasikantor!!.position.latitude,
                                                lokasikantor!!.position.longitude
                                            ),
                                            LatLng(
                                                lokasihp!!.position.latitude,
                                                lokasihp!!.position.longitude
                                            )
                                        )
                                )
                                polyline1?.tag = "A"
                            }
                            else
                            {
                                polyline1?.remove()
                                polyline1 =map?.addPolyline(
                                    PolylineOptions().clickable(true)
                                        .add(
                                            LatLng(
                                                lokasikantor!!.position.latitude,
                                                lokasikantor!!.position.longitude
                                            ),
                                            LatLng(
                                                lokasihp!!.position.latitude,
                                                lokasihp!!.position.longitude
                                            )
                                        )
                                )
                            }
                        }
                    })

        }
        @JavascriptInterface
        fun movecamera(
            ilat: String,
            ilng: String, level: String
        ) {
            runOnUiThread {
                // level is parsed as a float zoom, for example "15" becomes 15f. A bad number
                // throws inside the UI-thread block.
                map?.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(ilat.toDouble(), ilng.toDouble()), level.toFloat()
                    )

                )
            }

        }

        @JavascriptInterface
        fun clearmarker() {
            // Removes every marker and polyline from the map, including the phone marker, the
            // office markers and the line between them.
            runOnUiThread { map?.clear() }

        }
    }
}
