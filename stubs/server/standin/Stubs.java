// Starts the stand-ins that the app's runs and tests reach (see README), once per JVM, and points
// the app's settings at them on this machine.
package standin;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import sydavex.safe.obj.restpi;
import sydavex.safe.obj.umum;

import static org.robolectric.Shadows.shadowOf;

public final class Stubs {
    private static SafeApiServer api;

    private Stubs() {
    }

    public static synchronized SafeApiServer api() throws Exception {
        if (api == null) {
            api = new SafeApiServer(Files.createTempDirectory("safeapi").toFile());
        }
        return api;
    }

    /** A new server client whose every address is the SAFE API stand-in. */
    public static restpi pointApp() throws Exception {
        String base = api().base();
        restpi client = new restpi();
        client.set_alamat1(base + "/safeapi/andro");
        client.set_alamat2(base + "/safeapi/andro");
        client.set_alamat3(base + "/safeapi/andro");
        client.set_user1(base + "/safeapi/user");
        client.set_user2(base + "/safeapi/user");
        client.set_user3(base + "/safeapi/user");
        client.set_gateway(base);
        umum.INSTANCE.setMyrestpi(client);
        return client;
    }

    /** Runs the main looper until cond holds, for at most ten seconds. */
    public static boolean waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    public static File store() throws Exception {
        return api().store;
    }
}
