// The program's start here: MainActivity launched under Robolectric (the app's host on this
// machine) against the SAFE API stand-in; prints the page it opened and what that page's WebView
// loaded. Run by the README's start command.
package standin;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import sydavex.safe.MainActivity;
import sydavex.safe.R;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Stubs.pointApp();
        System.out.println("SAFE API stand-in at " + Stubs.api().base());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent[] next = new Intent[1];
        Stubs.waitFor(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        if (next[0] == null) {
            throw new AssertionError("MainActivity opened nothing");
        }
        System.out.println("MainActivity opened " + next[0].getComponent().getClassName() + " (html " + next[0].getStringExtra("html") + ")");
        Activity page = Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup().get();
        ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.webview));
        Stubs.waitFor(() -> web.getLastLoadDataWithBaseURL() != null || web.getLastLoadedUrl() != null);
        System.out.println("Its WebView loaded: " + (web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data : web.getLastLoadedUrl()));
    }
}
