/*
 * Drives the album picker under Robolectric. A content provider registered for the media authority
 * serves three JPEGs in two folders. Helpers find each screen's grid, tap folders and images,
 * press OK and feed each result back to the screen that started it. The tests cover the whole path
 * from the page's album call to the page receiving compressed copies, the selection limit, and the
 * message for an empty selection.
 */
package sydavex.safe

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import sydavex.safe.album.AlbumSelectActivity
import sydavex.safe.album.ImageSelectActivity

class AlbumTest : AppTest() {
    // The device's gallery: images by folder
    class Galeri : ContentProvider() {
        /**
         * Answers both screens' queries. With no selection every image is a row; otherwise only
         * images whose folder equals the first argument are returned. The DATA column gets the
         * path and any other requested column gets the folder. The sort is ignored, so rows come
         * in insertion order.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            val cursor = MatrixCursor(projection)
            for ((folder, path) in foto)
                if (selection == null || args!![0] == folder)
                    cursor.addRow(projection!!.map { if (it == MediaStore.Images.Media.DATA) path else folder })
            return cursor
        }

        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    companion object {
        /**
         * Kept in the companion so that the provider instance Robolectric creates can read what
         * each test's set-up adds.
         */
        val foto = mutableListOf<Pair<String, String>>()
    }

    /**
     * Lazy, so the page opens on first use inside a test, after the shared set-up has reset umum.
     */
    private val page by lazy { buka(page1::class.java, "kosong", "1", "<p/>") }

    @Before
    fun galeri() {
        foto.clear()
        for ((folder, name) in listOf("Camera" to "a.jpg", "Camera" to "b.jpg", "WhatsApp" to "c.jpg"))
            // Each image is 1224 by 1632 pixels; the first test expects copies 612 pixels wide.
            foto.add(folder to jpeg(File(app.cacheDir, "$folder/$name"), 1224, 1632).path)
        Robolectric.setupContentProvider(Galeri::class.java, MediaStore.AUTHORITY)
    }

    private fun grid(activity: Activity): GridView {
        val content = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        // The folder screen's content is the grid itself. The image screen's content is a layout
        // whose second child is the grid, below the OK button.
        return if (content is GridView) content else (content as ViewGroup).getChildAt(1) as GridView
    }

    /**
     * Taps folder number folder, starts ImageSelectActivity with the Intent the folder screen
     * asked for, taps each listed image, presses OK, and delivers that result to the folder
     * screen.
     */
    private fun pilih(album: AlbumSelectActivity, folder: Int, vararg gambar: Int): ImageSelectActivity {
        grid(album).performItemClick(null, folder, 0)
        val request = shadowOf(album).nextStartedActivityForResult
        val images = Robolectric.buildActivity(ImageSelectActivity::class.java, request.intent).setup().get()
        for (i in gambar) grid(images).performItemClick(null, i, 0)
        ((images.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as Button).performClick()
        shadowOf(album).receiveResult(request.intent, shadowOf(images).resultCode, shadowOf(images).resultIntent)
        return images
    }

    private fun bukaAlbum(): Pair<android.content.Intent, AlbumSelectActivity> {
        jembatan(page) { it.loadalbum("ALB") }
        val request = shadowOf(page).nextStartedActivityForResult
        // The page's request uses code 2000, distinct from the folder screen's 2001.
        assertEquals(2000, request.requestCode)
        return request.intent to Robolectric.buildActivity(AlbumSelectActivity::class.java, request.intent).setup().get()
    }

    @Test
    fun chosenImagesAreCopiedCompressedAndHandedToThePage() {
        val (intent, album) = bukaAlbum()
        // Two albums, because the two rows with the same folder fold into one.
        assertEquals(2, grid(album).adapter.count)
        val images = pilih(album, 0, 0, 1)
        // Only that folder's two images are listed, since its name is the selection argument.
        assertEquals(2, grid(images).adapter.count)
        shadowOf(page).receiveResult(intent, shadowOf(album).resultCode, shadowOf(album).resultIntent)
        val panggil = tungguJs(page, "JSIAddFoto")
        // The second argument of the call is a comma-separated list of paths.
        val paths = panggil.substringAfter("JSIAddFoto('ALB','").substringBefore("', true)").split(",")
        assertEquals(2, paths.size)
        for (path in paths) {
            assertTrue(path.startsWith(sydavex.safe.obj.umum.workdir))
            assertEquals(612, BitmapFactory.Options().apply { inJustDecodeBounds = true; BitmapFactory.decodeFile(path, this) }.outWidth)
        }
        // the worker thread ends once the page has the paths
        assertTrue(tunggu { Thread.getAllStackTraces().values.none { st -> st.any { it.className == ZipFileImageTask::class.java.name } } })
    }

    @Test
    fun selectionStopsAtTheLimit() {
        val album = Robolectric.buildActivity(AlbumSelectActivity::class.java,
            android.content.Intent(app, AlbumSelectActivity::class.java).putExtra("limit", 1)).setup().get()
        pilih(album, 0, 0, 1)
        assertEquals("Limit 1 images", ShadowToast.getTextOfLatestToast())
        // Both taps land on unselected images, so with a limit of 1 only the first is kept.
        assertEquals(1, shadowOf(album).resultIntent.getParcelableArrayListExtra<sydavex.safe.album.Image>("images")!!.size)
    }

    @Test
    fun emptySelectionSaysNoImageSelected() {
        val (intent, album) = bukaAlbum()
        // The second folder with no taps returns RESULT_CANCELED and an empty list, which is then
        // passed on to the page.
        pilih(album, 1)
        shadowOf(page).receiveResult(intent, shadowOf(album).resultCode, shadowOf(album).resultIntent)
        assertEquals("No Image Selected", ShadowToast.getTextOfLatestToast())
    }
}
