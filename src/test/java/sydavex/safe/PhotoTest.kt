/*
 * Tests the page's camera calls under Robolectric. A call through the page's JavaScript interface
 * must start an image-capture activity. potret then plays the camera by writing a JPEG to
 * umum.mypath._path and returning RESULT_OK, and the test checks the javascript: call the page
 * loads, the saved size and the GPS tags. The page is opened lazily, after the camera feature is
 * switched on, so each test's page sees a device with a camera unless the test turns the feature
 * off itself. umum.lokasigps is the location the photos are tagged from; while it is unset, the
 * photo goes out untagged.
 */
package sydavex.safe

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.media.ExifInterface
import android.graphics.BitmapFactory
import android.provider.MediaStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import sydavex.safe.obj.umum

class PhotoTest : AppTest() {
    private val page by lazy {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        buka(page1::class.java, "kosong", "1", "<p/>")
    }

    /**
     * Decodes only the header (inJustDecodeBounds), so outWidth and outHeight hold the file's size
     * without loading any pixels.
     */
    private fun ukuran(path: String) = BitmapFactory.Options().apply { inJustDecodeBounds = true; BitmapFactory.decodeFile(path, this) }

    // The camera writes a photo to EXTRA_OUTPUT and answers OK
    private fun potret(w: Int = 1600, h: Int = 1200): String {
        val request = shadowOf(page).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        // The JPEG is written before RESULT_OK is delivered, the order a camera keeps, so the
        // photo is already at the output path when the page hears of it.
        jpeg(File(umum.mypath._path), w, h)
        shadowOf(page).receiveResult(request.intent, Activity.RESULT_OK, null)
        return umum.mypath._path
    }

    @Test
    fun cameraPhotoIsCompressedWatermarkedAndGeotagged() {
        // before the first GPS fix the photo still reaches the page, untagged
        jembatan(page) { it.jsKamera("foto", "F0", "") }
        val awal = potret()
        assertEquals("javascript: JSISetPhoto('$awal','F0' , true)", dimuat(page))
        assertEquals(null, ExifInterface(awal).getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF))
        // A latitude of -6.25 lies south of the equator and a longitude of 106.8 lies east, which
        // is why the refs asserted below are S and E.
        umum.lokasigps = Location(LocationManager.GPS_PROVIDER).apply { latitude = -6.25; longitude = 106.8 }
        jembatan(page) { it.jsKameratanda("foto", "F1", "safemobile", "PT SAFE") }
        val path = potret()
        assertEquals("javascript: JSISetPhoto('$path','F1' , true)", dimuat(page))
        // 612 is the box width; the 1600x1200 shot is scaled down to 612 wide.
        assertEquals(612, ukuran(path).outWidth)
        val exif = ExifInterface(path)
        assertEquals("S", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF))
        assertEquals("E", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF))
    }

    // Scaled down to fill the 612x816 box, keeping its shape, with no black frame round it
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun cameraPhotoFillsTheBoxWithoutAFrame() {
        umum.lokasigps = Location(LocationManager.GPS_PROVIDER).apply { latitude = -6.25; longitude = 106.8 }
        // Heights follow from scaling to width 612 with the shape kept: 1600x1200 gives
        // 612*1200/1600 = 459, and 1080x1350 gives 612*1350/1080 = 765, both within 816.
        for ((w, h, tinggi) in listOf(Triple(1600, 1200, 459), Triple(1080, 1350, 765))) {
            jembatan(page) { it.jsKamera("foto", "F$w", "") }
            // The saved file is read back with ImageIO, outside Android's decoder; the NATIVE
            // graphics mode above makes the Android side draw real pixels for it to read.
            val foto = javax.imageio.ImageIO.read(File(potret(w, h)))
            assertEquals(listOf(612, tinggi), listOf(foto.width, foto.height))
            // A pixel just inside the bottom-left corner must be bright in red and green, which a
            // black border round the photo would fail.
            val sudut = java.awt.Color(foto.getRGB(1, tinggi - 2))
            assertTrue("$sudut", sudut.red > 200 && sudut.green > 100)
        }
    }

    @Test
    fun documentPhotoIsCompressedOffTheUiThread() {
        js(page).jsKameradoctanda("doc", "D1", "safemobile", "")
        val path = potret()
        val panggil = tungguJs(page, "JSISetPhoto")
        assertEquals("javascript: JSISetPhoto('$path','D1' , true)", panggil)
        assertTrue(File(path).length() > 0)
        js(page).jsKameradoctandaweb("doc", "D2", "safemobile", "")
        potret()
        assertTrue(tungguJs(page, "window.acm.JSISetPhoto").endsWith("'D2' , true)"))
    }

    @Test
    fun deviceWithoutCameraSaysSo() {
        // js(page) is taken first so the lazy page is built while the camera feature is still on;
        // had the feature been turned off before, the lazy block would switch it back on.
        val tanpa = js(page)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, false)
        tanpa.jsKamera("foto", "F1", "")
        assertEquals("Device ini tidak memiliki kamera.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
    }
}
