/*
 * Reads the device location into umum once the fine-location permission is held, and asks for the
 * permission otherwise. When updates are on, it does this again each time the page resumes. The
 * permission answer also settles a pending WebView geolocation request kept on a basepage, then
 * clears it, so the request is answered once.
 */
package sydavex.safe

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import sydavex.safe.obj.cpgs
import sydavex.safe.obj.umum

/**
 * Parent of every page: asks for the location permission and keeps umum's location current.
 */
open class basepermision : AppCompatActivity() {
    private var updatelokasi = false

    fun startambillokasi() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            ambillokasi()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 55)
        }
    }

    fun ambillokasi() {
        val agps = cpgs(this)
        // With no fix it returns before touching umum, so the previous lokasigps, latitude and
        // longitude stay.
        val alokasi = agps.location ?: return
        umum.lokasigps = alokasi
        umum.latitude = agps.getLatitude()
        umum.logitude = agps.getLongitude()
    }

    // With updates on, every page that comes to the front takes a fresh fix
    fun setIsupdatelokasi(ion: Boolean) {
        updatelokasi = ion
        if (ion) startambillokasi()
    }

    override fun onResume() {
        super.onResume()
        if (updatelokasi) startambillokasi()
    }

    fun toast(icontext: Context, itext: String) {
        Toast.makeText(icontext, itext, Toast.LENGTH_LONG).show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array counts as refused.
        val aijin = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        if (aijin) ambillokasi()
        // Every request code is handled the same way. Pages that are not a basepage stop after the
        // location read.
        val apage = this as? basepage ?: return
        apage.mGeoLocationCallback?.invoke(apage.mGeoLocationRequestOrigin, aijin, false)
        apage.mGeoLocationCallback = null
    }
}
