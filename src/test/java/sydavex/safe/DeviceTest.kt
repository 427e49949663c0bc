/*
 * Exercises page1's device bridge: the progress dialog, speech, tones and vibration, location
 * tracking with mock detection, reverse geocoding, the web page's geolocation prompt, device
 * facts, and the push message handed over from MainActivity. lokasi grants fine location and
 * plants a last known network position, which the app reads once tracking starts or setupdategps
 * is called. GeocoderShadow answers one fixed address for any point, so address lookups need no
 * network. Values shared through umum, such as workdir, fcmid and the stored push message, are
 * read back through the page's script calls.
 */
package sydavex.safe

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.media.ToneGenerator
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import android.webkit.GeolocationPermissions
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator
import sydavex.safe.obj.umum

class DeviceTest : AppTest() {
    private val page by lazy { buka(page1::class.java, "kosong", "1", "<p/>") }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * palsu sets Location.isMock, which the mock test relies on; the position goes on the network
     * provider, the same provider this method enables.
     */
    private fun lokasi(lat: Double, lon: Double, palsu: Boolean = false) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = lat; longitude = lon; isMock = palsu })
    }

    @Test
    fun progressDialogShowsAndHides() {
        js(page).showprogress("Memuat")
        assertTrue(page.dialog!!.isShowing)
        js(page).hideprogress()
        assertFalse(page.dialog!!.isShowing)
    }

    @Test
    fun soundSpeechAndVibration() {
        js(page).ngomong("selamat pagi")
        // The init listener is fired by hand with SUCCESS before the last spoken text is read.
        shadowOf(page.t1).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("selamat pagi", shadowOf(page.t1).lastSpokenText)
        js(page).playok()
        js(page).playerr()
        // playok and then playerr are expected to play two different tone types, in call order.
        assertEquals(listOf(44, 94), ShadowToneGenerator.getPlayedTones().map { it.type() })
        js(page).jsGetar()
        // jsGetar is expected to vibrate for 100 ms.
        assertEquals(100L, shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).milliseconds)
    }

    @Test
    fun trackingStartsWithTheAppAndGetgpsGivesTheFix() {
        // Even before any position is known, getgps answers parseable JSON with isfake 0.
        assertEquals(0, JSONObject(js(page).getgps()).getInt("isfake"))
        lokasi(-6.2, 106.8)
        // Setting up MainActivity is what starts the tracking that these assertions watch.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // the first fix that arrives ends the updates the start asked for
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // That start registers exactly one network listener. After one simulated position and an
        // idle main looper the list is empty, so the first position ends the updates.
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size)
        shadowOf(lm).simulateLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER))
        idle()
        assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty())
        // lat and lon equal the planted last known position, -6.2 and 106.8, not the zero-valued
        // Location simulated above.
        val gps = JSONObject(js(page).getgps())
        assertEquals(-6.2, gps.getDouble("lat"), 1e-9)
        assertEquals(106.8, gps.getDouble("lon"), 1e-9)
        assertEquals(0, gps.getInt("isfake"))
    }

    @Test
    fun mockLocationIsFlaggedFake() {
        lokasi(-6.3, 106.9, palsu = true)
        // With a mock position, lat is the string "0", the real latitude moves to fakelat, isfake
        // becomes 1 and a toast is shown.
        js(page).setupdategps(true)
        val gps = JSONObject(js(page).getgps())
        assertEquals(1, gps.getInt("isfake"))
        assertEquals("0", gps.getString("lat"))
        assertEquals("-6.3", gps.getString("fakelat"))
        assertEquals("terdeteksi fake location", ShadowToast.getTextOfLatestToast())
    }

    // The device's geocoder, answering one address for any point
    @Implements(Geocoder::class)
    class GeocoderShadow {
        /**
         * Returns a one-element list whatever lat, lon and max are, so getalamatgps and
         * getalamatfakegps resolve to the same line.
         */
        @Implementation
        fun getFromLocation(lat: Double, lon: Double, max: Int): List<Address> =
            listOf(Address(Locale.getDefault()).apply { setAddressLine(0, "Jl. Merdeka 1, Jakarta") })
    }

    @Test
    @Config(shadows = [GeocoderShadow::class])
    fun addressesComeFromTheGeocoder() {
        assertEquals("Jl. Merdeka 1, Jakarta", js(page).getalamatgps())
        assertEquals("Jl. Merdeka 1, Jakarta", js(page).getalamatfakegps("-6.1", "106.7"))
    }

    @Test
    fun grantedPermissionAnswersThePagesLocationRequest() {
        val web = buka(pageweb::class.java, "http://127.0.0.1/peta")
        var jawab: Boolean? = null
        // The callback's answer is checked only after onRequestPermissionsResult reports fine
        // location granted, so the page is expected to hold the callback until then.
        shadowOf(web(web)).webChromeClient!!.onGeolocationPermissionsShowPrompt("http://127.0.0.1", GeolocationPermissions.Callback { _, allow, _ -> jawab = allow })
        web.onRequestPermissionsResult(55, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(true, jawab)
    }

    @Test
    fun deviceFacts() {
        val info = JSONObject(js(page).infodevice())
        assertTrue(info.has("uid") && info.has("model") && info.has("manufacture") && info.has("version"))
        assertEquals("3.2", js(page).versiapp())
        assertEquals("3.2", (js(page) as page1.WebAppInterface).jsVersi())
        // The timezone is whole hours, using integer division of the raw offset: +7 h gives
        // 25200000 / 3600000 = 7, while +5:30 gives 19800000 / 3600000 = 5.
        assertEquals((TimeZone.getDefault().rawOffset / 3600000).toString(), js(page).ambiltimezone())
        assertEquals(umum.workdir, js(page).getworkdir())
        umum.fcmid = "token-1"
        assertEquals("token-1", js(page).getfcmid())
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wifi).setScanResults(listOf("Kantor", "Gudang").map { ScanResult().apply { SSID = it } })
        // SSIDs are expected joined by commas in scan order, with no spaces.
        assertEquals("Kantor,Gudang", js(page).getlistwifi())
    }

    @Test
    fun pushNotificationIsKeptAndGivenOnce() {
        Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("pushnotification", "pesan baru")).setup()
        // The test waits until MainActivity has stored the pushnotification extra in the master
        // table before reading it.
        tunggu { umum.bacaumummaster("pushnotif") != "" }
        assertEquals("pesan baru", umum.bacaumummaster("pushnotif"))
        assertEquals("pesan baru", js(page).ambilnilaipushnotif())
        // The message is handed out once and then cleared, so a second call gives an empty string.
        assertEquals("", js(page).ambilnilaipushnotif())
    }
}
