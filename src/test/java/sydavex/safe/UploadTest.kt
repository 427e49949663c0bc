package sydavex.safe

import java.io.File
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.WritePermission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import standin.Stubs
import sydavex.safe.obj.umum

class UploadTest : AppTest() {
    companion object {
        // A real FTP server on the port the app dials, with the app's user
        val ftpHome: File by lazy {
            val home = java.nio.file.Files.createTempDirectory("ftp").toFile()
            val users = PropertiesUserManagerFactory().createUserManager()
            // WritePermission lets the user store files; without it the upload would be refused.
            users.save(BaseUser().apply { name = "safe"; password = "FTP_PASSWORD"; homeDirectory = home.path; authorities = listOf(WritePermission()) })
            val factory = FtpServerFactory()
            // Binding port 21 fails if the port is taken or, on most Unix systems, without the
            // privileges needed for ports below 1024.
            factory.addListener("default", ListenerFactory().apply { serverAddress = "127.0.0.1"; port = 21 }.createListener())
            factory.userManager = users
            factory.createServer().start()
            home
        }
    }

    private val page by lazy { buka(page1::class.java, "kosong", "1", "<p/>") }
    private val foto by lazy { jpeg(File(umum.workdir, "foto1.jpg"), 80, 60) }

    @Test
    fun photoGoesToTheUserImageEndpoint() {
        js(page).jsSendFoto(foto.path)
        // jsSendFoto answers with a toast, not a script call, so the toast text carries the
        // http_status.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("\"http_status\":200"))
        js(page).jsSendFototunggu("K", foto.path)
        assertTrue(tungguJs(page, "hasilsendfoto('K','{").contains("foto1.jpg"))
        // Equal lengths show the whole file arrived.
        assertEquals(foto.length(), File(Stubs.store(), "user/foto1.jpg").length())
    }

    @Test
    fun photoGoesToTheApiFolders() {
        js(page).kirimfotoapi("A", foto.path, "msafe")
        assertTrue(tungguJs(page, "hasilsendfotoapi('A'").contains("\"http_status\":200"))
        assertTrue(File(Stubs.store(), "msafe/foto1.jpg").exists())
        // The date argument becomes a folder under absen.
        js(page).kirimfotoapitgl("B", foto.path, "2026-12-16", "absen")
        assertTrue(tungguJs(page, "hasilsendfotoapitgl('B'").contains("\"http_status\":200"))
        assertTrue(File(Stubs.store(), "absen/2026-12-16/foto1.jpg").exists())
    }

    @Test
    fun photoGoesOverFtp() {
        // Reading ftpHome starts the server before the upload is made.
        val home = ftpHome
        js(page).sendFotoftp("F", foto.path, "127.0.0.1", "safe", "")
        assertEquals("javascript: hasilsendfotoftp('F','Image Updated Successfull', true)", tungguJs(page, "hasilsendfotoftp"))
        assertEquals(foto.length(), File(home, "foto1.jpg").length())
        js(page).sendFotoftp("G", foto.path, "127.0.0.1", "bukanuser", "")
        // An unknown user gets an empty message, not an exception.
        assertEquals("javascript: hasilsendfotoftp('G','', true)", tungguJs(page, "hasilsendfotoftp('G'"))
    }
}
