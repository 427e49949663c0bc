/*
 * Exposes native features to page JavaScript through a WebView bridge. The pages can call REST and
 * SQL requests, local SQLite reads, photo and PDF handling, sharing, GPS, device info, progress
 * dialogs and page navigation. The host must call setContext and setwebactivity before most
 * methods, because nearly all of them dereference mContext or mWebView with !!. Bridge methods run
 * off the UI thread, so any dialog or WebView work is posted through runOnUiThread. Many requests
 * come in pairs: the plain form returns the response string to JavaScript, and the async form
 * calls a page callback named hasil… with the caller's ikode so the page can match the reply.
 * Navigation keeps a shared stack in umum.listintent: panggilpage pushes an entry, and the jsback
 * methods pop entries as they finish activities.
 */
package sydavex.safe.obj

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.provider.Settings
import android.telephony.PhoneNumberUtils
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast

import androidx.core.content.FileProvider

import com.google.gson.GsonBuilder
import com.sun.activation.registries.LogSupport

import java.io.File
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.UUID
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

import sydavex.safe.basepage

open class jsandro {

    /**
     * Looked up again on each getlistwifi call, so it is only initialized once that method has
     * run.
     */
    private lateinit var wifiManager: WifiManager
    /**
     * The hosting page; progress dialogs, alerts, the camera and activity launches all go through
     * it.
     */
    var mContext: basepage? = null
    /**
     * The WebView that receives every javascript: callback sent by the async and upload methods.
     */
    var mWebView: WebView? = null
    /**
     * Set by showprogress and cleared by hideprogress and killprogress. It is only a flag and does
     * not track whether the dialog is actually visible.
     */
    var isprogress: Boolean = false

    fun setContext(icontext: basepage) {
        mContext = icontext
    }

    fun setwebactivity(iweb: WebView) {
        mWebView = iweb
    }

    @JavascriptInterface
    fun getlistwifi(): String {
        // The cast has no null check, so it throws if no context is set or the service lookup
        // yields null.
        wifiManager =
            mContext?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Turns WiFi on when it is off, so a later call can return fresh results. The scan list
        // read just below may still be empty or stale on this call.
        if (!wifiManager.isWifiEnabled) {
            wifiManager.isWifiEnabled = true
        }
        val awl = wifiManager.scanResults!!
        // Builds a comma-joined SSID list. For example, results A, B, A give "A,B,A", with
        // duplicates and empty SSIDs kept, and an empty scan returns "".
        var akt: String = ""
        for (wl in awl) {
            if (akt == "") {
                akt = wl.SSID
            } else {
                akt = akt + "," + wl.SSID
            }
        }
        return akt
    }

    //#region "b_progres"
    @JavascriptInterface
    fun jsGetar() {
        // Unchecked cast: a null mContext makes this throw instead of silently skipping the
        // vibration.
        val v = mContext?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // Vibrate for 100 milliseconds
        v.vibrate(100)
    }

    @JavascriptInterface
    fun jssetroladsebagian(ival: String) {
        // Only the exact lowercase string "true" enables partial reload. "True" counts as false
        // here, unlike setcanback, which lowercases first.
        if (ival == "true")
            mContext?.isreloadsebagian = true
        else
            mContext?.isreloadsebagian = false
    }

    @JavascriptInterface
    fun jstobeforescreen(ival: String, ikode: String) {
        // Takes the entry one below the top of the page stack, which is the page underneath the
        // current one. With a stack size of 3, index 1 is used; with size 1, this index is
        // negative and throws.
        val aintent: pageintent = umum.listintent.get(umum.listintent.size - 2)
        // The callback runs on the earlier page's own activity and WebView, not on mContext or
        // mWebView.
        aintent.mcontext!!.runOnUiThread(Runnable {
            aintent.mwebview!!.loadUrl("javascript: reloadsebagian('" + umum.jsEscape(ival) + "', '" + umum.jsEscape(ikode) + "', true)")
        })
    }

    @JavascriptInterface
    fun jstobeforescreen2(ival: String, ikode: String) {
        // Needs at least three stack entries so that index size-3 exists. With exactly 3 it
        // reaches index 0, two pages below the current one.
        if (umum.listintent.size > 2) {
            val aintent: pageintent = umum.listintent.get(umum.listintent.size - 3)
            aintent.mcontext!!.runOnUiThread(Runnable {
                aintent.mwebview!!.loadUrl("javascript: reloadsebagian('" + umum.jsEscape(ival) + "', '" + umum.jsEscape(ikode) + "', true)")
            })
        } else {
            Toast.makeText(
                mContext!!,
                "Error tidak bisa panggil jstobeforescreen2 , Jumlah kurang dari 2 - " + umum.listintent.size.toString(),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    @JavascriptInterface
    @JvmOverloads
    fun showprogress(iproses: String = "Please Wait") {
        isprogress = true
        mContext?.runOnUiThread(Runnable {
            // One dialog is created lazily per page and then reused. Each call only updates its
            // message and shows it again.
            if (mContext!!.dialog == null) mContext!!.dialog = ProgressDialog(mContext)
            mContext!!.dialog!!.setMessage(iproses)
            mContext!!.dialog!!.setTitle("Loading")
            // The dialog cannot be cancelled, so only hideprogress or killprogress removes it.
            mContext!!.dialog!!.setCancelable(false)
            mContext!!.dialog!!.setIndeterminate(true)
            // An exception from show() is swallowed, leaving isprogress true without a visible
            // dialog.
            try {
                mContext!!.dialog!!.show()
            } catch (err: Exception) {

            }
        })
    }

    @JavascriptInterface
    fun hideprogress() {
        try {
            isprogress = false
            mContext?.runOnUiThread(Runnable {
                // Uses hide() rather than dismiss(), so the same dialog object stays on the page
                // for the next showprogress.
                if (mContext!!.dialog != null) mContext!!.dialog!!.hide()
            })
        } catch (err: Exception) {

        }
    }
    //#endregion "b_progres"

    //#region "eInvoice"
    @JavascriptInterface
    fun buatpdfinv(ialamat: String): String {
        // Runs the request between showing and hiding the dialog on the calling bridge thread. The
        // dialog calls themselves are posted to the UI thread, so the UI stays responsive while
        // this blocks.
        showprogress("Membuat pdf e-Invoice")
        val afile = umum.myrestpi.buatpdfeinv(ialamat)
        hideprogress()
        return afile
    }

    @JavascriptInterface
    fun ambilpdfndi(ialamat: String, ifile: String, ikode: String) {
        showprogress("Mengambil PDF e-Invoice")
        // The final argument is false here and true in ambilpdfndiweb; otherwise the two methods
        // are identical. The bridge itself is passed along as well as the context and WebView.
        umum.myrestpi.getpdfinvndi(ialamat, ifile, mContext!!, mWebView!!, this@jsandro, ikode,false)
        hideprogress()
    }

    @JavascriptInterface
    fun ambilpdfndiweb(ialamat: String, ifile: String, ikode: String) {
        showprogress("Mengambil PDF e-Invoice")
        umum.myrestpi.getpdfinvndi(ialamat, ifile, mContext!!, mWebView!!, this@jsandro, ikode,true)
        hideprogress()
    }



    @JavascriptInterface
    fun sharepdfwa(ipdf: String, inowa: String): String {
        // Starts as ACTION_MAIN, but the action is replaced with ACTION_SEND a few lines below,
        // before launch.
        val intent = Intent(Intent.ACTION_MAIN)
        val file = File(ipdf)
        // The authority string must match a FileProvider declared in the app manifest, or
        // getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(mContext!!, "sydavex.safe.provider", file)
        intent.setPackage("com.whatsapp")
        intent.action = Intent.ACTION_SEND
        intent.type = "application/pdf"
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        // Assigning flags replaces any earlier flags. This grant lets the receiving app read the
        // content URI.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        // stripSeparators keeps only dialable characters, so "0812-345 678" becomes "0812345678"
        // before the suffix is appended.
        intent.putExtra("jid", PhoneNumberUtils.stripSeparators(inowa) + "@s.whatsapp.net")
        mContext!!.startActivity(intent)
        return ""
    }


    @JavascriptInterface
    fun kirimwamessage(ipesan: String, inowa: String): String {
        // Both parts are percent-encoded, so "halo dunia" is sent as "halo%20dunia" and characters
        // such as & cannot break the query string.
        val url = String.format("https://api.whatsapp.com/send?phone=%s&text=%s", Uri.encode(inowa), Uri.encode(ipesan))
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        mContext!!.startActivity(i)
        return ""
    }

    @JavascriptInterface
    fun kirimeaileinv(icontent: String): String {
        showprogress("Kirim Email e-Invoice")
        val afile = umum.myrestpi.kirimemaileinv(icontent)
        hideprogress()
        return afile
    }

    //#endregion

    @JavascriptInterface
    fun killprogress(icontext: basepage) {
        try {
            isprogress = false
            if (icontext.dialog != null) icontext.dialog!!.dismiss()
        } catch (err: Exception) {

        }
    }

    @JavascriptInterface
    fun jsback() {
        // Order matters: the progress dialog is dismissed, then this page's stack entry is popped,
        // then the activity is finished. An empty stack only skips the pop.
        killprogress(mContext!!)
        try {
            umum.listintent.removeAt(umum.listintent.size - 1)
        } catch (err: Exception) {
        }
        try {
            mContext!!.finish()
        } catch (err: Exception) {
            Log.e("eee", err.message!!)
        }
    }

    @JavascriptInterface
    fun jsback2() {
        // Closes two pages: the current one, then whichever entry is on top of the stack after the
        // first pop. That entry is assumed to be the page underneath.
        killprogress(mContext!!)
        try {
            umum.listintent.removeAt(umum.listintent.size - 1)
        } catch (err: Exception) {
        }
        mContext!!.finish()

        // Unlike the guarded removals, this get throws when the stack emptied with the first pop.
        val aintent: pageintent = umum.listintent.get(umum.listintent.size - 1)
        killprogress(aintent.mcontext!!)
        try {
            umum.listintent.removeAt(umum.listintent.size - 1)
        } catch (err: Exception) {
        }
        aintent.mcontext!!.finish()
    }

    @JavascriptInterface
    fun jsback3() {
        // Same pattern as jsback2, repeated for three levels. It requires at least three stack
        // entries, or a get throws partway through.
        killprogress(mContext!!)
        try {
            umum.listintent.removeAt(umum.listintent.size - 1)
        } catch (err: Exception) {
        }
        mContext!!.finish()
        val aintent: pageintent = umum.listintent.get(umum.listintent.size - 1)
        killprogress(aintent.mcontext!!)
        try {
            umum.listintent.removeAt(umum.listintent.size - 1)
        } catch (err: Exception) {
        }
        aintent.mcontext!!.finish()

        val bintent: pageintent = umum.listintent.get(umum.listintent.size - 1)
        killprogress(bintent.mcontext!!)
        try {
            umum.listintent.removeAt(umum.listintent.size - 1)
        } catch (err: Exception) {
        }
        bintent.mcontext!!.finish()
    }

    @JavascriptInterface
    fun setiduser(iuser: String) {
        umum.setIduser(iuser)
    }

    @JavascriptInterface
    fun ambiltimezone(): String {
        val cal: Calendar = GregorianCalendar()
        val timeZone = cal.timeZone
        // rawOffset is milliseconds from UTC and excludes daylight saving. HOURS.convert truncates
        // toward zero, so +05:30 (19800000 ms) returns "5" and -03:30 returns "-3".
        val offset = timeZone.rawOffset

        // Convert the offset from milliseconds to hours
        return TimeUnit.HOURS.convert(
            offset.toLong(),
            TimeUnit.MILLISECONDS
        ).toString()
    }

    //#region "loginsql"
    @JavascriptInterface
    fun loginsql(icontent: String): String {
        // The no-argument call uses the default "Please Wait" message from the JvmOverloads
        // showprogress.
        showprogress()
        val abody = umum.myrestpi.loginsql(icontent)
        hideprogress()
        return abody
    }

    @JavascriptInterface
    fun loginsqlasync(ikode: String, icontent: String) {
        val ahasil = umum.myrestpi.loginsql(icontent)
        mContext!!.runOnUiThread(Runnable {
            mWebView!!.loadUrl("javascript: hasilloginsqlasync('" + ikode + "','" + umum.jsEscape(ahasil) + "', 'ok', true)")
        })
    }

    @JavascriptInterface
    fun gettsql(icontent: String): String {
        showprogress()
        val abody = umum.myrestpi.gettsql(icontent)
        hideprogress()
        return abody
    }

    @JavascriptInterface
    fun gettsqlasync(ikode: String, icontent: String) {
        val ahasil = umum.myrestpi.gettsql(icontent)
        mContext!!.runOnUiThread(Runnable {
            mWebView!!.loadUrl("javascript: hasilgettsqlasync('" + ikode + "','" + umum.jsEscape(ahasil) + "', 'ok', true)")
        })
    }

    @JavascriptInterface
    fun ambilecm7h(ikode: String): String {
        // Single quotes in the code are doubled, so O'Neil becomes O''Neil inside the SQL literal.
        val al = "select plsql AS AT1 from it.device_plsql where kode = '" + ikode.replace("'", "''") + "'"
        val content = "{\"sqlsyntax\":\"" + al + "\",\"serverdb\":\"1000PRODUKSI\"}"
        showprogress()
        val abody = umum.myrestpi.gettsql(content)
        var hasil: String = ""
        try {
            // Expects a body with meta.http_status and data.nilai.Table, and returns AT1 of the
            // first row. A non-200 status returns "". Parse errors propagate after the finally
            // block has hidden the dialog.
            val jo = JSONObject(abody)
            if (jo.getJSONObject("meta").getInt("http_status") == 200) {
                val nilai = jo.getJSONObject("data").getJSONObject("nilai").getJSONArray("Table")
                hasil = nilai.getJSONObject(0).getString("AT1")
            }
        } finally {
            hideprogress()
        }
        return hasil
    }

    //#endregion

    //#region "b_readserver"
    @JavascriptInterface
    fun readserver(icontent: String): String {
        showprogress()
        val abody = umum.myrestpi.getdata(icontent)
        hideprogress()
        return abody
    }

    @JavascriptInterface
    fun readserverasync(ikode: String, icontent: String) {
        val ahasil = umum.myrestpi.getdata(icontent)
        mContext!!.runOnUiThread(Runnable {
            mWebView!!.loadUrl("javascript: hasilreadserverasync('" + ikode + "','" + umum.jsEscape(ahasil) + "', 'ok', true)")
        })
    } //#endregion

    @JavascriptInterface
    fun readoracle(icontent: String): String {
        showprogress()
        val abody = umum.myrestpi.getdataoracle(icontent)
        hideprogress()
        return abody
    }

    @JavascriptInterface
    fun readoracleasync(ikode: String, icontent: String) {
        val ahasil = umum.myrestpi.getdataoracle(icontent)
        mContext!!.runOnUiThread(Runnable {
            mWebView!!.loadUrl("javascript: hasilreadoracleasync('" + ikode + "','" + umum.jsEscape(ahasil) + "', 'ok', true)")
        })
    }

    //#region "b_saveoracle"
    @JavascriptInterface
    fun saveoracle(icontent: String): String {
        showprogress()
        val abody = umum.myrestpi.simpandataoracle(icontent)
        hideprogress()
        return abody
    }

    @JavascriptInterface
    fun saveoracleasync(ikode: String, icontent: String) {
        val ahasil = umum.myrestpi.simpandataoracle(icontent)
        mContext!!.runOnUiThread(Runnable {
            mWebView!!.loadUrl("javascript: hasilsaveoracleasync('" + ikode + "','" + umum.jsEscape(ahasil) + "', 'ok', true)")
        })
    } //#endregion

    //#region "b_readplsql"
    @JavascriptInterface
    fun readplsql(icontent: String): String {
        showprogress()
        val abody = umum.myrestpi.getplsql(icontent)
        hideprogress()
        return abody
    }

    @JavascriptInterface
    fun readplsqlasync(ikode: String, icontent: String) {
        val ahasil = umum.myrestpi.getplsql(icontent)
        mContext!!.runOnUiThread(Runnable {
            mWebView!!.loadUrl("javascript: hasilreadplsqlasync('" + ikode + "','" + umum.jsEscape(ahasil) + "', 'ok', true)")
        })
    } //#endregion

    @JavascriptInterface
    fun panggilmenu(isid: String): String {
        // The value from umum.panggilmenu is passed through its toString.
        return umum.panggilmenu(isid).toString()
    }

    @JavascriptInterface
    fun panggilutamadarilogin() {
        mContext!!.runOnUiThread(Runnable {
            umum.panggilutamadarilogin(mContext!!)
        })
    }

    @JavascriptInterface
    fun panggillogin() {
        mContext!!.runOnUiThread(Runnable {
            umum.panggillogin(mContext!!)
        })
    }

    //#region "inisqlite"
    @JavascriptInterface
    fun readlocalmaster(icommand: String): String {
        // The !! throws when masterdb is not set or selectdata returns null, and the exception
        // reaches the JavaScript caller.
        return umum.masterdb?.selectdata(icommand)!!
    }

    @JavascriptInterface
    fun readlocalmasterasync(ikode: String, icommand: String) {
        // Here a null result is passed on to jsEscape instead of throwing.
        val ahasil = umum.masterdb?.selectdata(icommand)
        mContext!!.runOnUiThread(Runnable {
            mWebView!!.loadUrl("javascript: hasilreadlocalmaster('" + ikode + "','" + umum.jsEscape(ahasil) + "', 'ok', true)")
        })
    }

    @JavascriptInterface
    fun readlocaltrans(icommand: String): String {
        return umum.dbtran?.selectdata(icommand)!!
    }

    @JavascriptInterface
    fun readlocaltransasync(ikode: String, icommand: String) {
        val ahasil = umum.dbtran?.selectdata(icommand)
        mContext!!.runOnUiThread(Runnable {
            mWebView!!.loadUrl("javascript: hasilreadlocaltransasync('" + ikode + "','" + umum.jsEscape(ahasil) + "', 'ok', true)")
        })
    }

    @JavascriptInterface
    fun addsqltable(isql: String) {
        // Appends to shared lists in umum. Repeated calls add duplicates, since nothing is
        // checked.
        umum.listsqldb.add(isql)
    }

    @JavascriptInterface
    fun addnamatable(isql: String) {
        umum.listnamadb.add(isql)
    }

    @JavascriptInterface
    fun setnamadb(isql: String) {
        umum.setDbtrans(isql)
        // Each call sets the name first, then replaces umum.dbtran with a newly created and opened
        // instance.
        umum.dbtran = transdb(mContext!!.applicationContext)
        umum.dbtran!!.open()
    }

    @JavascriptInterface
    fun panggildb(iitemsp: itemsp): String {
        // Serializes the item with pretty-printed Gson and sends it through the same getdata call
        // as readserver. insertmenu then processes the reply.
        val gson = GsonBuilder().setPrettyPrinting().create()
        val aisi: String = gson.toJson(iitemsp)
        val ano: String = umum.myrestpi.getdata(aisi)
        // A false insertmenu result shows an alert, but the raw response is still returned to the
        // page.
        if (!umum.insertmenu(ano))
            showmsg("Error1", "Tidak ada Menu, Hubungi IT", "Error")
        return ano
    }

    @JavascriptInterface
    fun setupdategps(ival: Boolean) {
        mContext!!.setupdatelokasi(ival)
    }

    @JavascriptInterface
    fun getgps(): String {
        var ahasil: String = ""

        val aobj = JSONObject()

        // When the stored fix is flagged as mock, lat and lon are reported as "0" and the real
        // coordinates are moved into fakelat and fakelon with isfake 1. In this branch the values
        // are strings, while the normal branch puts the raw latitude and longitude values.
        if (umum.lokasigps != null && umum.isMockLocationOn(umum.lokasigps!!, mContext!!)) {
            aobj.put("lat", "0")
            aobj.put("lon", "0")
            aobj.put("fakelat", umum.latitude.toString())
            aobj.put("fakelon", umum.logitude.toString())
            aobj.put("isfake", 1)
            Toast.makeText(mContext!!, "terdeteksi fake location", Toast.LENGTH_LONG).show()
        } else {
            aobj.put("lat", umum.latitude)
            aobj.put("lon", umum.logitude)
            aobj.put("fakelat", "0")
            aobj.put("fakelon", "0")
            aobj.put("isfake", 0)
        }
        ahasil = aobj.toString()

        return ahasil
    }

    @JavascriptInterface
    fun getalamatgps(): String {
        // The !! makes a null address from ambilalamat throw to the caller.
        val ahasil: String = umum.ambilalamat(mContext)!!
        return ahasil
    }

    @JavascriptInterface
    fun getalamatfakegps(ilat: String, ilot: String): String {
        val ahasil: String = umum.ambilalamatgps(mContext, ilat, ilot)!!
        return ahasil
    }

//#endregion "inisqlite"

//#region "common"

    @JavascriptInterface
    fun getfcmid(): String {
        return umum.getFcmid()
    }

    @JavascriptInterface
    fun panggilpage(ival: String) {
        val bobj: JSONObject
        var shtml: String = ""
        var sreload: String = ""
        var sversi: String = ""
        var sactivit: String = ""
        // Parsed before posting, so malformed JSON throws on the bridge thread. No activity is
        // started in that case.
        bobj = JSONObject(ival)
        if (mContext != null) {
            mContext!!.runOnUiThread {

                // A matching tmenu row in the local master DB overrides the html, reload, versi
                // and activit values sent by the page. With no row, the JSON values are used as
                // given.
                val asql =
                    "select    *  from tmenu where html = '" + bobj.getString("html").replace("'", "''") + "'"
                val utama: String = umum.bacasqlitemaster(asql)
                if (utama == "") {
                    shtml = bobj.getString("html")
                    sreload = bobj.getString("reload")
                    sversi = bobj.getString("versi")
                    sactivit = bobj.getString("activit")
                } else {
                    // When several rows match the same html, only the first is used.
                    val ja = JSONArray(utama)
                    val jt = ja.getJSONObject(0)
                    shtml = jt.getString("html")
                    sreload = jt.getString("reload")
                    sversi = jt.getString("versi")
                    sactivit = jt.getString("activit")
                }

                // The activity class is resolved by reflection from the package name plus activit.
                // An unknown name throws ClassNotFoundException on the UI thread.
                val intent = Intent(
                    mContext,
                    Class.forName(umum.namapackage + "." + sactivit)
                )
                intent.putExtra("html", shtml)
                intent.putExtra("reload", sreload)
                intent.putExtra("versi", sversi)

                // The stack entry is pushed before startActivity, which is what jsback and
                // jstobeforescreen later rely on when they index the stack.
                val alistintent: pageintent = pageintent()
                alistintent.pagehtml = shtml
                alistintent.isreload = sreload
                alistintent.versi = sversi
                umum.listintent.add(alistintent)
                mContext!!.startActivity(intent)
            }
        }
    }

    @JavascriptInterface
    fun ambilnilaipushnotif(): String {
        // Works as a read-once value: a non-empty notification payload is cleared after it is
        // read, so a second call returns "".
        var ahasil: String = umum.getNilaipushnotif()
        if (ahasil != "")
            umum.setNilaipushnotif("")
        return ahasil
    }

    @JavascriptInterface
    fun showmsg(kode: String, msg: String, ket: String) {
        // Both message methods call the same Alert and differ only in the isusingwebsite flag set
        // beforehand: 0 here, 1 in showmsgweb.
        umum.setIsusingwebsite(0)
        mContext!!.Alert(kode, msg, ket)
    }

    @JavascriptInterface
    fun showmsgweb(kode: String, msg: String, ket: String) {
        umum.setIsusingwebsite(1)
        mContext!!.Alert(kode, msg, ket)
    }

    @JavascriptInterface
    fun ngomong(idata: String) {
        mContext!!.ngomong(idata)
    }

    @JavascriptInterface
    fun playok() {
        // Volume 100 is the maximum on ToneGenerator's 0–100 scale.
        val toneG: ToneGenerator =
            ToneGenerator(AudioManager.STREAM_MUSIC, 100)
        toneG.startTone(44, 150)
        // The generator is released on the main looper after the same number of milliseconds as
        // the tone duration. Without the release, each call would hold an audio resource.
        Handler(Looper.getMainLooper()).postDelayed({ toneG.release() }, 150)
    }

    @JavascriptInterface
    fun playerr() {
        val toneG: ToneGenerator =
            ToneGenerator(AudioManager.STREAM_MUSIC, 100)
        toneG.startTone(
            94,
            300
        )
        Handler(Looper.getMainLooper()).postDelayed({ toneG.release() }, 300)
    }

    //#endregion "common"

    //#region "send_log"
    @JavascriptInterface
    fun kirimlog() {
        umum.exportDatabse(this)
    }

    @JavascriptInterface
    fun jamskr(): String {
        return umum.jamskr
    }

//#endregion "send_log"

//#region "amil_foto"

    @JavascriptInterface
    fun jsKamera(ipath: String, ikode: String, idirect: String) {
        // Clears the tandafoto flag that the other camera methods set to true.
        umum.setTandafoto(false)
        mContext!!.ambilFoto(ipath, ikode, "safemobile")
    }

    @JavascriptInterface
    fun jsKameratanda(ipath: String, ikode: String, idirect: String, iwatermark: String) {
        umum.setTandafoto(true)
        umum.setWatermark(iwatermark)
        mContext!!.ambilFoto(ipath, ikode, idirect)
    }

    @JavascriptInterface
    fun jsKameradoctanda(ipath: String, ikode: String, idirect: String, iwatermark: String) {
        umum.setTandafoto(true)
        // The two doc camera methods differ only in the isusingwebsite value, 0 here and 1 in
        // jsKameradoctandaweb. The flag and the watermark are set before ambilFotodoc is called.
        umum.setIsusingwebsite(0)
        umum.setWatermark(iwatermark)
        mContext!!.ambilFotodoc(ipath, ikode, idirect)
    }

    @JavascriptInterface
    fun jsKameradoctandaweb(ipath: String, ikode: String, idirect: String, iwatermark: String) {
        umum.setTandafoto(true)
        umum.setIsusingwebsite(1)
        umum.setWatermark(iwatermark)
        mContext!!.ambilFotodoc(ipath, ikode, idirect)
    }

    @JavascriptInterface
    fun getworkdir(): String {
        return umum.getWorkdir()
    }

    @JavascriptInterface
    fun loadalbum(ikode: String) {
        mContext!!.runOnUiThread {
            // The album code is stored before the album screen starts, under request code 2000,
            // with a selection limit of 20 passed as an extra.
            umum.setKodealbum(ikode)
            val intent = Intent(
                mContext,
                Class.forName("sydavex.safe.album.AlbumSelectActivity")
            )
            intent.putExtra("limit", 20)
            mContext!!.startActivityForResult(intent, 2000)
        }
    }

    @JavascriptInterface
    fun getwebpajak(ialamat: String) {
        showprogress()
        try {
            val ahasil = umum.myrestpi.getwebpajak(ialamat)
            // The page callback is only invoked for a non-empty result. Exceptions are logged and
            // do not reach the page, and the dialog is hidden in either case.
            if (ahasil != "") {
                mContext!!.runOnUiThread(Runnable {
                    mWebView!!.loadUrl("javascript: hasilwebpajak('" + umum.jsEscape(ahasil) + "', true)")
                })
            }
        } catch (err: Exception) {
            LogSupport.log((err.message))
        }
        hideprogress()
    }

    @JavascriptInterface
    fun jsSendFoto(ipath: String) {
        showprogress()

        val ahasil = umum.myrestpi.uploadImage(ipath)
        hideprogress()
        // The upload result is shown as a toast only when non-empty. An empty result gives no
        // feedback.
        if (ahasil != "") {
            Toast.makeText(mContext!!, ahasil, Toast.LENGTH_LONG).show()
        }
    }

    @JavascriptInterface
    fun jsSendFototunggu(ikode: String, ipath: String) {
        showprogress()
        val ahasil = umum.myrestpi.uploadImage(ipath)
        hideprogress()
        if (ahasil != "") {
            // Unlike jsSendFoto, a non-empty result is returned to the page through hasilsendfoto,
            // tagged with ikode.
            mContext!!.runOnUiThread(Runnable {
                mWebView!!.loadUrl("javascript: hasilsendfoto('" + ikode + "','" + umum.jsEscape(ahasil) + "', true)")
            })
        }
    }

    @JavascriptInterface
    fun sendFotoftp(ikode: String, ipath: String, iserver: String, iuser: String, idirectory: String) {
        showprogress()
        // The FTP transfer runs in the hosting page on the bridge thread. The callback is sent
        // even when the result is empty.
        val ahasil = mContext!!.sendFotoftp(ipath, iserver, iuser, idirectory)
        hideprogress()
        mContext!!.runOnUiThread(Runnable {
            mWebView!!.loadUrl("javascript: hasilsendfotoftp('" + ikode + "','" + umum.jsEscape(ahasil) + "', true)")
        })
    }

    @JavascriptInterface
    @JvmOverloads
    fun kirimfotoapi(ikode: String, ipath: String, ifolder: String = "/mnt/foto/msafe/") {
        showprogress()

        val ahasil = umum.myrestpi.uploadfotoapi(ipath, ifolder)
        hideprogress()
        mContext!!.runOnUiThread(Runnable {
            mWebView!!.loadUrl("javascript: hasilsendfotoapi('" + ikode + "','" + umum.jsEscape(ahasil) + "', true)")
        })
    }

    @JavascriptInterface
    fun kirimfotoapitgl(ikode: String, ipath: String, itgl: String,
                        ifolder:String) {
        showprogress()

        // Like kirimfotoapi, but it also passes itgl and has no default folder.
        val ahasil = umum.myrestpi.uploadfotoapitgl(ipath,itgl, ifolder)
        hideprogress()
        mContext!!.runOnUiThread(Runnable {
            mWebView!!.loadUrl("javascript: hasilsendfotoapitgl('" + ikode + "','" + umum.jsEscape(ahasil) + "', true)")
        })
    }

//#endregion "amil_foto"

    @JavascriptInterface
    fun jssignature(ikode: String) {
        mContext!!.runOnUiThread {
            val intent = Intent(
                mContext,
                Class.forName("sydavex.safe.fsignature")
            )
            intent.putExtra("kode", ikode)
            mContext!!.startActivityForResult(intent, 2000)
        }
    }

//#region "manipulate native"

    @JavascriptInterface
    fun setcanback(ival: String) {
        // Lowercased first, so "TRUE" and "True" both enable back navigation, and any other value
        // disables it.
        val alow: String = ival.toLowerCase()
        if (alow == "true") {
            mContext!!.canback = true
        } else {
            mContext!!.canback = false
        }
    }

    @JavascriptInterface
    fun setraiseeventback(ival: String) {
        val alow: String = ival.toLowerCase()
        if (alow == "true") {
            mContext!!.raisebackevent = true
        } else {
            mContext!!.raisebackevent = false
        }
    }

    @JavascriptInterface
    fun navigation(ival: String) {
        // Only the exact string "0,0" counts as an empty location. A value such as "0.0,0.0" still
        // launches navigation.
        if (ival != "0,0") {
            val gmmIntentUri: Uri = Uri.parse("google.navigation:q=" + ival)
            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            // Restricting the intent to the maps package means startActivity throws
            // ActivityNotFoundException when that app is not installed.
            mapIntent.setPackage("com.google.android.apps.maps")
            mContext!!.startActivity(mapIntent);
        } else
            Toast.makeText(mContext!!, "Data lokasi kosong", Toast.LENGTH_SHORT).show()
    }

//#endregion

    @JavascriptInterface
    fun downloadpdf(ialamat: String, ifile: String, ikode: String) {
        showprogress()
        try {
            // Only the failure path hides the progress dialog here. On success, the dialog is left
            // to getpdf, which receives this bridge, the context and the WebView.
            umum.myrestpi.getpdf(ialamat, ifile, mContext!!, mWebView!!, this@jsandro, ikode)
        } catch (err: Exception) {
            hideprogress()
            Toast.makeText(mContext!!, "Error, " + err.message, Toast.LENGTH_SHORT).show()
        }

    }

    @JavascriptInterface
    fun kirimemail(ibody: String, itujuan: String, ijudul: String, ilampiran: String) {
        try {
            val ahasil: Boolean = umum.kirimemail(
                ibody,
                itujuan,
                ijudul,
                ilampiran
            )
            mContext!!.runOnUiThread(Runnable {
                // The boolean becomes "true" or "false" inside the callback, with the subject as
                // the first argument.
                mWebView!!.loadUrl("javascript: hasilemail('" + ijudul + "','" + ahasil + "', 'ok', true)")
            })
        } catch (err: Exception) {
            Toast.makeText(mContext!!, "Error, " + err.message, Toast.LENGTH_SHORT).show()
        }
    }

    @JavascriptInterface
    fun kirimsocket(iip: String, imsg: String) {
        try {
            umum.kirimpintu(iip, imsg)
        } catch (err: Exception) {
            Toast.makeText(mContext!!, "Error, " + err.message, Toast.LENGTH_SHORT).show()
        }
    }

    @JavascriptInterface
    fun printzebra(iip: String, imsg: String) {
        try {
            umum.kirimprintzebra(iip, imsg)
        } catch (err: Exception) {
            Toast.makeText(mContext!!, "Error, " + err.message, Toast.LENGTH_SHORT).show()
        }
    }

    @JavascriptInterface
    fun ping(iip: String) {
        showprogress()
        // The ping runs through the hosting page and blocks the bridge thread until it returns.
        // Its result is then posted to hasilping along with the address.
        val aresult = mContext!!.ping(iip)
        hideprogress()
        mContext!!.runOnUiThread(Runnable {
            mWebView!!.loadUrl("javascript: hasilping('" + iip + "','" + aresult + "', 'ok', true)")
        })
    }

    @JavascriptInterface
    fun insertthisintent() {

    }

    @JavascriptInterface
    fun infodevice(): String {

        val tmDevice: String
        val androidId: String
        // Prefixing "" turns a null ANDROID_ID into the string "null" instead of throwing.
        tmDevice = "" + Settings.Secure.getString(
            mContext!!.contentResolver,
            Settings.Secure.ANDROID_ID
        )
        // The UUID uses the 32-bit hashCode of the ID, sign-extended, as its high bits and 0 as
        // its low bits. The same ID always gives the same uid, and the low half always prints as
        // zeros.
        val deviceUuid = UUID(
            tmDevice.hashCode().toLong(),
            0L
        )
        androidId = deviceUuid.toString()

        var manufacture = Build.MANUFACTURER
        var model = Build.MODEL
        var versionRelease = Build.VERSION.RELEASE

        val obj = JSONObject()
        obj.put("uid", androidId)
        obj.put("manufacture",manufacture)
        obj.put("model",model)
        obj.put("version",versionRelease)

        return obj.toString()
    }

    @JavascriptInterface
    fun versiapp():String{
        return "3.2"
    }
}
