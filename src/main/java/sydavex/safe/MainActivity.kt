/*
 * Starts the app and decides which screen opens first. onCreate sets the working folder under the
 * app's external DCIM files folder and opens the shared transmaster database held in umum. It also
 * deletes files older than three days, initialises Firebase and sends the instance token through
 * umum.kirimtoken. Each onResume runs panggilact on the UI thread. panggilact checks the tumum
 * rows sid, serversafe, iduser and tgllogin in that order, then opens either the login page
 * through page1 or the main-menu activity through panggilutama. When the stored login date is not
 * today, it first renews sidsafe through umum.ambilsidsafe. updateprogram either downloads an APK
 * with DownloadManager and opens the installer when it finishes, or hands off to the
 * sydavex.updateapp package when that is installed.
 */
package sydavex.safe

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject
import sydavex.safe.obj.pageintent
import sydavex.safe.obj.transmaster
import sydavex.safe.obj.umum

class MainActivity : basepage() {
    /**
     * Source address that updateprogram hands to DownloadManager.
     */
    var urlupdate = "https://updates.example/msafe2015/msafeupdate.apk"
    /**
     * Three fields separated by semicolons: a download address, an APK file name and a package
     * name. It is written to config.txt and is the text that panggilprogramupdate sends to the
     * update app.
     */
    internal val dataupdate = "https://updates.example/msafe2015/safemobile.apk;safemobile.apk;sydavex.safe"
    /**
     * Written to config.txt instead of dataupdate when umum.debugluar is true.
     */
    internal val dataupdateqa = "https://updates.example/safeapi/androdev/safemobile.apk;safemobile.apk;sydavex.safe"
    var upgradeReceiver: BroadcastReceiver? = null

    /**
     * Empty means the launch intent carried no push payload. onCreate fills it and panggilact
     * saves it to tumum.
     */
    var nilaipushnotif: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)



        // permitAll turns off every thread-policy check, so the disk and network work done later
        // on the main thread, including panggilact's queries and calls, is not flagged.
        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)

        startambillokasi()


        val android_id = Settings.Secure.getString(this.contentResolver,
                Settings.Secure.ANDROID_ID)


        val targetDirector = getExternalFilesDir(Environment.DIRECTORY_DCIM)
        // The trailing slash lets callers append file names directly to umum.workdir.
        umum.workdir = targetDirector!!.absolutePath + "/safemobile/"
        umum.androidid = android_id

        // Stored globally so code outside this activity can reach it.
        umum.mainact = this

        // The database must be opened here, before onResume runs panggilact and its queries.
        // deletelog runs on every fresh create.
        umum.masterdb = transmaster(this)
        umum.masterdb!!.open()
        umum.masterdb!!.deletelog()


        //hapus file lama (lebih dari 3 hari) di luar folder html
        val dir = getExternalFilesDir(Environment.DIRECTORY_DCIM)!!.absolutePath.toString() + "/safemobile"
        // walk visits every file under safemobile recursively. Any file whose path contains /html/
        // is kept regardless of age.
        File(dir).walk().forEach {
            if (it.isFile && !it.toPath().toString().contains("/html/")) {
                val lastModified = Date().time - it.lastModified()
                // Integer division rounds down. Four days is 345,600,000 ms, which gives 4 and the
                // file is deleted. Three days and 23 hours gives 3, so that file is kept.
                if (lastModified / 1000 / 60 / 60 / 24 > 3) {
                    try {
                        // The try is per file, so one failed delete does not stop the rest of the
                        // walk.
                        Files.deleteIfExists(it.toPath())
                    } catch (x: IOException) {
                        System.out.println("Deletion failed.")
                        x.printStackTrace()
                    }
                }
            }
        }




        //buat folder kerja
        val file = File(umum.workdir)
        // Creates the working folder on first run. The sweep above removes only files, never
        // folders.
        file.mkdirs()

        // Must run before FirebaseInstanceId.getInstance below.
        FirebaseApp.initializeApp(this)

        // Matches the exact message returned by getConnectivityStatusString. Returning here skips
        // the push extra and token registration, but onResume still follows and runs panggilact.
        if (getConnectivityStatusString(this) == "No internet is available") {
            toast(this, "ERROR, TIDAK ADA Koneksi internet")
            return

        }


        // The value is kept both in this activity and in umum.nilaipushnotif.
        if (intent.hasExtra("pushnotification")) {
            val extras = intent.extras
            val value = extras!!.getString("pushnotification")  // retrieve the data using keyName

            nilaipushnotif = value.toString()

            umum.nilaipushnotif = nilaipushnotif
        }


        // The token arrives asynchronously, possibly after panggilact has already started another
        // activity. A failed task is dropped without any message.
        val instanceId = FirebaseInstanceId.getInstance()
        instanceId.instanceId
                .addOnCompleteListener(OnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        return@OnCompleteListener
                    }

                    // Get new Instance ID token
                    val token = task.result?.token
                    // umum.fcmid is set first, and kirimtoken is called only after a token has
                    // been received.
                    umum.fcmid = token as String

                    umum.kirimtoken()
                })


    }


    /**
     * The thread only posts back to the UI thread, so panggilact runs on the main thread after
     * onResume returns. Every resume, including coming back from a started page, repeats the
     * routing.
     */
    override fun onResume() {
        super.onResume()
        Thread(object : Runnable {
            override fun run() {

                runOnUiThread(object : Runnable {
                    override fun run() {
                        panggilact()

                    }
                })


            }
        }).start()


    }

    /**
     * Query results are JSON array text such as [{"nilai":"x"}], or "" when no row matches. Each
     * missing or unusable row ends in the login page. Only a complete set of rows reaches
     * panggilutama.
     */
    fun panggilact() {


        if (nilaipushnotif != "") {
            // The old row is deleted first so only one pushnotif row exists. Doubling single
            // quotes keeps the payload inside the SQL string literal, so it's becomes it''s.
            umum.masterdb!!.selectdata("Delete from tumum where kode = 'pushnotif'")
            val sqlinsert = "insert into tumum  values ('pushnotif','" + nilaipushnotif.replace("'", "''") + "')"
            umum.masterdb!!.selectdata(sqlinsert)
        }

        //cek setting sid apakah ada
        val sid = umum.masterdb!!.selectdata("select nilai from tumum where kode = 'sid'")
        // A stored value of "undefined" is treated the same as no sid row.
        if (sid == "" || sid == "[{\"nilai\":\"undefined\"}]") {
            // This branch and the next three login branches repeat the steps of panggilpagelogin.
            val intent1 = Intent(this@MainActivity, Class.forName(umum.namapackage + ".page1"))
            // versi holds the row's JSON text until it is replaced by its versi field. It stays ""
            // when tpage has no login row.
            var versi = umum.bacasqlitemaster("select versi from tpage where kode = 'login'")
            if (versi != "") {
                JSONArray(versi).getJSONObject(0).let {
                    versi = it.getString("versi")
                }
            }

            intent1.putExtra("html", "login")
            intent1.putExtra("versi", versi)
            intent1.putExtra("isutama", "1")
            val palam = pageintent()
            palam.pagehtml = "login"
            palam.versi = versi
            palam.isutama = "1"
            umum.listintent.add(palam)
            startActivity(intent1)
        } else {
            val serversafe = umum.bacasqlitemaster("select nilai from tumum where kode = 'serversafe'")
            if (serversafe == "") {
                val intent1 = Intent(this@MainActivity, Class.forName(umum.namapackage + ".page1"))
                var versi = umum.bacasqlitemaster("select versi from tpage where kode = 'login'")
                if (versi != "") {
                    JSONArray(versi).getJSONObject(0).let {
                        versi = it.getString("versi")
                    }
                }

                intent1.putExtra("html", "login")
                intent1.putExtra("versi", versi)
                intent1.putExtra("isutama", "1")
                val palam = pageintent()
                palam.pagehtml = "login"
                palam.versi = versi
                palam.isutama = "1"
                umum.listintent.add(palam)
                startActivity(intent1)
            } else {
                JSONArray(serversafe).getJSONObject(0).let {
                    // The serversafe value becomes the second part of umum.iduser.
                    val pertamakali = it.get("nilai").toString()
                    val iduser = umum.bacasqlitemaster("select nilai from tumum where kode = 'iduser'")
                    // With nopek "123" and pertamakali "A", umum.iduser later becomes "123_A".
                    if (iduser == "") {
                        val intent1 = Intent(this@MainActivity, Class.forName(umum.namapackage + ".page1"))
                        var versi = umum.bacasqlitemaster("select versi from tpage where kode = 'login'")
                        if (versi != "") {
                            JSONArray(versi).getJSONObject(0).let {
                                versi = it.getString("versi")
                            }
                        }

                        intent1.putExtra("html", "login")
                        intent1.putExtra("versi", versi)
                        intent1.putExtra("isutama", "1")
                        val palam = pageintent()
                        palam.pagehtml = "login"
                        palam.versi = versi
                        palam.isutama = "1"
                        umum.listintent.add(palam)
                        startActivity(intent1)
                    } else {
                        JSONArray(iduser).getJSONObject(0).let {
                            val nopek = it.get("nilai").toString()
                            val tgllogin = umum.bacasqlitemaster("select nilai from tumum where kode = 'tgllogin'")
                            if (tgllogin == "") {
                                val intent1 = Intent(this@MainActivity, Class.forName(umum.namapackage + ".page1"))
                                var versi = umum.bacasqlitemaster("select versi from tpage where kode = 'login'")
                                if (versi != "") {
                                    JSONArray(versi).getJSONObject(0).let {
                                        versi = it.getString("versi")
                                    }
                                }

                                intent1.putExtra("html", "login")
                                intent1.putExtra("versi", versi)
                                intent1.putExtra("isutama", "1")
                                val palam = pageintent()
                                palam.pagehtml = "login"
                                palam.versi = versi
                                palam.isutama = "1"
                                umum.listintent.add(palam)
                                startActivity(intent1)
                                // Leaves panggilact at once, because there is no tgllogin date to
                                // compare.
                                return
                            }


                            JSONArray(tgllogin).getJSONObject(0).let {
                                val tglloginnilai = it.getString("nilai")
                                // Takes the first ten characters, which must be a yyyy-MM-dd date,
                                // and compares them with today's date in the device's default time
                                // zone. Any mismatch, earlier or later, forces a sidsafe renewal.
                                val tanggal = tglloginnilai.substring(0, 10)
                                if (tanggal != SimpleDateFormat("yyyy-MM-dd").format(Date())) {
                                    // The old sidsafe row is removed before a new one is
                                    // requested, so the insert below does not add a second row.
                                    umum.bacasqlitemaster("delete from   tumum where kode = 'sidsafe'")
                                    var defdb = ""
                                    // deflogin is optional. When it is absent, defdb stays "" and
                                    // is passed as is.
                                    val defaultdb = umum.bacasqlitemaster("select nilai from tumum where kode = 'deflogin'")
                                    if (defaultdb != "") {
                                        JSONArray(defaultdb).getJSONObject(0).let {
                                            defdb = it.getString("nilai")
                                        }
                                    }
                                    // The response is read as meta.http_status. On failure
                                    // errors[0].message holds the reason; on success
                                    // data.nilai.Table[0].sidsafe holds the value.
                                    val apiLogin = umum.ambilsidsafe(nopek, pertamakali, defdb)
                                    val jsonResponse = JSONObject(apiLogin)
                                    val meta = jsonResponse.getJSONObject("meta")

                                    var error = true
                                    var keteranganerror = ""
                                    val httpStatus = meta.getInt("http_status")
                                    // Only an exact 200 counts as success. Any other status takes
                                    // the message from the errors array.
                                    if (httpStatus == 200) {
                                        error = false
                                    } else {
                                        val errors = jsonResponse.getJSONArray("errors")
                                        (errors.get(0) as JSONObject).let {
                                            keteranganerror = it.get("message").toString()
                                        }
                                    }
                                    if (error == false) {
                                        val data = jsonResponse.getJSONObject("data")
                                        val nilai = data.getJSONObject("nilai")
                                        val tabeldata = nilai.getJSONArray("Table")
                                        val sidsafe = (tabeldata.get(0) as JSONObject).get("sidsafe")

                                        //cek menu ada
                                        JSONArray(sid).getJSONObject(0).let {
                                            // This sid shadows the outer query text and holds just
                                            // its nilai value.
                                            val sid = it.get("nilai").toString()
                                            if (umum.panggilmenu(sid) == false) {
                                                // Deleting sid makes the panggilact call below fall
                                                // into the first branch and open the login page.
                                                umum.bacasqlitemaster("delete from   tumum where kode = 'sid'")

                                                Alert("Error", "Tidak ada Menu, Hubungi IT", "Error")
                                                panggilact()
                                            } else {
                                                val sqlupdate = "insert into tumum values ('sidsafe', '" + sidsafe + "')"
                                                umum.bacasqlitemaster(sqlupdate)
                                                umum.iduser = nopek + "_" + pertamakali
                                                this.panggilutama()
                                            }
                                        }


                                    } else {
                                        Alert("Error", keteranganerror, "Error")

                                        // Same idea as for the missing menu: with sid removed, the
                                        // next panggilact call reaches the login page.
                                        umum.masterdb!!.selectdata("delete   from tumum where kode = 'sid'")


                                        panggilact()

                                    }
                                } else {
                                    // When the login date is today, there is no server call.
                                    // umum.menuutama comes from the first tmenu row whose
                                    // kodetampil is utama.
                                    umum.iduser = nopek + "_" + pertamakali
                                    val sql = umum.bacasqlitemaster("select * from tmenu where kodetampil = 'utama'")
                                    JSONArray(sql).getJSONObject(0).let {
                                        umum.menuutama = it
                                    }
                                    umum.iduser = nopek + "_" + pertamakali
                                    this.panggilutama()
                                }

                            }


                        }

                    }
                }


            }
        }
    }

    /**
     * Starts page1 on the login html with the stored login page version. The matching pageintent
     * goes into umum.listintent so the list mirrors what was started.
     */
    fun panggilpagelogin() {
        val intent1 = Intent(this@MainActivity, Class.forName(umum.namapackage + ".page1"))
        var versi = umum.bacasqlitemaster("select versi from tpage where kode = 'login'")
        if (versi != "") {
            JSONArray(versi).getJSONObject(0).let {
                versi = it.getString("versi")
            }
        }

        intent1.putExtra("html", "login")
        intent1.putExtra("versi", versi)
        intent1.putExtra("isutama", "1")
        val palam = pageintent()
        palam.pagehtml = "login"
        palam.versi = versi
        palam.isutama = "1"
        umum.listintent.add(palam)
        startActivity(intent1)
    }

    fun panggilutama() {

        // Without an activit entry there is no target class. sid is deleted so the rerun of
        // panggilact ends on the login page.
        if (umum.menuutama.has("activit") == false) {
            umum.bacasqlitemaster("delete from   tumum where kode = 'sid'")
            Alert("Error", "Tidak ada Menu, Hubungi IT", "Error")
            panggilact()
            return
        }


        // The class name is umum.namapackage, a dot, then the activit value. Class.forName
        // resolves it at run time.
        val intent1 = Intent(this@MainActivity, Class.forName(umum.namapackage + "." + umum.menuutama.get("activit").toString()))
        val versi = umum.menuutama.get("versi").toString()

        intent1.putExtra("html", umum.menuutama.get("html").toString())

        val palam = pageintent()
        if (umum.menuutama.has("isreload")) {
            intent1.putExtra("reload", umum.menuutama.get("isreload").toString())
            palam.isreload = umum.menuutama.get("isreload").toString()

        }
        // If both isreload and reload exist, reload wins, because it overwrites the extra and
        // palam.isreload last.
        if (umum.menuutama.has("reload")) {
            intent1.putExtra("reload", umum.menuutama.get("reload").toString())
            palam.isreload = umum.menuutama.get("reload").toString()
        }

        intent1.putExtra("versi", versi)
        intent1.putExtra("isutama", "1")


        palam.pagehtml = umum.menuutama.get("html").toString()
        palam.versi = versi
        palam.isutama = "1"
        umum.listintent.add(palam)
        startActivity(intent1)
    }

    /**
     * The APK is fetched only when sydavex.updateapp is missing. Otherwise the work goes to that
     * package.
     */
    internal fun updateprogram() {
        val pm = getPackageManager()
        if (!isPackageInstalled("sydavex.updateapp", pm)) {
            val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/"
            val namadownload = "msafeupdate.apk"
            val apkFile = path + namadownload

            val myPath = Uri.parse("file://$apkFile")
            // remove any earlier download before starting a new one
            val file = File(apkFile)
            if (file.exists()) {
                file.delete()
            }


            val uri = Uri.parse(urlupdate)
            val req = DownloadManager.Request(uri)
            req.setDescription("SAFEmobile Update")
            req.setTitle("SAFEmobile")
            //Save the download in the Downloads folder
            req.setDestinationUri(myPath)
            val downloadManager = this.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // downloadId stays null until enqueue returns. The receiver is registered before
            // enqueue, so a fast completion is not missed.
            var downloadId: Long? = null
            val onComplete = object : BroadcastReceiver() {
                override fun onReceive(ctxt: Context, intent: Intent) {
                    // Completion broadcasts for other downloads are ignored. A missing extra reads
                    // as -1, which never matches.
                    if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) != downloadId) return
                    // use closes the cursor. A download that did not succeed returns here, leaves
                    // the receiver registered and installs nothing.
                    val berhasil = downloadManager.query(DownloadManager.Query().setFilterById(downloadId!!)).use {
                        it.moveToFirst() && it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL }
                    if (!berhasil) return

                    // The config file is written before the installer opens.
                    if (umum.debugluar) {
                        writeToFile(dataupdateqa)
                    } else {
                        writeToFile(dataupdate)
                    }

                    val install = Intent(Intent.ACTION_VIEW)
                    if (Build.VERSION.SDK_INT >= 24) {
                        val apkUri = FileProvider.getUriForFile(ctxt, "sydavex.safe.provider", File(apkFile))
                        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        install.setData(apkUri)
                        startActivity(install)
                        // The receiver is unregistered before finish so it does not outlive the
                        // activity.
                        unregisterReceiver(this)
                        finish()

                    } else {
                        install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        // Older versions use the plain file URI, with the MIME type that
                        // DownloadManager reports for the download.
                        install.setDataAndType(myPath, downloadManager.getMimeTypeForDownloadedFile(downloadId!!))
                        startActivity(install)


                        unregisterReceiver(this)

                        finish()
                    }


                }
            }
            //register receiver for when .apk download is complete
            registerReceiver(onComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
            downloadId = downloadManager.enqueue(req)
        } else {
            // finish runs here even if panggilprogramupdate found no launch intent.
            panggilprogramupdate()
            finish()

        }
    }


    /**
     * Turns the update app's launch intent into a SEND with dataupdate as plain text. It always
     * sends dataupdate, never the QA variant. Nothing starts when the package has no launch
     * intent.
     */
    internal fun panggilprogramupdate() {
        val pm = getPackageManager()

        val intent = pm.getLaunchIntentForPackage("sydavex.updateapp")
        if (intent != null) {

            intent.action = "android.intent.action.SEND"
            intent.putExtra(Intent.EXTRA_TEXT, dataupdate)

            intent.type = "text/plain"
            startActivity(intent)


            finish()
        }


    }

    /**
     * NameNotFoundException from getPackageInfo is read as not installed. Any other outcome counts
     * as installed.
     */
    private fun isPackageInstalled(packagename: String, packageManager: PackageManager): Boolean {
        try {
            packageManager.getPackageInfo(packagename, 1)
            return true
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }

    }


    /**
     * Writes to safeupdate/config.txt at the root of external storage. FileOutputStream without
     * append replaces the old contents each time.
     */
    internal fun writeToFile(data: String) {
        try {
            val path = Environment.getExternalStorageDirectory()
            val dir = File(path.absolutePath + "/safeupdate")
            dir.mkdirs()

            val outputFile = File(dir, "config.txt")

            val outputStream = FileOutputStream(outputFile)
            // The finally block closes the stream even when write throws. An IOException is only
            // logged, so the caller goes on to the install step either way.
            try {
                outputStream.write(data.toByteArray())
            } finally {
                outputStream.close()
            }
        } catch (e: IOException) {
            Log.e("Exception", "File write failed: " + e.toString())
        }

    }
}
