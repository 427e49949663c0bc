/*
 * A map screen that pairs a Google Map fragment with a WebView whose page script drives the map.
 * onCreate reads its settings from the last entry of umum.listintent, configures the WebView,
 * exposes WebAppInterface to the page under the name "JSIAndroid", and then requests the map
 * asynchronously. onMapReady stores the map, centres it on umum.latitude/umum.logitude and creates
 * the device marker. Script calls arrive on the WebView bridge thread, so each interface method
 * that touches views or the map posts its work to the UI thread. The office marker, the device
 * marker and polyline1 are shared state: the line between the two markers is drawn only once both
 * markers exist. Back navigation pops the same listintent stack.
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
import sydavex.safe.obj.pageintent
import sydavex.safe.obj.umum

/**
 * Implements OnMapReadyCallback so that getMapAsync in onCreate can hand the GoogleMap back
 * through onMapReady.
 */
class pagepetaatas : basepage(), OnMapReadyCallback {


    /**
     * Assigned only in onMapReady, so reading it before the map is ready throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mainHandler: Handler
    /**
     * The single line joining the office marker and the device marker. It is removed before each
     * redraw, so at most one such line is tracked at a time.
     */
    var polyline1: Polyline? = null
    /**
     * Office marker. It is set by addmarkeroffice and supplies the first end point of polyline1.
     */
    var lokasikantor: Marker? = null
    /**
     * Device marker. It is created in onMapReady and moved by addhpmarker; while it is null,
     * addhpmarker has nothing to move.
     */
    var lokasihp: Marker? = null
    private var cameraPosition: CameraPosition? = null

    /**
     * A value of 1 marks the main page, where back asks for confirmation before leaving instead of
     * finishing the page. It is parsed from the intent entry with toInt.
     */
    var isutama: Int=0
    private val update_posisisaya = object : Runnable {
        override fun run() {
        }
    }
    /**
     * Created lazily on the first touch of the WebView and reused for every later event.
     */
    var gs: GestureDetector?=null
    /**
     * Becomes true only when the intent value equals "true", ignoring case.
     */
    var isreload=false
    var versi=""
    var tampilgaris=false

    /**
     * Looked up by R.id.map in onCreate. Ubahtinggipeta resizes its view.
     */
    var mapFragment: SupportMapFragment? = null
    var mapFrag: SupportMapFragment? = null

    inner class WebAppInterface : jsandro(){
        fun WebAppInterface() {
            setContext(this@pagepetaatas)
        }

        @JavascriptInterface
        fun setback(ival : Int) {
            // Stores the mode used by the toolbar navigation button. Values 1, 2 and 3 select
            // jsback, jsback2 and jsback3; any other value makes the button do nothing.
            isback=ival
        }

        @JavascriptInterface
        fun setjudul(ival : String) {
            // Takes the context from the last stack entry only to reach the UI thread. The toolbar
            // updated is the one in this activity, since findViewById belongs to the outer class.
            // An empty listintent throws here.
            val apageintent = umum.listintent[umum.listintent.size - 1]
            val mContext = apageintent.mcontext
            mContext!!.runOnUiThread(Runnable {
                    val mToolbar = findViewById<Toolbar>(R.id.toolbar)
                    mToolbar.title = ival
            })


        }


        @JavascriptInterface
        fun jsVersi(): String {
            return "1.0"
        }

        @JavascriptInterface
        fun bukapdf(ifile: String) {
            // Nothing happens when the path does not exist.
            val file = File(ifile)
            if (file.exists()) {
                if (Build.VERSION.SDK_INT > 23) {
                    val fileURI = FileProvider.getUriForFile(mContext!!,
                        "sydavex.safe.provider",
                        file)
                    mContext!!.grantUriPermission(mContext!!.packageName, fileURI, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    val intent = Intent(Intent.ACTION_VIEW)
                        .setDataAndType(fileURI, "application/pdf")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                    mContext!!.startActivity(intent)
                } else {
                    // On API 23 and below, the viewer receives the plain file URI.
                    var pdfUri = Uri.fromFile(file)
                    val intent = Intent(Intent.ACTION_VIEW)
                        intent.setDataAndType(pdfUri, "application/pdf")
                        intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY

                    val viewIntent = Intent(Intent.ACTION_VIEW)
                        .setDataAndType(pdfUri, "application/pdf")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    mContext!!.startActivity(viewIntent)
                }
            }
        }

        @JavascriptInterface
        fun jsUserPass(iUsername : String, iPassword : String) {
        }

        @JavascriptInterface
        fun Ubahtinggipeta(itinggi : Int) {
            // The layout height is in pixels, so itinggi 600 makes the map view 600 px tall. The
            // params object is changed on the bridge thread, but it takes effect only when
            // setLayoutParams runs on the UI thread and triggers a relayout.
            val layoutParams = mapFragment!!.view!!.getLayoutParams()
            layoutParams.height = itinggi

            val apageintent = umum.listintent[umum.listintent.size - 1]
            val mContext = apageintent.mcontext
            mContext!!.runOnUiThread(Runnable {
                mapFragment!!.view!!.setLayoutParams(layoutParams)
            })
        }

        @JavascriptInterface
        fun Ubahtinggiweb(itinggi : Int) {
            // Same approach as Ubahtinggipeta, applied to the WebView's height.
            val layoutParams = findViewById<WebView>(R.id.webview).getLayoutParams()
            layoutParams.height = itinggi

            val apageintent = umum.listintent[umum.listintent.size - 1]
            val mContext = apageintent.mcontext
            mContext!!.runOnUiThread(Runnable {
                findViewById<WebView>(R.id.webview).setLayoutParams(layoutParams)
            })
        }
        @JavascriptInterface
        fun ubahzoompeta(ival : Int) {
            // Read only in onMapReady for the first camera move. A call such as ubahzoompeta(15)
            // before the map is ready sets the starting zoom to 15; after that point it changes
            // nothing on screen.
            DEFAULT_ZOOM=ival
        }

        @JavascriptInterface
        fun addhpmarker(ititle : String,ilat: String, ilng: String) {
            val apageintent = umum.listintent[umum.listintent.size - 1]
            val mContext = apageintent.mcontext
            mContext!!.runOnUiThread(Runnable {
                lokasihp?.position= LatLng(ilat.toDouble(), ilng.toDouble())
                // The line is drawn only when an office marker exists; otherwise just the device
                // marker moves. The line's second end point comes from the passed coordinates, not
                // from lokasihp.
                if(lokasikantor!=null) {
                    if (polyline1 == null) {
                        polyline1 = map?.addPolyline(
                            PolylineOptions().clickable(true)
                                .add(
                                    LatLng(lokasikantor!!.position.latitude, lokasikantor!!.position.longitude),
                                    LatLng(ilat.toDouble(), ilng.toDouble())
                                )
                        )
                        polyline1?.tag = "A"
                    } else {
                        // The old line is removed before the new one is added, so the map shows a
                        // single office-to-device line.
                        polyline1?.remove()
                        polyline1 = map?.addPolyline(
                            PolylineOptions().clickable(true)
                                .add(
                                    LatLng(lokasikantor!!.position.latitude, lokasikantor!!.position.longitude),
                                    LatLng(ilat.toDouble(), ilng.toDouble())
                                )
                        )
                    }
                }
            })
        }

        @JavascriptInterface
        fun addmarker(ititle : String,ilat: String, ilng: String) {
            val apageintent = umum.listintent[umum.listintent.size - 1]
            val mContext = apageintent.mcontext
            mContext!!.runOnUiThread(Runnable {
                // These markers are not kept in any field, so only map.clear removes them.
                map?.addMarker(MarkerOptions().position(LatLng(ilat.toDouble(), ilng.toDouble())).title(ititle))
            })
        }

        @JavascriptInterface
        fun addmarkeroffice(ititle : String,ilat: String, ilng: String, icon: String) {
            // The marker icon always comes from R.drawable.rumah. The descriptor is built on the
            // calling thread before the map work is posted.
            val xresId = R.drawable.rumah

            // Convert it to bitmap using BitmapDescriptorFactory
            val bitmapDescriptor = BitmapDescriptorFactory.fromResource(xresId)

            val apageintent = umum.listintent[umum.listintent.size - 1]
            val mContext = apageintent.mcontext
            mContext!!.runOnUiThread(Runnable {
                // Each call adds a fresh marker and overwrites the reference. A marker from an
                // earlier call stays on the map until clearmarker runs.
                lokasikantor = map?.addMarker(MarkerOptions().position(LatLng(ilat.toDouble(), ilng.toDouble())).title(ititle).icon(bitmapDescriptor))
                // Stops after adding the marker when either end is missing. For example, before
                // onMapReady, map is null, so lokasikantor ends up null and no line is drawn.
                if (lokasikantor == null || lokasihp == null) return@Runnable
                if(polyline1 ==null) {
                    polyline1 = map?.addPolyline(
                        PolylineOptions().clickable(true)
                            .add(
                                LatLng(lokasikantor!!.position.latitude, lokasikantor!!.position.longitude),
                                LatLng(lokasihp!!.position.latitude, lokasihp!!.position.longitude)
                            )
                    )
                    polyline1?.tag = "A"
                }else {
                    polyline1?.remove()
                    polyline1 = map?.addPolyline(
                        PolylineOptions().clickable(true)
                            .add(
                                LatLng(lokasikantor!!.position.latitude, lokasikantor!!.position.longitude),
                                LatLng(lokasihp!!.position.latitude, lokasihp!!.position.longitude)
                            )
                    )
                }
            })
        }

        @JavascriptInterface
        fun movecamera(ilat: String, ilng: String,level:String) {
            // Posts through the activity's own runOnUiThread. The zoom text is parsed as a float,
            // so "15" becomes 15f; nothing moves while map is null.
            runOnUiThread {
                if (map != null) {
                    map!!.moveCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            LatLng(ilat.toDouble(), ilng.toDouble()), level.toFloat()
                        )
                    )
                }
            }
        }

        @JavascriptInterface
        fun clearmarker() {
            // Removes every marker and line, including those held in lokasihp, lokasikantor and
            // polyline1, without setting those fields to null.
            runOnUiThread { map?.clear() }
        }


    }
    /**
     * Default starting zoom of 17, which the page can change through ubahzoompeta.
     */
    var DEFAULT_ZOOM = 17
    /**
     * Stays null until onMapReady; every map call above uses ?. or a null check, so it does
     * nothing before then.
     */
    private var map: GoogleMap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pagepetaatas)

        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).showOverflowMenu()
        findViewById<Toolbar>(R.id.toolbar).setTitleTextAppearance(this, R.style.ToolbarTitleStyle)
        findViewById<Toolbar>(R.id.toolbar).setTitleMargin(16, 0, 16, 0)

        // One instance serves both the page script and the toolbar navigation handler below.
        val mWebAppInterface = WebAppInterface()
        var pagehtml = ""
        val apageintent: pageintent
        // Any exception in this block is caught and ignored, which skips the remaining WebView
        // setup. The map lookup after the block still runs.
        try{
            apageintent = umum.listintent[umum.listintent.size - 1]
            // Empty strings in the entry leave the field defaults unchanged.
            if (apageintent.pagehtml != "") {
                pagehtml = apageintent.pagehtml
            }
            if (apageintent.isreload != "") {
                if(apageintent.isreload.lowercase()=="true"){
                    isreload=true
                }
            }
            if (apageintent.versi != "") {
                versi = apageintent.versi
            }
            if (apageintent.reloadsebagian != "") {
                if(apageintent.reloadsebagian.lowercase()=="true"){
                    isreloadsebagian = true
                }
            }
            if (apageintent.isutama != "") {
                // Non-numeric text makes toInt throw, which jumps to the catch and leaves the
                // WebView unconfigured.
                isutama =apageintent.isutama.toInt()
                // The notice appears only on the main page while umum.debugluar is set.
                if(isutama==1 && umum.debugluar){
                    Toast.makeText(this, "INI DEVELOPMENT MODE", Toast.LENGTH_LONG).show()
                }
            }

            findViewById<WebView>(R.id.webview).getSettings().setJavaScriptEnabled(true)
            findViewById<WebView>(R.id.webview).getSettings().setGeolocationEnabled(true)
            findViewById<WebView>(R.id.webview).getSettings().setSupportMultipleWindows(true)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                findViewById<WebView>(R.id.webview).settings.databasePath =
                    mContext!!.applicationContext
                        .filesDir
                        .absolutePath
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            }

            findViewById<WebView>(R.id.webview).settings.domStorageEnabled = true

            findViewById<WebView>(R.id.webview).settings.databaseEnabled = true
            findViewById<WebView>(R.id.webview).settings.allowFileAccess = true
            findViewById<WebView>(R.id.webview).settings.allowContentAccess = true

            // Removing the name first ensures that "JSIAndroid" refers to this instance rather
            // than to any object registered earlier.
            findViewById<WebView>(R.id.webview).removeJavascriptInterface("JSIAndroid")
            findViewById<WebView>(R.id.webview).addJavascriptInterface(mWebAppInterface, "JSIAndroid")
            mWebAppInterface.setContext(this)
            mWebAppInterface.setwebactivity(findViewById<WebView>(R.id.webview))
            setwebview(findViewById<WebView>(R.id.webview))
            setcontext(this)
            if (Build.VERSION.SDK_INT >= 19) {
                // chromium, enable hardware acceleration
                findViewById<WebView>(R.id.webview).setLayerType(WebView.LAYER_TYPE_HARDWARE, null)
            } else {
                // older android version, disable hardware acceleration
                findViewById<WebView>(R.id.webview).setLayerType(WebView.LAYER_TYPE_SOFTWARE, null)
            }
            // Hands the page name and version to the inherited loader along with this activity.
            sethtml(pagehtml, versi,this)
            // The listener returns false, so the WebView still handles scrolling and taps; the
            // detector only watches the same events.
            findViewById<WebView>(R.id.webview)
                .setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(v: View, event: MotionEvent): Boolean {

                        if (gs == null) {
                            // In debug mode, a double tap shows the name of the current page in a
                            // dialog.
                            gs = GestureDetector(object : GestureDetector.SimpleOnGestureListener() {
                                override fun onDoubleTap(e: MotionEvent): Boolean {
                                    if(umum.debugluar) {
                                        val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

                                        val stringBuilder = StringBuilder()
                                        stringBuilder.append("page :").append(pagehtml)
                                        val text = stringBuilder.toString()
                                        val ab = AlertDialog.Builder(this@pagepetaatas)
                                        ab.setTitle("SAFE Mobile").setMessage(text)
                                            .setCancelable(false)
                                            .setPositiveButton(android.R.string.yes, object : DialogInterface.OnClickListener {
                                                override fun onClick(di: DialogInterface, i: Int) {
                                                    if (dialog != null) {
                                                        dialog!!.dismiss()
                                                    }
                                                }
                                            }).create().show()
                                    }
                                    return true
                                }
                                // In debug mode, a long press reads umum.workdir + "html/" +
                                // pagehtml (for example, pagehtml "peta.html" gives the path
                                // ending html/peta.html) and copies it to the clipboard. An
                                // IOException leaves the text empty or partial, and that text is
                                // still copied and logged.
                                override fun onLongPress(e: MotionEvent) {
                                    super.onLongPress(e)
                                    if (umum.debugluar) {
                                        val v = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

                                        val file =
                                            File(umum.workdir+ "html/"+ pagehtml)
                                        val text = StringBuilder()
                                        try {
                                            val br = BufferedReader(FileReader(file))
                                            var line: String?
                                            while (br.readLine().also { line = it } != null) {
                                                text.append(line)
                                                text.append('\n')
                                            }
                                            br.close()
                                        } catch (e: IOException) {
                                        }
                                        val clipboard =
                                            getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                                        val clip =
                                            ClipData.newPlainText("htmldata", text.toString())
                                        clipboard.setPrimaryClip(clip)
                                        Log.e("hasilweb", text.toString())
                                        val ab = AlertDialog.Builder(this@pagepetaatas)
                                        ab.setTitle("SAFE Mobile").setMessage("page  dicopy ke clipboard")
                                            .setCancelable(false)
                                            .setPositiveButton(android.R.string.yes,
                                                object : DialogInterface.OnClickListener {
                                                    override fun onClick(di: DialogInterface,
                                                        i: Int
                                                    ) {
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



        }catch(ex : Exception){
        }
        // This runs outside the try, so the map still loads when WebView setup has failed.
        // getMapAsync calls onMapReady later on the main thread.
        mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        if (mapFragment != null) {
            mapFragment!!.getMapAsync(this)
        }
        // Dispatches on isback, which the page script sets through setback.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                when (isback) {
                    1 -> {
                        mWebAppInterface.jsback()
                    }
                    2 -> {
                        mWebAppInterface.jsback2()
                    }
                    3 -> {
                        mWebAppInterface.jsback3()
                    }
                }

            }
        })

    }

    override fun onResume() {
        super.onResume()
    }

    override fun onBackPressed() {
        // The inherited canback flag blocks the back key entirely while it is false.
        if(!canback){
            return
        }
        // On the main page, back only asks for confirmation; umum.keluar runs only when the user
        // presses yes.
        if(isutama==1){
             AlertDialog.Builder(this).setTitle("SAFE Mobile").setMessage("Apakah Anda Ingin Keluar?")

                .setNegativeButton(android.R.string.no, null)

                .setPositiveButton(android.R.string.yes, object : DialogInterface.OnClickListener {

                    override fun onClick(arg0: DialogInterface, arg1: Int) {
                        if (dialog != null) {
                            dialog!!.dismiss()
                        }
                        umum.keluar(this@pagepetaatas)
                    }
                }).create().show()
        }
        else{
            // Calls reloadsebagian on the previous page's WebView, which is read at index size-2
            // and must therefore exist. That happens before this page's own entry is popped.
            if(isreloadsebagian) {
                val apagebefore =
                    umum.listintent[umum.listintent.size - 2]
                apagebefore.mcontext!!.runOnUiThread(object : Runnable {
                    override fun run() {
                        apagebefore.mwebview!!.loadUrl("javascript: reloadsebagian('', 'ok', true)")
                    }
                })
            }
            // Pops this page's entry so that the previous page becomes the top of the stack again.
            if (umum.listintent.size > 0) {
                umum.listintent.removeAt(umum.listintent.size-1)
            }
            if (dialog != null) {
                dialog!!.dismiss()
            }
            finish()


        }

    }

    override fun onMapReady(p0: GoogleMap) {
        map = p0
        // Starts the camera at the stored device position at DEFAULT_ZOOM, which is 17 unless the
        // page changed it first.
        map?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(umum.latitude,umum.logitude),DEFAULT_ZOOM.toFloat()))
        // The device marker is created only here, so addhpmarker calls that arrive earlier find
        // lokasihp null and move nothing.
        lokasihp= map?.addMarker(MarkerOptions().position(LatLng(umum.latitude,umum.logitude)).title("lokasi saya"))
        mainHandler = Handler(Looper.getMainLooper())
         mainHandler.post(this.update_posisisaya)
    }
    /**
     * Defaults to 1, so the navigation button calls jsback until the page picks another mode.
     */
    var isback=1

}
