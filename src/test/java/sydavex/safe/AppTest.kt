package sydavex.safe

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import org.robolectric.shadows.ShadowDialog
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.Stubs
import sydavex.safe.obj.jsandro
import sydavex.safe.obj.pageintent
import sydavex.safe.obj.transmaster
import sydavex.safe.obj.umum

// Shared set-up: umum as a fresh start leaves it, the master DB open, the app pointed at the stand-ins
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: android.app.Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun siapkan() {
        umum.listintent.clear()
        umum.listsqldb.clear()
        umum.listnamadb.clear()
        umum.menuutama = JSONObject()
        umum.debugmode = false
        umum.debugluar = false
        umum.mainact = null
        umum.nilaipushnotif = ""
        umum.isusingwebsite = 0
        umum.tandafoto = false
        umum.lokasigps = null
        umum.smtphost = "localhost"
        umum.smtpport = 25
        umum.portzebra = 9100
        umum.workdir = app.getExternalFilesDir(Environment.DIRECTORY_DCIM)!!.absolutePath + "/safemobile/"
        java.io.File(umum.workdir).mkdirs()
        umum.masterdb = transmaster(app)
        umum.masterdb!!.open()
        Stubs.pointApp()
        // FileProvider keeps the first test's folders for the JVM; each test has its own
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    // The WebView's own thread for bridge calls, with a Looper
    private var javaBridge: HandlerThread? = null

    @After
    fun tutupJembatan() {
        javaBridge?.quit()
    }

    // Calls the page's bridge as its script does: on the "JavaBridge" thread, while the UI thread
    // runs what is posted to it (unless jalanUi is false)
    fun <R> jembatan(page: Activity, jalanUi: Boolean = true, panggil: (jsandro) -> R): R {
        val bridge = js(page)
        val thread = javaBridge ?: HandlerThread("JavaBridge").apply { start(); javaBridge = this }
        val tugas = FutureTask { panggil(bridge) }
        Handler(thread.looper).post(tugas)
        while (jalanUi) {
            val selesai = tugas.isDone
            shadowOf(Looper.getMainLooper()).idle()
            if (selesai) break
            Thread.sleep(2)
        }
        return try { tugas.get() } catch (e: ExecutionException) { throw e.cause!! }
    }

    // What a page's script reaches: only the bridge's methods marked @JavascriptInterface
    fun skrip(page: Activity, nama: String, vararg arg: String): Any? = jembatan(page) { bridge ->
        val metode = bridge.javaClass.methods.firstOrNull { it.name == nama && it.parameterCount == arg.size && it.isAnnotationPresent(JavascriptInterface::class.java) }
            ?: throw AssertionError("$nama is not reachable from the page")
        metode.invoke(bridge, *arg)
    }

    fun sql(isql: String) = umum.masterdb!!.selectdata(isql)

    // Pushes the page's entry, as the app does before starting it, and starts the activity
    fun <T : Activity> buka(kelas: Class<T>, html: String, versi: String = "1", isi: String? = null): T {
        if (isi != null) umum.masterdb!!.simpanhtml(html, isi, versi)
        umum.listintent.add(pageintent().apply { pagehtml = html; this.versi = versi })
        return Robolectric.buildActivity(kelas, Intent(app, kelas).putExtra("html", html)).setup().get()
    }

    fun web(page: Activity): WebView = page.findViewById(R.id.webview)

    fun js(page: Activity, id: Int = R.id.webview): jsandro = shadowOf(page.findViewById<WebView>(id)).getJavascriptInterface("JSIAndroid") as jsandro

    fun dimuat(page: Activity): String? = shadowOf(web(page)).lastLoadedUrl

    // A real JPEG of that size, as a camera or the gallery would leave it
    fun jpeg(file: java.io.File, w: Int, h: Int): java.io.File {
        file.parentFile.mkdirs()
        val img = java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = java.awt.Color.ORANGE; fillRect(0, 0, w / 2, h) }
        javax.imageio.ImageIO.write(img, "jpg", file)
        return file
    }

    fun alert() = ShadowDialog.getLatestDialog() as AlertDialog

    fun pesanAlert() = alert().findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString()

    // OK runs on the thread that showed the Alert (the bridge's); the page is to hear of it only
    // once the UI thread has run
    fun tekanOk(page: Activity) {
        val sebelum = dimuat(page)
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        jembatan(page, false) {}
        assertEquals(sebelum, dimuat(page))
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun tunggu(syarat: () -> Boolean): Boolean = Stubs.waitFor { syarat() }

    fun tungguJs(page: Activity, awal: String): String {
        tunggu { dimuat(page)?.startsWith("javascript: $awal") == true }
        return dimuat(page) ?: ""
    }
}
