/*
 * Shows a screen with a WebView and a Google map fragment, where the page's JavaScript drives the
 * map through the JSIAndroid bridge. onCreate reads its settings from the last entry of
 * umum.listintent, sets up and loads the WebView, then requests the map asynchronously. onMapReady
 * centers the camera on umum.latitude and umum.logitude and places the lokasihp marker. The bridge
 * methods add markers, move the camera, resize both views and keep polyline1 drawn between
 * lokasikantor and lokasihp, posting that work to the UI thread. Back navigation pops the last
 * umum.listintent entry and may ask the previous page to reload part of itself.
 */
package sydavex.safe

import android.app.AlertDialog
import android.content.ClipData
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
import sydavex.safe.obj.pageintent
import sydavex.safe.obj.umum

class pagepetabawah : basepage(), OnMapReadyCallback{
    /**
     * Looked up through findViewById on every access, so it only resolves after setContentView in
     * onCreate.
     */
    private val webview: WebView get() = findViewById(R.id.webview)

    private var cameraPosition: CameraPosition? = null
    /**
     * Read only in onMapReady for the first camera move, so a value set through ubahzoompeta after
     * the map is ready does not move the camera.
     */
    var DEFAULT_ZOOM:Int =17
    /**
     * Assigned in onMapReady; reading it before the map is ready throws because it is lateinit.
     */
    lateinit var mainHandler:Handler
    var mapFragment: SupportMapFragment?= null
    private var map:GoogleMap? = null
    /**
     * Phone marker created in onMapReady; addhpmarker only moves it, and addmarkeroffice draws no
     * line while it is null.
     */
    var lokasihp:Marker? = null
    /**
     * Set by addmarkeroffice; each call points it at a newly added marker without removing the
     * previous one.
     */
    var lokasikantor:Marker? = null
    /**
     * The line between the office and phone markers is removed and added again on each change, so
     * these methods keep at most one such line on the map.
     */
    var polyline1: Polyline? = null
    var isreload = false
    var versi = ""
    var mapFrag:SupportMapFragment?= null
    /**
     * A value of 1 marks the main page: back then asks to exit instead of popping this page.
     */
    var isutama = 0
    var tampilgaris = false


    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pagepetabawah)
        var html = ""
        val acontenx= this
        try
        {
            // The last entry of umum.listintent works as the current page on a navigation stack;
            // an empty list throws here, and the catch below skips all WebView setup.
            var apageintent = umum.listintent.get(umum.listintent.size -1)
            if(apageintent.pagehtml != "")
            {
                html = apageintent.pagehtml
            }

            // These string flags count only when they equal "true" ignoring case; any other text
            // leaves the default false.
            if(apageintent.isreload != "") {
                if(apageintent.isreload.lowercase() == "true")
                {
                    isreload = true
                }
            }

            if(apageintent.versi != "") {
                versi = apageintent.versi
            }

            if(apageintent.reloadsebagian != "") {
                if(apageintent.reloadsebagian.lowercase() == "true")
                {
                    // onBackPressed reads this flag to decide whether the previous page is told to
                    // run reloadsebagian.
                    isreloadsebagian = true
                }
            }

            if(apageintent.isutama != "")
            {
                // toInt throws on non-numeric text, which jumps to the catch and leaves the rest
                // of the WebView setup undone.
                isutama = apageintent.isutama.toInt()
                if(isutama == 1)
                {
                    if(umum.debugluar) {
                        Toast.makeText(this, "INI DEVELOPMENT MODE", Toast.LENGTH_LONG).show()
                    }
                }
            }
            webview.getSettings().setJavaScriptEnabled(true)
            webview.getSettings().setGeolocationEnabled(true)
            webview.getSettings().setSupportMultipleWindows(true)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                webview.getSettings().setDatabasePath(mContext!!.applicationContext.getFilesDir().getAbsolutePath())
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            }
            webview.getSettings().setDomStorageEnabled(true)
            webview.getSettings().setDatabaseEnabled(true)
            webview.getSettings().setAllowFileAccess(true)
            webview.getSettings().setAllowContentAccess(true)

            // Removing the name first keeps a single JSIAndroid binding if this setup runs again
            // on the same view.
            webview.removeJavascriptInterface("JSIAndroid")
            val wai = WebAppInterface()
            webview.addJavascriptInterface(wai, "JSIAndroid")
            // The bridge and the shared WebView and context references are set before sethtml is
            // called, so the page is loaded with JSIAndroid already bound.
            wai.setContext(this)
            wai.setwebactivity(webview)
            setwebview(webview)
            setcontext(this)
            // Uses a hardware layer from KitKat on and a software layer on older versions.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
                webview!!.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            } else {
                webview!!.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            }
            sethtml(html, versi, this)
            // One GestureDetector is built on the first touch and kept in gs; returning false lets
            // the WebView still handle every touch as usual.
            webview.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    if(gs == null) {
                        gs=GestureDetector(object: GestureDetector.SimpleOnGestureListener() {

                            // Only when umum.debugluar is set: reads the page file at umum.workdir
                            // + "html/" + html line by line, copies the text to the clipboard,
                            // logs it and shows a dialog. An IOException is swallowed, so the
                            // copied text can be empty or partial.
                            override fun onLongPress(e: MotionEvent) {
                                super.onLongPress(e)
                                if(umum.debugluar) {
                                    val avib = getSystemService(VIBRATOR_SERVICE) as Vibrator
                                    val file = File(umum.workdir + "html/" + html)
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
                                    val clipboardManager = getSystemService(CLIPBOARD_SERVICE) as android.content.ClipboardManager
                                    val clipData = ClipData.newPlainText("htmldata", text.toString())
                                    clipboardManager.setPrimaryClip(clipData)
                                    Log.e("hasilweb", text.toString())

                                    AlertDialog.Builder(acontenx)
                                        .setTitle("SAFE Mobile")
                                        .setMessage("page " + " dicopy ke clipboard")
                                        .setCancelable(false)
                                        .setPositiveButton(
                                            android.R.string.yes,
                                            DialogInterface.OnClickListener { dialogInterface, i ->
                                                if (dialog != null) {
                                                    val adialog = dialog
                                                    adialog!!.dismiss()
                                                }
                                            })
                                        .create().show()
                                }
                            }

                            // Only in debug mode shows the loaded page file name; it returns true
                            // in every case, so the detector treats the double tap as handled.
                            override fun onDoubleTap(e: MotionEvent): Boolean {
                                if(umum.debugluar) {
                                    val avib = getSystemService(VIBRATOR_SERVICE) as Vibrator
                                    val alamat = "page :" + html

                                    AlertDialog.Builder(acontenx)
                                        .setTitle("SAFE Mobile")
                                        .setMessage(alamat)
                                        .setCancelable(false)
                                        .setPositiveButton(
                                            android.R.string.yes,
                                            DialogInterface.OnClickListener { dialogInterface, i ->
                                                if (dialog != null) {
                                                    val adialog = dialog
                                                    adialog!!.dismiss()
                                                }
                                            })
                                        .create().show()
                                }
                                return true
                            }

                        })
                    }
                    gs!!.onTouchEvent(event)
                    return false
                }
            })
        }
        catch (ex:Exception)
        {

        }
        // Runs even if the setup above threw; getMapAsync later calls onMapReady on this activity.
        mapFragment = getSupportFragmentManager().findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment?.getMapAsync(this)

    }

    public override fun onResume()
    {
        super.onResume()
    }

    override fun onBackPressed() {
        // When canback is false, the back press is ignored.
        if(!canback)
        {

        }
        else {
            // On the main page, a confirmation dialog calls umum.keluar once the user chooses yes.
            if (isutama == 1) {
                AlertDialog.Builder(this)
                    .setTitle("SAFE Mobile")
                    .setMessage("Apakah Anda Ingin Keluar?")

                    .setNegativeButton(android.R.string.no, null)
                    .setPositiveButton(
                        android.R.string.yes,
                        DialogInterface.OnClickListener { dialogInterface, i ->
                            if (dialog != null) {

                                val adialog = dialog
                                adialog!!.dismiss()
                            }
                            umum.keluar(this)
                        })
                    .create().show()
            } else {
                // The entry at size - 2 is the previous page, and its own activity runs
                // reloadsebagian in its WebView. This needs at least two entries in
                // umum.listintent.
                if(isreloadsebagian) {
                    var apageintent =
                        umum.listintent.get(umum.listintent.size - 2)

                    apageintent.mcontext!!.runOnUiThread(Runnable {
                        apageintent.mwebview!!.loadUrl("javascript: reloadsebagian(" + "'', 'ok', true" + ")")
                    })
                }
                // Popping this page's entry before finish keeps the last entry of umum.listintent
                // matching the page that stays on screen.
                if (umum.listintent.size > 0) {
                    umum.listintent.removeAt(umum.listintent.size - 1)
                }
                if (dialog != null) {
                    dialog!!.dismiss()
                }
                finish()


            }
        }
    }

    /**
     * With DEFAULT_ZOOM at 17, the camera centers on umum.latitude and umum.logitude at zoom 17.0,
     * and the phone marker is placed at the same point. updateposisisaya is then posted once to
     * the main looper.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        map?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(umum.latitude, umum.logitude), DEFAULT_ZOOM.toFloat()))

        lokasihp = map?.addMarker(MarkerOptions().title("lokasi saya").position(LatLng(umum.latitude, umum.logitude)))
        mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post(updateposisisaya)


    }

    /**
     * Built lazily in the touch listener and reused for all later touches.
     */
    private var gs: GestureDetector? = null


    /**
     * Posted once from onMapReady; it does not post itself again.
     */
    private val updateposisisaya: Runnable = object : Runnable {
        override fun run() {



        }
    }




    inner class WebAppInterface:jsandro()
    {
        /**
         * This is an ordinary method with the class's name, not a constructor, so it runs only
         * when called; onCreate calls setContext directly instead.
         */
        fun WebAppInterface()
        {
            setContext(this@pagepetabawah)
        }
        @JavascriptInterface
        fun bukapdf(ifile:String)
        {
            // A path with no existing file does nothing. Otherwise the file opens in a PDF viewer
            // with ACTION_VIEW and the "application/pdf" type.
            val fil = File(ifile)
            if (fil.exists()) {
                // The check is strictly greater than M, so API 23 itself takes the file Uri
                // branch. Newer versions share the file through the "sydavex.safe.provider"
                // FileProvider with read permission granted on the intent.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    val turi = FileProvider.getUriForFile(
                        mContext!!,
                        "sydavex.safe.provider",
                        fil
                    )
                    mContext!!.grantUriPermission(
                        mContext!!.getPackageName(),
                        turi,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                    var intent = Intent(Intent.ACTION_VIEW)
                        .setDataAndType(
                            turi,
                            "application/pdf"
                        ).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    mContext!!.startActivity(intent)
                } else {

                    val uri = Uri.fromFile(fil)
                    var intent = Intent(Intent.ACTION_VIEW)

                    intent.setDataAndType(uri, "application/pdf")

                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)

                    intent = Intent(Intent.ACTION_VIEW)
                        .setDataAndType(
                            uri
                            , "application/pdf"
                        ).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    mContext!!.startActivity(intent)
                }
            }
        }
        @JavascriptInterface
        fun Ubahtinggipeta(itinggi: Int) {
            // The layout params are fetched and their height set in pixels on the calling thread,
            // then applied to the map view on the UI thread. Both the fragment and its view must
            // exist, or the !! operators throw.
            var al = this@pagepetabawah.mapFragment!!.getView()!!.getLayoutParams()

            al!!.height = itinggi
            var apageintent = umum.listintent.get(umum.listintent.size - 1)

            // This relies on the top umum.listintent entry's mcontext being this activity, so the
            // new size is applied on its UI thread.
            apageintent.mcontext!!.runOnUiThread(Runnable {
                this@pagepetabawah.mapFragment!!.getView()!!.setLayoutParams(al)
            })
        }
        @JavascriptInterface
        fun Ubahtinggiweb(itinggi: Int) {
            // Same pattern as Ubahtinggipeta, applied to the WebView; the page can split the
            // screen by setting both heights.
            var al = this@pagepetabawah.findViewById<WebView>(R.id.webview)!!.getLayoutParams()

            al!!.height = itinggi
            var apageintent = umum.listintent.get(umum.listintent.size - 1)

            apageintent.mcontext!!.runOnUiThread(Runnable {
                this@pagepetabawah.findViewById<WebView>(R.id.webview)!!.setLayoutParams(al)
            })
        }
        @JavascriptInterface
        fun ubahzoompeta(ival:Int)
        {
            // The value is only stored; see DEFAULT_ZOOM.
            DEFAULT_ZOOM = ival
        }
       @JavascriptInterface
        fun addhpmarker(ititle:String, ilat:String, ilng:String)
        {
            // ititle is not read. On the UI thread the phone marker moves, and if an office marker
            // exists the line is redrawn. For example, ilat "1.5" and ilng "2.5" give LatLng(1.5,
            // 2.5); non-numeric text throws inside the runnable.
            var apageintent = umum.listintent.get(umum.listintent.size - 1)

            apageintent.mcontext!!.runOnUiThread(Runnable {
                lokasihp?.setPosition(LatLng(ilat.toDouble(), ilng.toDouble()))
                if(lokasikantor != null) {
                    if (polyline1 == null) {

                        polyline1 = map?.addPolyline(
                            PolylineOptions().clickable(true).add(
                                LatLng(
                                    lokasikantor!!.position.latitude,
                                    lokasikantor!!.position.longitude
                                )
                                ,
                                LatLng(
                                    ilat.toDouble(),
                                    ilng.toDouble()
                                )
                            )
                        )
                        // Only the first line drawn gets the tag "A"; lines added again later in
                        // this method carry no tag.
                        polyline1?.tag = "A"

                    } else {
                        // Removing the old line before adding the new one keeps just one line on
                        // the map.
                        polyline1?.remove()
                        polyline1 = map?.addPolyline(
                            PolylineOptions().clickable(true).add(
                                LatLng(
                                    lokasikantor!!.position.latitude,
                                    lokasikantor!!.position.longitude
                                )
                                ,
                                LatLng(
                                    ilat.toDouble(),
                                    ilng.toDouble()
                                )
                            )
                        )
                    }
                }

            })
        }
        @JavascriptInterface
        fun jsVersi() : String {
            // A fixed version string returned to the calling script.
            return "1.0"
        }
        @JavascriptInterface
        fun jsUserPass(iUsername: String, iPassword: String) {
        }
        @JavascriptInterface
        fun addmarker(ititle:String, ilat:String, ilng:String)
        {
            // The added marker is not kept in any field, so only clearmarker removes it.
            var apageintent = umum.listintent.get(umum.listintent.size - 1)

            apageintent.mcontext!!.runOnUiThread(Runnable {

                map?.addMarker(MarkerOptions().title(ititle).position(LatLng(ilat.toDouble(), ilng.toDouble())))

            })
        }

        @JavascriptInterface
        fun movecamera(ilat:String, ilng:String, level:String)
        {
            // Posts straight to this activity's UI thread; level is parsed as the zoom, for
            // example "15" becomes 15.0f.
            runOnUiThread { map?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(ilat.toDouble(), ilng.toDouble()), level.toFloat())) }

        }
        @JavascriptInterface
        fun addmarkeroffice(ititle:String, ilat:String, ilng:String, icon:String)
        {
             // The icon argument is not read; every office marker uses the rumah drawable.
             val icon2 = BitmapDescriptorFactory.fromResource(R.drawable.rumah)

            var apageintent = umum.listintent.get(umum.listintent.size - 1)

            apageintent.mcontext!!.runOnUiThread(Runnable {

                lokasikantor = map?.addMarker(MarkerOptions().title(ititle).position(LatLng(ilat.toDouble(), ilng.toDouble())).icon(icon2))
                // With no map or no phone marker yet, the office marker is still kept when added,
                // but no line is drawn.
                if (lokasikantor == null || lokasihp == null) return@Runnable

                if(polyline1 == null) {
                    polyline1 = map?.addPolyline(
                        PolylineOptions().clickable(true).add(
                            LatLng(
                                lokasikantor!!.position.latitude,
                                lokasikantor!!.position.longitude
                            )
                            ,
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
                    polyline1 = map?.addPolyline(
                        PolylineOptions().clickable(true).add(
                            LatLng(
                                lokasikantor!!.position.latitude,
                                lokasikantor!!.position.longitude
                            )
                            ,
                            LatLng(
                                lokasihp!!.position.latitude,
                                lokasihp!!.position.longitude
                            )
                        )
                    )
                }

            })
        }
        @JavascriptInterface
            fun clearmarker() {
            // Removes every marker and line from the map; lokasihp, lokasikantor and polyline1
            // keep their references afterwards.
            runOnUiThread { map?.clear() }
        }
    }


}
