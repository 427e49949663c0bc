/*
 * Hosts WebView-based pages. It configures the WebView and loads each page from bundled assets,
 * from a background download, or from an HTML copy cached in a SQLite table and checked against
 * the page code and version. It also offers shared page helpers: progress dialogs, alerts, speech,
 * connectivity text, FTP upload and ping. Camera capture goes in a fixed order: ambilFoto or
 * ambilFotodoc creates a target file, stores its URI, path and code in umum.mypath and launches
 * the camera. onActivityResult then reads umum.mypath back to compress, optionally watermark and
 * geotag the photo, and reports its path to the page through JavaScript. Barcode scans and album
 * picks also come back through onActivityResult, which routes them by request code and echoes
 * _kode to the page.
 */
package sydavex.safe

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.media.ExifInterface
import android.media.MediaScannerConnection
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.speech.tts.TextToSpeech
import android.util.Log
import android.webkit.GeolocationPermissions
import android.webkit.WebView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider

import com.google.zxing.integration.android.IntentIntegrator

import id.zelory.compressor.Compressor
import id.zelory.compressor.constraint.destination
import id.zelory.compressor.constraint.quality

import it.sauronsoftware.ftp4j.FTPClient

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONArray

import sydavex.safe.album.Image
import sydavex.safe.obj.umum

/**
 * Open so screens can extend it. setwebview must run before sethtml, setwebhtml or the photo
 * result path, because those dereference mWebView with !!.
 */
open class basepage : basepermision() {
    var mWebView: WebView? = null
    var mContext: Context? = null

    companion object {
        /**
         * onActivityResult compares incoming request codes with these constants to tell the plain
         * photo flow from the document photo flow.
         */
        internal val REQUEST_TAKE_PHOTO: Int = 11111
        internal val REQUEST_TAKE_PHOTODOC: Int = 22222
        internal val REQUEST_TAKE_PHOTOCOMPRESS: Int = 33333
    }

    var dialog: ProgressDialog? = null
    /**
     * Page-side code sent back with each barcode result in the hasilbarcode call. It is
     * overwritten with umum.kodealbum when album images return.
     */
    var _kode: String = ""

    var canback: Boolean = true
    var raisebackevent: Boolean = false

    var MY_PERMISSIONS_REQUEST_LOCATION: Int = 55
    var mGeoLocationCallback: GeolocationPermissions.Callback? = null
    var mGeoLocationRequestOrigin: String = ""


    /**
     * Besides storing the WebView, this publishes the activity as umum.basemcontext, a global
     * reference that other code can reach.
     */
    fun setwebview(iwebview: WebView) {
        mWebView = iwebview
        umum.basemcontext = this
    }
    fun setcontext(icontext: Context){
        mContext = icontext
    }
    fun setupdatelokasi(ival:Boolean){

        setIsupdatelokasi(ival)

    }

    var isreloadsebagian = false;
    /**
     * Returns one of three fixed labels. An active network that is neither WiFi nor mobile falls
     * through both checks and yields the empty string. Any exception while querying is reported as
     * no internet.
     */
    fun getConnectivityStatusString(context: Context): String {
        var status: String = ""
        val cm = context
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        try {

            val activeNetwork = cm.activeNetworkInfo
            if (activeNetwork != null) {
                if (activeNetwork!!.getType() == ConnectivityManager.TYPE_WIFI) {
                    status = "Wifi enabled"
                } else if (activeNetwork!!.getType() == ConnectivityManager.TYPE_MOBILE) {
                    status = "Mobile data enabled"
                }
            } else {
                status = "No internet is available"
            }

        } catch (e: Exception) {

            status = "No internet is available"
        }
        return status
    }



    /**
     * The first ngomong call reads t1 before it is assigned. Kotlin then throws
     * UninitializedPropertyAccessException, and the catch block builds the engine, so the engine
     * is created lazily on first use.
     */
    lateinit var t1: TextToSpeech

    /**
     * Speaks idata with QUEUE_FLUSH, so any utterance still queued is dropped. If speaking throws
     * for any reason, a new engine replaces t1 and the text is spoken again once it initialises.
     */
    fun ngomong(idata: String) {
        try {
            if (t1 != null) {
                // The four-argument speak with an utterance id exists from Lollipop. Older
                // releases only have the three-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    t1.speak(idata, TextToSpeech.QUEUE_FLUSH, null, null)
                } else {
                    t1.speak(idata, TextToSpeech.QUEUE_FLUSH, null)
                }
            }

        } catch (e: Exception) {
            // Engine start-up is asynchronous, so the text can only be spoken inside the init
            // listener, and only when the status is not ERROR. The language is fixed to US English
            // before speaking.
            t1 = TextToSpeech(this@basepage, TextToSpeech.OnInitListener { status ->
                if (status != TextToSpeech.ERROR) {
                    t1.setLanguage(Locale.US)


                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        t1.speak(idata, TextToSpeech.QUEUE_FLUSH, null, null)
                    } else {
                        t1.speak(idata, TextToSpeech.QUEUE_FLUSH, null)
                    }
                }
            })
        }

    }

    /**
     * Each call builds a new dialog and replaces the dialog reference, so hideprogress can dismiss
     * only the most recent one. Because it is not cancelable, the user cannot close it; only
     * hideprogress removes it.
     */
    fun showprogress() {
        runOnUiThread {
            dialog = ProgressDialog(this)

            dialog!!.setMessage("Please wait")
            dialog!!.setTitle("Loading");
            dialog!!.setCancelable(false)
            dialog!!.setIndeterminate(true)
            dialog!!.show()
        }
    }

    /**
     * The dismiss is posted to the UI thread, so this can be called from worker threads. If
     * showprogress never ran, dialog is null and nothing happens.
     */
    fun hideprogress() {
        try {
            runOnUiThread {
                if (dialog != null) {
                    dialog!!.dismiss()

                }

            }
        } catch (e: Exception) {

        }
    }

    /**
     * Main page loader. It enables DOM storage and file/content access, records the page in the
     * current page entry, then picks a source: bundled assets in debugmode, a getfile3 download in
     * debugluar, and otherwise the tpage version check against versi.
     */
    fun sethtml(chtml: String, versi: String, icontext: Context) {
        var chtml = chtml
        val webSettings = mWebView!!.settings
        webSettings.setDomStorageEnabled(true)
        webSettings.setAllowFileAccess(true)
        webSettings.setAllowContentAccess(true)


        mWebView!!.setWebChromeClient(SetWebHtmlChromeClient(this, icontext))

        // firsthtml keeps the name as given. chtml has every ".html" removed to form the page
        // code. kodesql doubles single quotes so the code fits inside a SQL string literal; for
        // example "o'ne.html" becomes code "o'ne" and SQL text "o''ne".
        var firsthtml = chtml
        chtml = firsthtml.replace(".html", "")
        val kodesql = chtml.replace("'", "''")


        // The last entry of umum.listintent is taken as the current page, so the list must not be
        // empty here or the index becomes -1 and throws.
        var halamanfront = umum.listintent[umum.listintent.size - 1]
        halamanfront.mcontext = this
        halamanfront.html = firsthtml
        halamanfront.mwebview = mWebView

        if (umum.debugmode) {
            mWebView!!.loadUrl("file:///android_asset/html/" + chtml + ".html")
            WebView.setWebContentsDebuggingEnabled(true)
        } else {
            if (umum.debugluar) {
                getfile3(chtml, versi, icontext, true)
                WebView.setWebContentsDebuggingEnabled(true)
            } else {

                // bacasqlitemaster returns rows as JSON array text. An empty string means no
                // cached row exists for this page code.
                val ssql = "select versi from tpage where kode = '" + kodesql + "'"
                var dtsync = umum.bacasqlitemaster(ssql)

                if (dtsync == "") {
                    getfile2(chtml, versi, icontext, false)
                } else {
                    // Only the first row's versi is compared.
                    var jsonarray1 = JSONArray(dtsync)
                    var getdata = jsonarray1.getJSONObject(0)

                    var syncversi = getdata.getString("versi")

                    // An empty requested version always forces a fresh download. The download runs
                    // on its own thread, so the HTML loaded just below comes from masterdb without
                    // waiting for that thread.
                    if (versi == "") {
                        var ssql =
                            "delete from tpage where   kode = '" + kodesql + "'"
                        umum.bacasqlitemaster(ssql)
                        getfile2(chtml, versi, icontext, false)


                        var pages = umum.masterdb
                        var html = pages?.gethtml(chtml)
                        html = html!!.replace("http://", "https://")
                        mWebView!!.loadDataWithBaseURL(
                            "file:///android_asset/html/",
                            html,
                            "text/html",
                            "utf-8",
                            null
                        )

                    } else {

                        // A stored version that differs from the requested one drops the row and
                        // downloads again. An equal version uses the cached HTML.
                        if (syncversi != versi) {
                            var ssql =
                                "delete from tpage where   kode = '" + kodesql + "'"
                            umum.bacasqlitemaster(ssql)
                            getfile2(chtml, versi, icontext, false)
                        } else {
                            var pages = umum.masterdb
                            var html = pages?.gethtml(chtml)
                            // Cached HTML that is empty is treated like a missing row, so it is
                            // deleted and downloaded again.
                            if (html == "") {
                                var ssql =
                                    "delete from tpage where   kode = '" + kodesql + "'"
                                umum.bacasqlitemaster(ssql)
                                getfile2(chtml, versi, icontext, false)

                            } else {
                                html = html!!.replace("http://", "https://")
                                mWebView!!.loadDataWithBaseURL(
                                    "file:///android_asset/html/",
                                    html,
                                    "text/html",
                                    "utf-8",
                                    null
                                )
                            }
                        }
                    }
                }
            }


        }


    }

    /**
     * Loads chtml directly with loadUrl, with no cache or version check. WebView content debugging
     * is always switched on, and the value is recorded in the current page entry just as sethtml
     * does.
     */
    fun setwebhtml(chtml: String,icontext: Context) {
        var chtml = chtml
        val webSettings = mWebView!!.settings
        webSettings.setDomStorageEnabled(true)
        webSettings.setAllowFileAccess(true)
        webSettings.setAllowContentAccess(true)


        mWebView!!.setWebChromeClient(SetWebHtmlChromeClient(this,icontext))
        WebView.setWebContentsDebuggingEnabled(true)
        var halamanfront = umum.listintent[umum.listintent.size - 1]
        halamanfront.mcontext = this
        halamanfront.html = chtml
        halamanfront.mwebview = mWebView
        mWebView!!.loadUrl(chtml)
    }

    /**
     * Starts getfile2Thread on a new thread with the page name, the isdev flag and the version,
     * then returns at once.
     */
    fun getfile2(filename: String, iversi: String, icontext: Context, isdev: Boolean) {

        Thread(getfile2Thread(this@basepage, filename, isdev, iversi)).start()
    }

    /**
     * Same as getfile2 but starts getfile3Thread, which is given no version.
     */
    fun getfile3(filename: String, iversi: String, icontext: Context, isdev: Boolean) {



        Thread(getfile3Thread(this@basepage, filename, isdev)).start()


    }



    /**
     * Shows a modal dialog with only an OK button. The button is handled by alertListener, which
     * receives kode.
     */
    fun Alert(kode: String, msg: String, ket: String) {
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle(ket)
        dialog.setMessage(msg)
        dialog.setCancelable(false)
        dialog.setPositiveButton("OK", alertListener(this, kode))
        dialog.show()
    }

    /**
     * Linear scan over all installed applications comparing package names. Returns true on the
     * first match and false if none matches.
     */
    open fun isPackageExists(targetPackage: String?): Boolean {
        val pm = packageManager
        val packages = pm.getInstalledApplications(0)
        for (packageInfo in packages) {
            if (packageInfo.packageName == targetPackage)
                return true
        }
        return false
    }

    /**
     * Creates the target file, saves its URI, path and ikode in umum.mypath, and launches the
     * camera with EXTRA_OUTPUT. The result handler finds the photo through umum.mypath, not
     * through the returned intent.
     */
    fun ambilFoto(idata: String, ikode: String, idirect: String) {
        val PM = this.packageManager
        if (!PM.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            Toast.makeText(this, "Device ini tidak memiliki kamera.", Toast.LENGTH_SHORT).show()
        } else {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

            var photoFile: File? = null
            try {
                photoFile = createImageFile(idata, idirect)
            } catch (ex: IOException) {
                Toast.makeText(
                    this,
                    "Terdapat kendala saat menyimpan foto...",
                    Toast.LENGTH_SHORT
                ).show()
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                if (Build.VERSION.SDK_INT > 23) {
                    val photoURI: Uri = FileProvider.getUriForFile(
                        this,
                        "sydavex.safe.provider",
                        photoFile
                    )
                    umum.mypath._uri = photoURI
                    umum.mypath._path = photoFile.path
                    umum.mypath._kode = ikode
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, umum.mypath._uri)

                    startActivityForResult(intent, REQUEST_TAKE_PHOTO)
                } else {
                    // Before API 24 a plain file URI is accepted, and its path is the file's path.
                    val contentUri = Uri.fromFile(photoFile)
                    umum.mypath._uri = contentUri
                    umum.mypath._path = contentUri.path.toString()
                    umum.mypath._kode = ikode
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, umum.mypath._uri)
                    startActivityForResult(intent, REQUEST_TAKE_PHOTO)

                }
            }
        }
    }

    /**
     * Same flow as ambilFoto, but the result arrives under REQUEST_TAKE_PHOTODOC, which sends it
     * to the coroutine path instead of compressImage.
     */
    fun ambilFotodoc(idata: String, ikode: String, idirect: String) {

        val PM = this.packageManager
        if (!PM.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            Toast.makeText(this, "Device ini tidak memiliki kamera.", Toast.LENGTH_SHORT).show()
        } else {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

            var photoFile: File? = null
            try {
                photoFile = createImageFile(idata, idirect)
            } catch (ex: IOException) {
                Toast.makeText(
                    this,
                    "Terdapat kendala saat menyimpan foto...",
                    Toast.LENGTH_SHORT
                ).show()
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                if (Build.VERSION.SDK_INT > 23) {
                    val photoURI: Uri = FileProvider.getUriForFile(
                        this,
                        "sydavex.safe.provider",
                        photoFile
                    )
                    umum.mypath._uri = photoURI
                    umum.mypath._path = photoFile.path
                    umum.mypath._kode = ikode
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, umum.mypath._uri)

                    startActivityForResult(intent, REQUEST_TAKE_PHOTODOC)
                } else {
                    val contentUri = Uri.fromFile(photoFile)
                    umum.mypath._uri = contentUri
                    umum.mypath._path = contentUri.path.toString()
                    umum.mypath._kode = ikode
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, umum.mypath._uri)
                    startActivityForResult(intent, REQUEST_TAKE_PHOTODOC)

                }
            }
        }
    }

    @Throws(IOException::class)
    fun createImageFile(idata: String, ifolder: String): File? {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        // The name is idata, a yyyyMMdd_HHmmss timestamp and a random number from 1 to 10000
        // joined by underscores. For idata "ktp" that is ktp_<timestamp>_<n>.jpg. Shuffling a
        // 10000-element range just picks one random value.
        val imageFileName = idata + "_" + timeStamp + '_' + (1..10000).shuffled().first()
            .toString() + ".jpg"

        // getExternalFilesDir returns null when shared storage is unavailable, in which case the
        // !! below throws.
        var rootpath = getExternalFilesDir(Environment.DIRECTORY_DCIM)
        val dataDir = rootpath!!.absolutePath
        val folder = "safemobile";

        var storageDir = File(dataDir + "/" + folder + "/")

        // If the folder cannot be created, only a toast is shown; a File object inside the missing
        // folder is still returned.
        if (!storageDir.exists()) {
            storageDir.mkdirs()
            if (!storageDir.exists()) {
                Toast.makeText(this, "Gagal membuat direktori foto", Toast.LENGTH_SHORT).show()

            }
        } else {
            // When the folder already exists, a file named exactly idata.jpg, with no timestamp,
            // is deleted and a media scan is requested.
            var filename = storageDir.toString() + "/" + idata
            filename = filename + ".jpg"
            var f = File(filename)
            if (f.exists()) {
                f.delete()
                callBroadCast()
            }
        }

        var imagefile = File(storageDir, imageFileName)
        return imagefile

    }

    /**
     * Asks the media scanner to scan the external storage root. Below API 14 it sends a
     * media-mounted broadcast for the same root instead.
     */
    fun callBroadCast() {
        if (Build.VERSION.SDK_INT >= 14) {
            MediaScannerConnection.scanFile(
                this,
                arrayOf<String>(Environment.getExternalStorageDirectory().toString()), null
            ) { path, uri ->
                try {
                    val audioIntent = Intent(Intent.ACTION_VIEW)
                    audioIntent.setDataAndType(uri, "image/jpg")
                    audioIntent.putExtra(Intent.EXTRA_STREAM, uri)
                    audioIntent.flags = Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else {
            Log.e("-->", " < 14")
            val intent = Intent(
                Intent.ACTION_MEDIA_MOUNTED,
                Uri.parse("file://" + Environment.getExternalStorageDirectory())
            )
            sendBroadcast(intent)
        }
    }

    /**
     * Decodes the whole file on every call and tests one pixel with Rec. 709 luminance weights.
     * Pure red (255,0,0) gives 0.2126, which is dark. Pure green gives 0.7152, which is not dark.
     */
    fun isPixelColorDark(imageFile: File, x: Int, y: Int): Boolean {

        val bitmap: Bitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
        val pixel = bitmap.getPixel(x, y)

        val red = Color.red(pixel)
        val green = Color.green(pixel)
        val blue = Color.blue(pixel)
        // relative luminance
        val lum = 0.2126 * red + 0.7152 * green + 0.0722 * blue
        return lum / 255 < 0.5
    }

    /**
     * Draws umum.watermark in blue on a white box at the top-left of the photo and overwrites the
     * file at JPEG quality 100. Any exception is printed and leaves the file as it was.
     */
    fun timestampItAndSave() {
        try {
            // decodeFile returns an immutable bitmap, and Canvas needs a mutable one, so it is
            // copied as mutable ARGB_8888.
            val bitmap: Bitmap =
                BitmapFactory.decodeFile(umum.mypath._path)
                    .copy(Bitmap.Config.ARGB_8888, true)
            val canvas = Canvas(bitmap)
            val paint_text = Paint()
            val paint_rect = Paint()
            paint_rect.setColor(Color.WHITE)

            val watermark = umum.watermark
            paint_text.setTextSize(25F)
            paint_text.setColor(Color.BLUE)
            paint_text.setStyle(Paint.Style.FILL)
            // textAscent holds the width of "yY" at text size 25. It serves as the baseline offset
            // and, plus 17, as the box height.
            val textAscent = paint_text.measureText("yY")


            // The box width assumes 25 px per character, so a 20-character watermark gets a 500 px
            // wide box.
            canvas.drawRect(
                0F,
                0F,
                0F + watermark.length * 25F,
                textAscent + 10 + 7,
                paint_rect
            )
            canvas.drawText(watermark, 0F, textAscent + 10, paint_text)

            FileOutputStream(umum.mypath._path).use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shrinks the photo to fit a 612×816 box, applies the EXIF rotation, and rewrites it in place
     * as JPEG quality 80. Returns "" on success, or the text of the last failure it caught.
     */
    fun compressImage(imageUri: String): String {

        val filePath = getRealPathFromURI(imageUri)
        var scaledBitmap: Bitmap? = null
        val options = BitmapFactory.Options()

        // Bounds-only pass: nothing is decoded and bmp is null. Only outWidth and outHeight are
        // filled in.
        options.inJustDecodeBounds = true
        var bmp = BitmapFactory.decodeFile(filePath, options)

        var actualHeight = options.outHeight
        var actualWidth = options.outWidth
        var maxHeight = 816.0f
        var maxWidth = 612.0f
        var imgRatio = actualWidth.toFloat() / actualHeight
        var maxRatio = maxWidth / maxHeight

        // The size is fitted inside 612×816 keeping the aspect ratio. A 4000×3000 image has ratio
        // 1.33, above 0.75, so it becomes 612×459. A 3000×4000 image matches 0.75 exactly and
        // becomes 612×816.
        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            if (imgRatio < maxRatio) {
                imgRatio = maxHeight / actualHeight
                actualWidth = (imgRatio * actualWidth).toInt()
                actualHeight = maxHeight.toInt()
            } else if (imgRatio > maxRatio) {
                imgRatio = maxWidth / actualWidth
                actualHeight = (imgRatio * actualHeight).toInt()
                actualWidth = maxWidth.toInt()
            } else {
                actualHeight = maxHeight.toInt()
                actualWidth = maxWidth.toInt()

            }
        }

        // The sample size is worked out while options still hold the original bounds, before the
        // real decode overwrites them.
        options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight)
        var rotate = 0
        options.inJustDecodeBounds = false
        options.inPurgeable = true
        options.inInputShareable = true
        options.inTempStorage = ByteArray(16 * 1024)

        var hasil = ""
        try {
            bmp = BitmapFactory.decodeFile(filePath, options)
        } catch (exception: OutOfMemoryError) {
            hasil = exception.toString()

        }

        try {
            scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888)
        } catch (exception: OutOfMemoryError) {
            hasil = exception.toString()
        }

        // fall back to the target size when the decoded size is unknown
        var outHeight = options.outHeight
        var outWidth = options.outWidth
        if (outHeight == 0) {
            outHeight = 816
            outWidth = 612
        }

        // The ratios scale the decoded bitmap onto the target canvas around its centre. If
        // decoding gave 1224×918 for a 612×459 target, both ratios are 0.5.
        var ratioX = actualWidth / outWidth.toFloat()
        var ratioY = actualHeight / outHeight.toFloat()
        var middleX = actualWidth / 2.0f
        var middleY = actualHeight / 2.0f

        val scaleMatrix = Matrix()
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY)

        val canvas = Canvas(scaledBitmap!!)
        canvas.setMatrix(scaleMatrix)
        // The decoded bitmap is drawn centred and scaled to fill the target-sized canvas.
        canvas.drawBitmap(
            bmp,
            middleX - bmp.width / 2,
            middleY - bmp.height / 2,
            Paint(Paint.FILTER_BITMAP_FLAG)
        )

        // EXIF orientation 6, 3 and 8 map to 90, 180 and 270 degrees. Any other value leaves
        // rotate at 0 and gives an identity matrix.
        try {
            val exif = ExifInterface(filePath)
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)

            val matrix = Matrix()
            if (orientation == 6) {
                matrix.postRotate(90F)
                rotate = 90
            } else if (orientation == 3) {
                matrix.postRotate(180F)
                rotate = 180
            } else if (orientation == 8) {
                matrix.postRotate(270F)
                rotate = 270
            }
            // setRotate replaces the postRotate result with the same angle, pivoting on the
            // decoded bitmap's centre.
            matrix.setRotate(rotate.toFloat(), bmp.width / 2F, bmp.height / 2F)
            // Rotating the target-sized bitmap with filtering. For 90 and 270 degrees the output
            // width and height swap.
            scaledBitmap =
                Bitmap.createBitmap(
                    scaledBitmap,
                    0,
                    0,
                    scaledBitmap.width,
                    scaledBitmap.height,
                    matrix,
                    true
                )
        } catch (e: IOException) {
            hasil = e.toString()
        }

        try {
            // imageUri is used as a plain file path, so the original file is overwritten. A
            // FileNotFoundException is returned as text.
            val out = FileOutputStream(imageUri)
            scaledBitmap?.compress(Bitmap.CompressFormat.JPEG, 80, out)
            out.close()
        } catch (e: FileNotFoundException) {
            hasil = e.toString()
        }

        return hasil
    }

    /**
     * Compresses the file in place at quality 90 through the suspending Compressor call. The
     * returned hasil is never changed, so failures show up only as exceptions from compress.
     */
    suspend fun compressImagedocawal(imageUri: String?, icontext: Context?): String {
        var compressedImage = File(imageUri)
        var hasil = ""

        Compressor.compress(icontext!!, compressedImage) {

            destination(compressedImage)
            quality(90)

        }


        return hasil
    }

    /**
     * Same in-place compression as compressImagedocawal, at quality 80.
     */
    suspend fun compressImagedoc(imageUri: String?, icontext: Context?): String {
        var compressedImage = File(imageUri)
        var hasil = ""

        Compressor.compress(icontext!!, compressedImage) {

            quality(80)
            destination(compressedImage)

        }


        return hasil
    }

    /**
     * When the resolver gives no cursor, the URI's own path is returned. Otherwise the DATA column
     * of the first row is read, which requires that row and column to exist.
     */
    private fun getRealPathFromURI(contentURI: String): String {

        val contentUri = Uri.parse(contentURI)
        val cursor = contentResolver.query(contentUri, null, null, null, null)
        return if (cursor == null) {
            contentUri.path.toString()
        } else {
            cursor.moveToFirst()
            val index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
            cursor.getString(index)
        }
    }

    /**
     * Starts from the smaller of the rounded height and width ratios, then raises the value until
     * the sampled pixel count is at most twice the requested pixels. For 4000×3000 to 612×459:
     * both ratios round to 7; 12,000,000/49 ≈ 244,898 is under the cap of 561,816, so it returns
     * 7.
     */
    fun calculateInSampleSize(
        options: BitmapFactory.Options,
        reqWidth: Int,
        reqHeight: Int
    ): Int {
        // Raw height and width of image
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1



        if (height > reqHeight || width > reqWidth) {

            val heightRatio = Math.round(height.toFloat() / reqHeight.toFloat())
            val widthRatio = Math.round(width.toFloat() / reqWidth.toFloat())

            inSampleSize = if (heightRatio < widthRatio) heightRatio else widthRatio


        }
        val totalPixels = (width * height).toFloat()
        val totalReqPixelsCap = (reqWidth * reqHeight * 2).toFloat()


        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++
        }

        return inSampleSize
    }

    /**
     * Uploads iFile to iserver on port 21 in binary mode, into idirectory when one is given.
     * Returns a success text, an error text when the upload fails, or "" when connecting, logging
     * in or changing directory fails. Blocking socket work, so it cannot run on the main thread.
     */
    fun sendFotoftp(iFile: String, iserver: String, iuser: String, idirectory: String): String {
        var hasil: String = ""

        try {
            var ftpClient: FTPClient = FTPClient();

            try {
                // The umum.workdir folders are created before connecting.
                var filetodownload = umum.workdir


                val downloadFolder: File =
                    File(filetodownload);


                downloadFolder.mkdirs()
                ftpClient.connect(iserver, 21);
                ftpClient.login(iuser, "FTP_PASSWORD");
                ftpClient.setType(FTPClient.TYPE_BINARY);
                if (idirectory != "") {
                    ftpClient.changeDirectory(idirectory);

                }
                try {
                    ftpClient.upload(File(iFile))
                    hasil = "Image Updated Successfull";

                } catch (ex: Exception) {
                    try {
                        ex.printStackTrace()
                        hasil = "Error saat ftp 0" + ex
                    } catch (ex: Exception) {
                        hasil = "Error saat ftp 0 " + ex.toString()

                    }
                }


            } catch (e: IOException) {
                println("Error: " + e.message)
                e.printStackTrace()

            } finally {
                // Disconnect from the server
                try {
                    // disconnect(true) sends QUIT before closing the connection. A failure here is
                    // only printed.
                    if (ftpClient.isConnected) {
                        ftpClient.disconnect(true);
                    }
                } catch (e: IOException) {
                    e.printStackTrace();
                }

            }
        } catch (exs: Exception) {

        }
        return hasil
    }

    /**
     * Shows a non-cancelable progress dialog and hands it with the image list to ZipFileImageTask
     * on a new thread. iArrPath must be non-null because of !!.
     */
    fun zipfileimage(iPath: String?, iArrPath: ArrayList<Image>?) {
        val mprogress = ProgressDialog(this)
        mprogress.setIndeterminate(true)
        mprogress.setMessage("Compressing...")
        mprogress.show()
        mprogress.setCancelable(false);
        mprogress.setCanceledOnTouchOutside(false);

        Thread(ZipFileImageTask(this, iArrPath!!, mprogress)).start();
    }

    /**
     * Runs the system ping binary for one packet and blocks until it exits. Exit code 0 means a
     * reply arrived; any exception gives false.
     */
    fun ping(iip: String): Boolean {

        val runtime = Runtime.getRuntime()
        try {
            val ipProcess = runtime.exec(arrayOf("/system/bin/ping", "-c", "1", iip))
            val exitValue = ipProcess.waitFor()
            return exitValue == 0
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Routes results: request code 2000 carries album images, a non-null IntentIntegrator parse is
     * a barcode scan, and anything else goes to the photo branches.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 2000) {
            if (resultCode == RESULT_OK && data != null) {
                val images = data.getParcelableArrayListExtra<Image>("images")

                _kode = umum.kodealbum
                zipfileimage(null, images)

            } else {
                Toast.makeText(this, "No Image Selected", Toast.LENGTH_SHORT).show()
            }
        } else {
            // parseActivityResult returns null when the request code is not the scanner's own,
            // which sends other results to the photo branches.
            val result =
                IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
            if (result != null) {
                // A null contents means the scan was cancelled.
                if (result.contents == null) {
                    Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show()
                } else {
                    // escape the scanned text for use inside a JavaScript string literal
                    val hasilscan = result.contents.replace("\\", "\\\\").replace("'", "\\'")
                    // When umum.isusingwebsite is 0, the page lives in R.id.webview and exposes
                    // hasilbarcode globally; otherwise the call goes to window.acm on mWebView.
                    // For example, scanned text a'b\c arrives as a\'b\\c inside the quotes.
                    if (umum.isusingwebsite == 0) {
                        runOnUiThread {
                            var webviewinsafe = findViewById<WebView>(R.id.webview)!!
                            webviewinsafe.loadUrl("javascript: hasilbarcode('" + _kode + "','" + hasilscan + "', true)");

                        }

                    } else {
                        runOnUiThread {

                            mWebView!!.loadUrl("javascript: window.acm.hasilbarcode('" + _kode + "','" + hasilscan + "' , true)");
                        }


                    }
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data)
                // compress the image
                if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
                    // Order matters. compressImage reads EXIF orientation, so it must run while
                    // the file is untouched. Bitmap.compress writes no EXIF tags, so geoTag must
                    // come after both re-encodes or its GPS tags would be lost.
                    val hasil = compressImage(umum.mypath._path)
                    if (umum.tandafoto) {
                        timestampItAndSave()
                    }


                    val a =
                        getRealPathFromURI(umum.mypath._path)
                    // A photo taken before the first GPS fix is left without GPS tags.
                    if (umum.lokasigps != null) geoTag(
                        a,
                        umum.lokasigps!!.latitude,
                        umum.lokasigps!!.longitude
                    )

                    // Only the result of compressImage decides whether the page is told about the
                    // photo; watermark failures are not reflected here.
                    if (hasil == "") {
                        mWebView!!.loadUrl(
                            "javascript: JSISetPhoto('" + umum.mypath._path + "','" + umum.mypath._kode + "' , true)"
                        );

                    } else {
                        Toast.makeText(
                            this,
                            "Terdapat kendala saat kompres foto",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else if ((requestCode == REQUEST_TAKE_PHOTODOC) && (resultCode == RESULT_OK)) {

                    // The document photo is processed by onActivityResultCoroutine on GlobalScope
                    // while the progress dialog is showing.
                    showprogress()
                    GlobalScope.launch(block = onActivityResultCoroutine(this, null))

                } else {

                    // Reached by a cancelled or failed camera result, and by any request code that
                    // matches none of the branches above.
                    Toast.makeText(
                        this,
                        "Gagal mengambil foto",
                        Toast.LENGTH_SHORT
                    ).show()
                }

            }
        }

    }

    /**
     * Converts decimal degrees to EXIF degree/minute/second rationals, with seconds in
     * thousandths. For 6.175: 6 degrees, floor(0.175×60)=10 minutes, (6.175−6.1667)×3600000 ≈
     * 30000, which is 30 seconds.
     */
    open fun geoTag(filename: String?, latitude: Double, longitude: Double) {

        try {
            val exif = ExifInterface(filename!!)
            var lat = latitude
            var lng = longitude
            if (lat < 0)
                lat *= -1.0

            val latDegree = Math.floor(lat).toInt()
            val latMinute = Math.floor((lat - latDegree) * 60).toInt()
            val latSecond = (lat - (latDegree + latMinute.toDouble() / 60)) * 3600000

            if (lng < 0)
                lng *= -1.0

            val lngDegree = Math.floor(lng).toInt()
            val lngMinute = Math.floor((lng - lngDegree) * 60).toInt()
            val lngSecond = (lng - (lngDegree + lngMinute.toDouble() / 60)) * 3600000

            exif.setAttribute(
                ExifInterface.TAG_GPS_LATITUDE,
                "$latDegree/1,$latMinute/1,${latSecond}/1000"
            )
            exif.setAttribute(
                ExifInterface.TAG_GPS_LONGITUDE,
                "$lngDegree/1,$lngMinute/1,${lngSecond}/1000"
            )

            // The hemisphere comes from the original sign, so exactly 0 is written as S or W.
            if (latitude > 0) exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
            else exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
            if (longitude > 0) exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
            else exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");

            // Writes the tags back into the file. An IOException is only logged.
            exif.saveAttributes();
        } catch (e: IOException) {
            Log.e("PictureActivity", e.localizedMessage)
        }
    }
}
