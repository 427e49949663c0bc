/*
 * Holds process-wide state in one singleton: the open page entries, the master and transaction
 * databases, the myrestpi client, the photo path holder, the last GPS fix, and settings such as
 * the mail host and the printer port. Its helpers read settings from the master database, wrap SQL
 * in the JSON body the client sends, rebuild the local menu from the server's answer, and send
 * mail, raw TCP text and a copy of the database. Many helpers assert that masterdb or mainact is
 * non-null, so these must be set before those helpers are called.
 */
package sydavex.safe.obj

import android.app.Activity
import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.widget.Toast
import java.io.File
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Properties
import javax.activation.DataHandler
import javax.activation.FileDataSource
import javax.mail.Message
import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart
import org.json.JSONArray
import org.json.JSONObject
import sydavex.safe.MainActivity
import sydavex.safe.basepage

/**
 * State shared by every page: the page stack, the databases, the server client, the photo in
 * progress and the device's location.
 */
object umum {
    const val namapackage = "sydavex.safe"
    const val dbutama = "safemaster.db"
    // the database that the server SQL of the menu, the sidsafe and the token runs on
    const val serverdb = "1000PRODUKSI"

    var debugmode = false
    var debugluar = false

    val listintent = ArrayList<pageintent>()
    var myrestpi = restpi()
    var mypath = pathfoto()
    var masterdb: transmaster? = null
    var dbtran: transdb? = null
    var mainact: MainActivity? = null
    var basemcontext: basepage? = null
    var androidid: String? = ""
    var menuutama = JSONObject()
    val listsqldb = ArrayList<String>()
    val listnamadb = ArrayList<String>()

    var lokasigps: Location? = null
    var latitude = 0.0
    var logitude = 0.0

    // the mail server of kirimemail, and the TCP port of a Zebra printer
    var smtphost = "localhost"
    var smtpport = 25
    var smtppengirim = "safemobile@localhost"
    var portzebra = 9100

    @JvmField var workdir = ""
    @JvmField var dbtrans = "safetrans.db"
    @JvmField var iduser = ""
    @JvmField var fcmid = ""
    @JvmField var nilaipushnotif = ""
    @JvmField var isusingwebsite = 0
    @JvmField var tandafoto = false
    @JvmField var watermark = ""
    @JvmField var kodealbum = ""

    fun getWorkdir() = workdir
    fun setDbtrans(inama: String) { dbtrans = inama }
    fun setIduser(iuser: String) { iduser = iuser }
    fun getFcmid() = fcmid
    fun getNilaipushnotif() = nilaipushnotif
    fun setNilaipushnotif(inilai: String) { nilaipushnotif = inilai }
    fun setIsusingwebsite(inilai: Int) { isusingwebsite = inilai }
    fun setTandafoto(inilai: Boolean) { tandafoto = inilai }
    fun setWatermark(inilai: String) { watermark = inilai }
    fun setKodealbum(ikode: String) { kodealbum = ikode }

    /**
     * The current local time as year-month-day hours:minutes:seconds text, on a 24-hour clock.
     */
    val jamskr: String
        get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())

    /**
     * Throws if masterdb has not been set.
     */
    fun bacasqlitemaster(isql: String): String = masterdb!!.selectdata(isql)

    fun bacaumummaster(ikode: String): String {
        // An empty answer from selectdata means no row and gives "". Otherwise the answer is
        // parsed as a JSON array, and the first element's nilai is returned.
        val ahasil = masterdb!!.selectdata("select nilai from tumum where kode = ?", arrayOf(ikode))
        return if (ahasil == "") "" else JSONArray(ahasil).getJSONObject(0).getString("nilai")
    }

    /**
     * Wraps the SQL and the target database name as {"sqlsyntax": ..., "serverdb": ...}; idb
     * defaults to serverdb.
     */
    private fun sqlserver(isql: String, idb: String = serverdb): String {
        val aobj = JSONObject()
        aobj.put("sqlsyntax", isql)
        aobj.put("serverdb", idb)
        return aobj.toString()
    }

    // Escapes text for use inside a single-quoted JavaScript string literal
    fun jsEscape(text: String?): String? =
        text?.replace("\\", "\\\\")?.replace("'", "\\'")?.replace("\n", "\\n")?.replace("\r", "\\r")

    fun panggilmenu(isid: String): Boolean {
        // The sid is quoted with each ' doubled, so o'k reaches the server as 'o''k'.
        val asql = "select m.* from menu m join sesi s on s.iduser = m.iduser where s.sid = '" +
                isid.replace("'", "''") + "' order by m.urut"
        return insertmenu(myrestpi.getdata(sqlserver(asql)))
    }

    // Replaces tmenu with the rows of the server's answer; false when the answer has no menu
    fun insertmenu(ijawab: String): Boolean {
        val arows: JSONArray
        try {
            val jo = JSONObject(ijawab)
            // A non-200 status, a missing key or an answer that cannot be parsed returns false
            // before tmenu is touched, so the old menu rows stay.
            if (jo.getJSONObject("meta").getInt("http_status") != 200) return false
            arows = jo.getJSONObject("data").getJSONObject("nilai").getJSONArray("Table")
        } catch (e: Exception) {
            return false
        }
        // An empty Table also keeps the old rows.
        if (arows.length() == 0) return false
        masterdb!!.selectdata("delete from tmenu")
        // Each column is read from the row by its own name, with "" when the key is missing, and
        // bound in this order to the eleven placeholders.
        val akolom = arrayOf("urut", "idmenu", "nama", "deskripsi", "html", "reload", "gbr", "versi", "activit", "kodetampil", "grupmenu")
        for (i in 0 until arows.length()) {
            val arow = arows.getJSONObject(i)
            masterdb!!.selectdata("insert into tmenu (" + akolom.joinToString(",") + ") values (?,?,?,?,?,?,?,?,?,?,?)",
                akolom.map { arow.optString(it, "") }.toTypedArray())
        }
        // Only the first row marked 'utama' is kept. With no such row, menuutama keeps its
        // previous object.
        val autama = masterdb!!.selectdata("select * from tmenu where kodetampil = 'utama'")
        if (autama != "") menuutama = JSONArray(autama).getJSONObject(0)
        return true
    }

    fun ambilsidsafe(inopek: String, iserversafe: String, idefdb: String): String {
        val asql = "select sidsafe from usersafe where nopek = '" + inopek.replace("'", "''") +
                "' and serversafe = '" + iserversafe.replace("'", "''") + "'"
        // An empty idefdb falls back to serverdb.
        return myrestpi.gettsql(sqlserver(asql, if (idefdb == "") serverdb else idefdb))
    }

    fun kirimtoken(): String {
        // androidid is nullable; toString turns null into the text "null".
        val asql = "insert into tokenfcm (iduser, androidid, token) values ('" + iduser.replace("'", "''") +
                "', '" + androidid.toString().replace("'", "''") + "', '" + fcmid.replace("'", "''") + "')"
        return myrestpi.simpandataoracle(sqlserver(asql))
    }

    fun panggilutamadarilogin(ipage: basepage) {
        mainact!!.panggilutama()
    }

    fun panggillogin(ipage: basepage) {
        mainact!!.panggilpagelogin()
    }

    fun keluar(ipage: Activity) {
        // Finishes each page kept in listintent, then the calling activity, then the main activity
        // if one is set. The list is emptied, so later pages start from no entries.
        for (apage in listintent) apage.mcontext?.finish()
        listintent.clear()
        ipage.finish()
        mainact?.finish()
    }

    // Sends a copy of the master database, log included, to the server
    fun exportDatabse(ijs: jsandro) {
        val acontext = ijs.mContext!!
        // The copy goes to workdir as log_<androidid>_safemaster.db and overwrites any earlier
        // copy; the copy is the file that is uploaded.
        val asalinan = File(workdir, "log_" + androidid + "_" + dbutama)
        acontext.getDatabasePath(dbutama).copyTo(asalinan, true)
        ijs.showprogress("Kirim log")
        val ahasil = myrestpi.uploadfile(asalinan.path)
        ijs.hideprogress()
        // The upload's answer is shown in a toast posted to the UI thread.
        acontext.runOnUiThread { Toast.makeText(acontext, ahasil, Toast.LENGTH_LONG).show() }
    }

    fun kirimemail(ibody: String, itujuan: String, ijudul: String, ilampiran: String): Boolean {
        val aprop = Properties()
        aprop["mail.smtp.host"] = smtphost
        aprop["mail.smtp.port"] = smtpport.toString()
        val apesan = MimeMessage(Session.getInstance(aprop))
        apesan.setFrom(InternetAddress(smtppengirim))
        apesan.setRecipients(Message.RecipientType.TO, InternetAddress.parse(itujuan))
        apesan.subject = ijudul
        val aisi = MimeMultipart()
        aisi.addBodyPart(MimeBodyPart().apply { setText(ibody) })
        // An empty or missing attachment path sends the body alone.
        if (ilampiran != "" && File(ilampiran).exists()) {
            aisi.addBodyPart(MimeBodyPart().apply {
                dataHandler = DataHandler(FileDataSource(ilampiran))
                fileName = File(ilampiran).name
            })
        }
        apesan.setContent(aisi)
        // Only sending failures are caught and reported as false. Errors while building the
        // message, such as an address that InternetAddress.parse rejects, propagate to the caller.
        try {
            Transport.send(apesan)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    private fun kirimtcp(ihost: String, iport: Int, imsg: String) {
        // Opens a new connection for each message, writes the text's bytes in the default charset,
        // then closes it; nothing is read back.
        Socket(ihost, iport).use { it.getOutputStream().write(imsg.toByteArray()) }
    }

    // The address is "host" or "host:port"; a bare host gets the printer port
    fun kirimpintu(iip: String, imsg: String) {
        val abagian = iip.split(":")
        // printer:6101 is sent to port 6101, and a bare printer goes to portzebra. A port that is
        // not numeric throws NumberFormatException.
        kirimtcp(abagian[0], if (abagian.size > 1) abagian[1].toInt() else portzebra, imsg)
    }

    fun kirimprintzebra(iip: String, imsg: String) {
        kirimtcp(iip, portzebra, imsg)
    }

    fun isMockLocationOn(ilokasi: Location, icontext: Context): Boolean = ilokasi.isFromMockProvider

    /**
     * Uses the coordinates last stored by ambillokasi, or 0.0 and 0.0 before any fix.
     */
    fun ambilalamat(icontext: Context?): String? = ambilalamatgps(icontext, latitude.toString(), logitude.toString())

    fun ambilalamatgps(icontext: Context?, ilat: String, ilon: String): String? {
        try {
            // Asks for one address. A null context, an unparseable number, any other exception or
            // no result all give "".
            val aalamat = Geocoder(icontext!!, Locale.getDefault()).getFromLocation(ilat.toDouble(), ilon.toDouble(), 1)
            if (aalamat.isNullOrEmpty()) return ""
            return aalamat[0].getAddressLine(0)
        } catch (e: Exception) {
            return ""
        }
    }
}
