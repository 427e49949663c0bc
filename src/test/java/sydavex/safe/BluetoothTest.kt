/*
 * Checks the Bluetooth bridge of pagesapi against Robolectric's shadow adapter: listing bonded
 * devices, connecting to one given as JSON id and name, passing bytes read from the socket to the
 * page, and the messages shown when the adapter is off or the socket fails. perangkat runs before
 * each test to grant BLUETOOTH_CONNECT, switch the adapter on and bond two devices, and the page
 * is only built on first use of sapi. JauhSocket and RusakSocket replace BluetoothSocket only in
 * the tests whose @Config names them.
 */
package sydavex.safe

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast

class BluetoothTest : AppTest() {
    private val adapter by lazy { BluetoothAdapter.getDefaultAdapter() }
    private val printer by lazy { ShadowBluetoothDevice.newInstance("00:11:22:33:44:55").also { shadowOf(it).setName("Printer") } }
    /**
     * Lazy, so the page opens only after perangkat has prepared the adapter; JUnit builds a new
     * test instance, and so a new page, for every test.
     */
    private val page by lazy { buka(pagesapi::class.java, "sapi", "1", "<p/>") }
    private val sapi get() = js(page) as pagesapi.WebAppInterface

    @Before
    fun perangkat() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        val timbangan = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB").also { shadowOf(it).setName("Timbangan") }
        shadowOf(adapter).setBondedDevices(linkedSetOf(printer, timbangan))
    }

    // The socket the page connected
    private fun socket() = pagesapi::class.java.getDeclaredField("mBTSocket").apply { isAccessible = true }.get(page) as BluetoothSocket

    // A device out of reach: connecting fails
    @Implements(BluetoothSocket::class)
    class JauhSocket {
        @Implementation
        fun connect(): Unit = throw IOException("tidak terjangkau")

        @Implementation
        fun close() {}
    }

    @Test
    fun pairedDevicesThenConnectionAndItsData() {
        sapi.ambilpaired()
        // The paired list arrives as a JSON array in the bonded set's insertion order, Printer
        // before Timbangan, each with id and nama keys.
        assertEquals("javascript: setbluetoothpaired('[{\"id\":\"00:11:22:33:44:55\",\"nama\":\"Printer\"},{\"id\":\"66:77:88:99:AA:BB\",\"nama\":\"Timbangan\"}]', 'ok', true)", dimuat(page))
        sapi.connectdevice("{\"id\":\"00:11:22:33:44:55\",\"nama\":\"Printer\"}")
        assertEquals("javascript: settatus('Connected to Device: Printer', 'ok', true)", tungguJs(page, "settatus('Connected"))
        // Bytes written to the shadow socket's input feeder act as data sent by the device, and
        // the page is expected to get them back as text through terimadata.
        shadowOf(socket()).inputStreamFeeder.write("BERAT 12 kg".toByteArray())
        assertEquals("javascript: terimadata('BERAT 12 kg', 'ok', true)", tungguJs(page, "terimadata"))
    }

    @Test
    @Config(shadows = [JauhSocket::class])
    fun failedConnectionIsReported() {
        sapi.connectdevice("{\"id\":\"00:11:22:33:44:55\",\"nama\":\"Printer\"}")
        assertEquals("javascript: settatus('Connection Failed', 'ok', true)", tungguJs(page, "settatus('Connection"))
    }

    // Out of reach, and closing the socket fails too
    @Implements(BluetoothSocket::class)
    class RusakSocket {
        @Implementation
        fun connect(): Unit = throw IOException("tidak terjangkau")

        @Implementation
        fun close(): Unit = throw IOException("rusak")
    }

    @Test
    @Config(shadows = [RusakSocket::class])
    fun socketThatWillNotCloseSaysSo() {
        sapi.connectdevice("{\"id\":\"00:11:22:33:44:55\",\"nama\":\"Printer\"}")
        // A close that also throws is reported only by toast and not by a page callback, so the
        // test waits on the toast text.
        assertTrue(tunggu { ShadowToast.getTextOfLatestToast() == "Socket creation failed" })
    }

    @Test
    fun bluetoothOffSaysSo() {
        // With the adapter off, ambilpaired and connectdevice both stop at the same toast.
        // ShadowToast.reset between them makes the second assertion see a new toast rather than
        // the first one.
        shadowOf(adapter).setEnabled(false)
        sapi.ambilpaired()
        assertEquals("Bluetooth not on", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        sapi.connectdevice("{\"id\":\"00:11:22:33:44:55\",\"nama\":\"Printer\"}")
        assertEquals("Bluetooth not on", ShadowToast.getTextOfLatestToast())
    }
}
