/*
 * Shows a WebView page above a Google map fragment and lets the page's JavaScript drive the map
 * through an object registered under the name "JSIAndroid". onCreate reads its settings from the
 * newest entry of umum.listintent, appends session values from umum.bacaumummaster to the page
 * path and loads it with setwebhtml, then asks the map fragment for its map. onMapReady places a
 * marker at umum.latitude and umum.logitude and starts a main-thread loop that moves that marker
 * and the camera there every second until onDestroy removes it. On back press the page either asks
 * before exiting or pops its listintent entry and finishes, and it can first make the previous
 * page's WebView run reloadsebagian.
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

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException

import sydavex.safe.obj.jsandro
import sydavex.safe.obj.pageintent
import sydavex.safe.obj.umum

/**
 * Implements OnMapReadyCallback so that getMapAsync(this) at the end of onCreate hands the map to
 * onMapReady.
 */
class pagepetaweb : basepage(),OnMapReadyCallback {
    /**
     * Copied from the intent's versi only when that value is non-empty; otherwise it stays empty.
     */
    var versi:String = ""
    /**
     * Created only in onMapReady, so onDestroy checks isInitialized before removing the update
     * loop.
     */
    lateinit var mainHandler : Handler
    var mapFrag: SupportMapFragment? = null
    /**
     * Set after the try in onCreate from R.id.map; Ubahtinggipeta reaches its view with !!.
     */
    var mapFragment: SupportMapFragment? = null
    /**
     * Zoom used by onMapReady and by every tick of updateposisisaya, so a value set by
     * ubahzoompeta shows up on the next tick.
     */
    var DEFAULT_ZOOM:Int = 17
    // Map View

    var map: GoogleMap? = null
    private var cameraPosition: CameraPosition? = null

     /**
      * The value 1 makes onBackPressed ask before exiting instead of popping this page; it is
      * parsed with toInt, so a non-numeric value throws inside onCreate's try.
      */
     var isutama:Int = 0
    /**
     * Built on the first touch and reused for every later event.
     */
    var gs: GestureDetector? = null
    /**
     * The marker that updateposisisaya moves each second; addhpmarker replaces the reference,
     * after which the loop moves the new marker instead.
     */
    var lokasihp : Marker? = null
    var isreload:Boolean = false
    /**
     * All steps from reading the intent to attaching the touch listener share one try, so an
     * exception at any step, such as an empty listintent, silently skips the steps after it while
     * the map lookup below still runs.
     */
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pagepeta)
        var acontenx: pagepetaweb = this
        var ahtml: String = ""
        var pageintent: pageintent? = null
        try {
            // Takes the newest entry of the shared page stack; onBackPressed removes this same
            // entry when the page closes.
            pageintent = umum.listintent.get(umum.listintent.size - 1)
            if (pageintent.pagehtml.equals("") == false) {
                ahtml = pageintent.pagehtml
            }
            // Only the text "true", in any letter case, sets a flag; any other non-empty value
            // leaves it false.
            if (pageintent.isreload.equals("") == false) {
                var itstrue: String = pageintent.isreload
                itstrue = itstrue.toLowerCase()
                if (itstrue.equals("true")) {
                    isreload = true
                }
            }
            if (pageintent.versi.equals("") == false) {
                var itstrue: String = pageintent.versi
                versi = itstrue
            }
            // isreloadsebagian is read later in onBackPressed to decide whether the previous page
            // is told to reload.
            if (pageintent.reloadsebagian.equals("") == false) {
                var itstrue: String = pageintent.reloadsebagian
                itstrue = itstrue.toLowerCase()
                if (itstrue.equals("true")) {
                    isreloadsebagian = true
                }
            }

            if (pageintent.isutama.equals("") == false) {
                isutama = pageintent.isutama.toInt()
                if (isutama == 1) {
                    if (umum.debugluar) {
                        Toast.makeText(this, "INI DEVELOPMENT MODE", Toast.LENGTH_LONG).show()
                    }
                }
            }

            // JavaScript must be on for the page to call the JSIAndroid bridge registered below.
            findViewById<WebView>(R.id.webview).getSettings().setJavaScriptEnabled(true)
            findViewById<WebView>(R.id.webview).getSettings().setGeolocationEnabled(true)
            findViewById<WebView>(R.id.webview).getSettings().setSupportMultipleWindows(true)

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                findViewById<WebView>(R.id.webview).getSettings().setDatabasePath(mContext!!.applicationContext.filesDir.getAbsolutePath())
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            }

            findViewById<WebView>(R.id.webview).getSettings().setDomStorageEnabled(true)
            findViewById<WebView>(R.id.webview).getSettings().setDatabaseEnabled(true)
            findViewById<WebView>(R.id.webview).getSettings().setAllowFileAccess(true)
            findViewById<WebView>(R.id.webview).getSettings().setAllowContentAccess(true)

            // Removing first means a repeat setup never keeps an older bridge object under the
            // same name.
            findViewById<WebView>(R.id.webview).removeJavascriptInterface("JSIAndroid")
            val wai : WebAppInterface = WebAppInterface()
            findViewById<WebView>(R.id.webview).addJavascriptInterface(wai, "JSIAndroid")
            wai.setContext(this)
            wai.setwebactivity(findViewById<WebView>(R.id.webview))
            // The page itself is loaded only further down by setwebhtml, after the bridge has its
            // context and WebView.
            setwebview(findViewById<WebView>(R.id.webview))
            setcontext(this)

            // API 19 is KITKAT: a hardware layer from there on, a software layer below it.
            if (Build.VERSION.SDK_INT >= 19) {
                findViewById<WebView>(R.id.webview)
                    .setLayerType(View.LAYER_TYPE_HARDWARE, null)
            } else {

                findViewById<WebView>(R.id.webview)
                    .setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            }
            var sid =umum.bacaumummaster("sid")
            var iduser = umum.bacaumummaster("iduser")
            var serversafe = umum.bacaumummaster("serversafe")
            var sidsafe = umum.bacaumummaster("sidsafe")
            // Example: a pagehtml of "peta.html" with sid "a", iduser "b", serversafe "c" and
            // sidsafe "d" becomes "peta.html/a/b/c/d".
            ahtml += "/"+sid+"/"+iduser+"/"+serversafe+"/"+sidsafe
            setwebhtml(ahtml, this)
            // Returns false so the WebView still handles every touch itself; the gesture detector
            // only watches the events.
            val listener = object : View.OnTouchListener {
                override fun onTouch(view: View, event: MotionEvent): Boolean {

                    if (gs == null) {
                        gs = GestureDetector(object : GestureDetector.SimpleOnGestureListener() {

                            // Only in umum.debugluar mode, shows the page path, with the appended
                            // session segments, in a dialog; returning true marks the double tap
                            // as handled by the detector.
                            override fun onDoubleTap(e: MotionEvent): Boolean {
                                if (umum.debugluar) {
                                    var v =
                                        acontenx?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

                                    val pesan = "page :" + ahtml
                                    AlertDialog.Builder(acontenx)
                                        .setTitle("SAFE Mobile")
                                        .setMessage(pesan)
                                        .setCancelable(false)
                                        .setPositiveButton(
                                            android.R.string.yes,
                                            object : DialogInterface.OnClickListener {
                                                override fun onClick(
                                                    di: DialogInterface?,
                                                    i: Int
                                                ) {
                                                    // Refers to the activity's dialog field rather than
                                                    // di, the dialog whose button was pressed.
                                                    if (dialog != null) {
                                                        dialog!!.dismiss()
                                                    }
                                                }
                                            })
                                        .create()
                                        .show()
                                }
                                return true;
                            }

                            // Only in debug mode, reads the file at umum.workdir + "html/" + ahtml
                            // and copies its text to the clipboard and the log; since ahtml
                            // already carries the appended session segments, that full string is
                            // the path read.
                            override fun onLongPress(e: MotionEvent) {
                                super.onLongPress(e)

                                if (umum.debugluar) {
                                    var v =
                                        acontenx?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                                    val localFile: File =
                                        File(umum.workdir + "html/" + ahtml)
                                    //Read text from file
                                    var text = StringBuilder()
                                    // An IOException, for example from a missing file, is ignored,
                                    // and whatever text was read so far, possibly none, is still
                                    // copied.
                                    try {
                                        var br = BufferedReader(FileReader(localFile))
                                        // readLine returns null at end of file, which ends the
                                        // loop; each line gets a newline, so the copy ends with
                                        // one.
                                        do {
                                            val line = br.readLine()
                                            if (line == null) {
                                                break
                                            }
                                            text?.append(line)
                                            text?.append('\n')

                                        } while (true)
                                        br?.close()
                                    } catch (e: IOException) {

                                    }
                                    val clipboard: ClipboardManager? =
                                        getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                    val clip = ClipData.newPlainText("htmldata", text.toString())
                                    clipboard?.setPrimaryClip(clip)
                                    Log.e("hasilweb", text.toString())
                                    val pesan = "page  dicopy ke clipboard"
                                    AlertDialog.Builder(acontenx)
                                        .setTitle("SAFE Mobile")
                                        .setMessage(pesan)
                                        .setCancelable(false)
                                        .setPositiveButton(
                                            android.R.string.yes,
                                            object : DialogInterface.OnClickListener {
                                                override fun onClick(
                                                    di: DialogInterface?,
                                                    i: Int
                                                ) {
                                                    if (dialog != null) {
                                                        dialog!!.dismiss()
                                                    }
                                                }
                                            })
                                        .create()
                                        .show()
                                }
                            }
                        })
                    }
                    // gs is set just above when it is null, so the !! here always has a value.
                    gs!!.onTouchEvent(event)
                    return false
                }
            };

            findViewById<WebView>(R.id.webview)?.setOnTouchListener(listener);


        } catch (e: Exception) {

        }



        // Outside the try so the map still loads when page setup failed; if R.id.map yields no
        // fragment the cast gives null and no map callback is requested.
        mapFragment = supportFragmentManager
            .findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment?.getMapAsync(this)

    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the once-a-second loop once the activity is gone; if the map never became ready,
        // mainHandler was never set and nothing was posted.
        if (::mainHandler.isInitialized) mainHandler.removeCallbacks(updateposisisaya)
    }
    override fun onBackPressed() {

        // While canback is false the back press is ignored entirely.
        if (canback == false) {
            return
        }
        // The main page asks for confirmation and calls umum.keluar on yes; no just closes the
        // dialog and stays.
        if (isutama == 1) {
            AlertDialog.Builder(this)
                .setTitle("SAFE Mobile")
                .setMessage("Apakah Anda Ingin Keluar?")
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(
                    android.R.string.yes,
                    object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface?, i: Int) {
                            if (dialog != null) {
                                dialog!!.dismiss()
                            }
                            umum.keluar(this@pagepetaweb)
                        }
                    }).create().show()
        } else {
            // Index size - 2 is the page below this one, because this page is still the last
            // entry; that page's WebView runs reloadsebagian on its own UI thread.
            if (isreloadsebagian) {
                val apagebefore =
                    umum.listintent.get(umum.listintent.size - 2)
                apagebefore.mcontext!!.runOnUiThread(Runnable {
                    apagebefore.mwebview!!.loadUrl("javascript: reloadsebagian('', 'ok', true)")
                })
            }
            // Pops this page's entry so the stack ends with the previous page again.
            if (umum.listintent.size > 0) {
                umum.listintent.removeAt(umum.listintent.size - 1)
            }
            if (dialog != null) {
                dialog!!.dismiss()
            }
            finish()
        }
    }

    /**
     * Centres the camera and the marker on the stored position at DEFAULT_ZOOM, then starts the
     * update loop.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        map?.moveCamera(
            CameraUpdateFactory.newLatLngZoom(
                LatLng(
                    umum.latitude,
                    umum.logitude
                ), DEFAULT_ZOOM.toFloat()
            )
        )
        lokasihp = map?.addMarker(
            MarkerOptions().title("lokasi saya")
                .position(LatLng(umum.latitude, umum.logitude))
        )
        // A handler on the main looper keeps every map call made by the loop on the UI thread.
        mainHandler = Handler(Looper.getMainLooper())

        mainHandler.post(updateposisisaya)
    }
    /**
     * Each run reads umum.latitude and umum.logitude, moves lokasihp there, re-centres the camera
     * and reposts itself for 1000 ms later, so any camera move made from JavaScript holds for at
     * most about a second.
     */
    private val updateposisisaya: Runnable = object : Runnable {
        override fun run() {
            lokasihp!!.setPosition(LatLng(umum.latitude, umum.logitude));
            map?.moveCamera(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(
                        umum.latitude,
                        umum.logitude
                    ), DEFAULT_ZOOM.toFloat()
                )
            )
            mainHandler.postDelayed(this, 1000)
        }
    }
    inner class WebAppInterface() : jsandro() {

        /**
         * An ordinary method that shares the class name, not a constructor, so it runs only when
         * called; onCreate calls setContext on the object directly.
         */
        fun WebAppInterface() {
            setContext(this@pagepetaweb)
        }
        @JavascriptInterface
        public fun bukapdf(ifile:String) {
            val localFile: File = File(ifile)
            if (localFile.exists()) {
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
                    val uri = FileProvider.getUriForFile(mContext!!, "sydavex.safe.provider", localFile);
                    mContext!!.grantUriPermission(mContext!!.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    mContext!!.startActivity(intent)
                } else {
                    val uri: Uri = Uri.fromFile(localFile)
                    val intent: Intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(uri, "application/pdf")
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    val intentline: Intent = Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/pdf")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    mContext!!.startActivity(intentline)
                }
            }
        }
        @JavascriptInterface
        fun  Ubahtinggipeta(itinggi:Int) {
            val layoutParams = mapFragment!!.view!!.layoutParams

            // Changes the height to the specified *pixels*
            layoutParams.height = itinggi
            val apagebefore =
                umum.listintent.get(umum.listintent.size - 1)
            apagebefore.mcontext!!.runOnUiThread(Runnable {
                mapFragment!!.view!!.layoutParams = layoutParams
            })

        }
        @JavascriptInterface
        fun ubahzoompeta(ival:Int) {
            // Does not move the camera by itself; the next updateposisisaya tick applies it within
            // about a second.
            DEFAULT_ZOOM = ival
        }
        @JavascriptInterface
        fun addhpmarker(ititle:String,ilat:String,ilng:String) {
            runOnUiThread {
                lokasihp = map?.addMarker(
                    MarkerOptions()
                        .title(ititle)
                        .position(LatLng(ilat.toDouble(), ilng.toDouble()))
                )
            }

        }

        @JavascriptInterface
        fun addmarker(ititle:String,ilat:String,ilng:String) {
            runOnUiThread {
                map?.addMarker(
                    MarkerOptions()
                        .title(ititle)
                        .position(LatLng(ilat.toDouble(), ilng.toDouble()))
                )
            }
        }
        @JavascriptInterface
        fun addmarkeroffice(ititle:String,ilat:String,ilng:String,icon:String) {
            // This local shadows the icon parameter, so every office marker uses the
            // R.drawable.rumah image whatever the page passes.
            val icon = BitmapDescriptorFactory.fromResource(R.drawable.rumah)
            val apagebefore =
                umum.listintent.get(umum.listintent.size - 1)
            apagebefore.mcontext!!.runOnUiThread(Runnable {
                map?.addMarker(
                    MarkerOptions()
                        .title(ititle)
                        .position(LatLng(ilat.toDouble(), ilng.toDouble()))
                        .icon(icon)
                )
            })
        }

        @JavascriptInterface
        fun movecamera(ilat:String,ilng:String,level:String) {

            runOnUiThread {
                map?.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(
                            ilat.toDouble(),
                            ilng.toDouble()
                        ), level.toFloat()
                    )
                )
            }
        }
        @JavascriptInterface
        fun clearmarker() {
            // clear removes every marker on the map, lokasihp included.
            runOnUiThread { map?.clear() }
        }

        @JavascriptInterface
        fun jsUserPass(iUsername:String, iPassword:String) {



        }

        @JavascriptInterface
        fun jsVersi():String {
            return "3.2"
        }
    }
}
