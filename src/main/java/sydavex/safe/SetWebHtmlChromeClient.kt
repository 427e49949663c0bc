/*
 * Connects a page's web content to the app. Console messages are written to the shared log
 * database with a timestamp. Resource requests from the page go to the user in a dialog.
 * Geolocation prompts are tied to the app's location permission. When a system permission prompt
 * is needed, the pending origin and callback are kept on the shared basepage, and the activity's
 * permission result finishes the request.
 */
package sydavex.safe

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import java.text.SimpleDateFormat
import java.util.Date

import sydavex.safe.obj.umum

class SetWebHtmlChromeClient(
    val page: basepage,
    private val icontext: Context
) : WebChromeClient() {

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        // The timestamp is 14 digits, from year down to seconds with no separators, so log rows
        // sorted as text are in time order.
        val currentDateandTime = SimpleDateFormat("yyyyMMddHHmmss").format(Date())

        val msg: String =
            consoleMessage.message() + " -- From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId()
        // umum.masterdb must already be open, or the !! throws inside this WebView callback.
        umum.masterdb!!.insertlog(currentDateandTime, msg)
        return super.onConsoleMessage(consoleMessage)
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        // OK grants exactly the resources that were asked for, and both Cancel and cancelling the
        // dialog deny, so every way of closing the dialog answers the page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Ask the user before the page gets access to the requested resources
            AlertDialog.Builder(icontext)
                .setMessage("Ijinkan " + request.origin + " mengakses:\n" + request.resources.joinToString("\n"))
                .setPositiveButton(android.R.string.ok) { _, _ -> request.grant(request.resources) }
                .setNegativeButton(android.R.string.cancel) { _, _ -> request.deny() }
                .setOnCancelListener { request.deny() }
                .show()
        }
    }

    override fun onGeolocationPermissionsShowPrompt(origin: String,
                            callback: GeolocationPermissions.Callback) {
        // If location permission is missing, the request is remembered and
        // answered later from the permission result
        page.mGeoLocationRequestOrigin = ""
        // Clearing these first means an earlier prompt's callback is never reused for this origin.
        page.mGeoLocationCallback = null
        if (ContextCompat.checkSelfPermission(page.mContext!!,
                Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            // page.mContext must be an Activity, or the cast throws. This branch leaves the
            // pending fields cleared and passes origin and callback to GeolocationOkListener
            // instead.
            if (ActivityCompat.shouldShowRequestPermissionRationale(page.mContext!! as Activity,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                // Explain to the user why location access is needed
                val builder = AlertDialog.Builder(icontext)
                builder.setMessage("Ijinkan Lokasi")
                    .setNeutralButton(android.R.string.ok, GeolocationOkListener(this, origin, callback))
                    .show()
            } else {
                // The permission result, matched by page.MY_PERMISSIONS_REQUEST_LOCATION, uses
                // these fields.
                page.mGeoLocationRequestOrigin = origin
                page.mGeoLocationCallback = callback
                ActivityCompat.requestPermissions(page.mContext!! as Activity,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    page.MY_PERMISSIONS_REQUEST_LOCATION)
            }
        } else {
            // The permission is already held, so the origin is allowed, and false tells WebView
            // not to retain the decision.
            callback.invoke(origin,
                true,
                false)
        }
    }
}
