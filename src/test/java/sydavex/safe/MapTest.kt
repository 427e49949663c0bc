/*
 * Checks the map pages, in both the cached html and the URL variants. Each opens with a single
 * "lokasi saya" marker at umum's coordinates. After that the script bridge adds markers and a
 * polyline, moves the camera, resizes the map and the web view, sets the title and clears the
 * markers. peta idles the main looper and then reads the private map field by reflection. skrip
 * runs the same calls from the bridge thread, pagepetaweb recentres on umum.latitude each second
 * until it is destroyed, and the toolbar's back button finishes as many pages as setback gave.
 */
package sydavex.safe

import android.app.Activity
import android.os.Looper
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import sydavex.safe.obj.pageintent
import java.time.Duration
import sydavex.safe.obj.umum

class MapTest : AppTest() {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun peta(page: Activity): GoogleMap {
        // Idling first runs whatever is queued on the main looper, such as the map-ready callback,
        // before the map field is read.
        idle()
        return page.javaClass.getDeclaredField("map").apply { isAccessible = true }.get(page) as GoogleMap
    }

    @Test
    fun everyMapPageIsReadyWithMyLocation() {
        umum.latitude = -6.2
        umum.logitude = 106.8
        for (kelas in listOf(pagepetaatas::class.java, pagepetabawah::class.java))
            // single() fails if there is more than one marker, so each page must start with only
            // the my-location marker.
            assertEquals("lokasi saya", peta(buka(kelas, "peta", "1", "<p/>")).markers.single().title)
        for (kelas in listOf(pagepetaatasweb::class.java, pagepetabawahweb::class.java, pagepetaweb::class.java)) {
            val map = peta(buka(kelas, "http://127.0.0.1/peta"))
            assertEquals("lokasi saya", map.markers.single().title)
            assertEquals(-6.2, map.cameraPosition.target.latitude, 1e-9)
        }
    }

    @Test
    fun markersLinesCameraAndLayoutFromThePage() {
        val page = buka(pagepetaatas::class.java, "peta", "1", "<p/>")
        val map = peta(page)
        jembatan(page) {
            val js = it as pagepetaatas.WebAppInterface
            js.addmarker("Toko", "-6.1", "106.1")
            js.addmarkeroffice("Kantor", "-6.2", "106.2", "rumah")
            js.addhpmarker("HP", "-6.3", "106.3")
        }
        // On pagepetaatas only three markers exist, and the one polyline runs through -6.2 then
        // -6.3, the latitudes given to addmarkeroffice and addhpmarker.
        assertEquals(listOf("lokasi saya", "Toko", "Kantor"), map.markers.map { it.title })
        // The last argument of addmarkeroffice names the drawable, so "rumah" gives
        // R.drawable.rumah.
        assertEquals(R.drawable.rumah, map.markers[2].icon.resourceId)
        assertEquals(listOf(-6.2, -6.3), map.polylines.single().points.map { it.latitude })
        jembatan(page) {
            val js = it as pagepetaatas.WebAppInterface
            js.movecamera("-6.5", "106.5", "12")
            js.Ubahtinggipeta(300)
            js.Ubahtinggiweb(200)
            js.setjudul("Peta Kantor")
        }
        // The third argument of movecamera is the zoom, so "12" gives 12f.
        assertEquals(12f, map.cameraPosition.zoom)
        // Ubahtinggipeta and Ubahtinggiweb set the layout heights to the values given, 300 for the
        // map fragment's view and 200 for the web view.
        assertEquals(300, page.mapFragment!!.view!!.layoutParams.height)
        assertEquals(200, web(page).layoutParams.height)
        assertEquals("Peta Kantor", page.findViewById<Toolbar>(R.id.toolbar).title)
        skrip(page, "clearmarker")
        assertTrue(map.markers.isEmpty())
    }

    // The map is to be touched on the UI thread only, whichever map page the script is on
    @Test
    fun theOtherMapPagesMoveAndClearFromTheBridgeThread() {
        for (kelas in listOf(pagepetabawah::class.java, pagepetaatasweb::class.java, pagepetabawahweb::class.java, pagepetaweb::class.java)) {
            val page = if (kelas == pagepetabawah::class.java) buka(kelas, "peta", "1", "<p/>") else buka(kelas, "http://127.0.0.1/peta")
            val map = peta(page)
            skrip(page, "addmarker", "Toko", "-6.1", "106.1")
            skrip(page, "addhpmarker", "HP", "-6.3", "106.3")
            skrip(page, "movecamera", "-6.5", "106.5", "12")
            // On these pages the hp point appears among the markers at latitude -6.3, and the
            // class name labels any failure.
            assertEquals(kelas.simpleName, "Toko", map.markers[1].title)
            assertTrue(map.markers.map { it.position.latitude }.contains(-6.3))
            assertEquals(12f, map.cameraPosition.zoom)
            skrip(page, "clearmarker")
            assertTrue(map.markers.isEmpty())
        }
    }

    // pagepetaweb follows my location each second while it is open, and stops once it is closed
    @Test
    fun webMapStopsFollowingMeOnceClosed() {
        umum.latitude = -6.2
        // pagepetaweb is launched directly, so its URL entry is put in listintent first.
        umum.listintent.add(pageintent().apply { pagehtml = "http://127.0.0.1/peta" })
        val layar = Robolectric.buildActivity(pagepetaweb::class.java).setup()
        val map = peta(layar.get())
        umum.latitude = -6.3
        // One simulated second is enough for the page to recentre on the new latitude, -6.3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(-6.3, map.cameraPosition.target.latitude, 1e-9)
        layar.pause().stop().destroy()
        umum.latitude = -6.4
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // After destroy, two more simulated seconds with latitude -6.4 leave the camera at -6.3,
        // so the repeating update has stopped.
        assertEquals(-6.3, map.cameraPosition.target.latitude, 1e-9)
    }

    @Test
    fun toolbarBackPopsAsSetback() {
        val bawah = buka(page1::class.java, "h1", "1", "<p/>")
        val page = buka(pagepetaatas::class.java, "peta", "1", "<p/>")
        (js(page) as pagepetaatas.WebAppInterface).setback(2)
        val toolbar = page.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single().performClick()
        assertTrue(page.isFinishing && bawah.isFinishing)
        assertTrue(umum.listintent.isEmpty())
    }
}
