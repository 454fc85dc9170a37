package jp.valdefen.siwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.valdefen.cup.steam.OnLoginListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SiwaClientTest {
    private final List<String> results = new ArrayList<>();
    private final OnLoginListener listener = (result, token) -> results.add(result + ":" + token);
    private FrameLayout root;
    private SiwaClient client;

    @Before
    public void setUp() {
        // The host: an activity whose content view's first child is a ViewGroup.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        client = new SiwaClient(activity);
    }

    private WebView startLogin() {
        client.login("com.example.app", "example.com", "user-1", listener);
        return (WebView) root.getChildAt(0);
    }

    @Test
    public void pageMessageEndsLoginWithItsData() {
        WebView webView = startLogin();
        assertTrue(shadowOf(webView).getLastLoadedUrl()
                .startsWith("https://example.com/app/v1/com.example.app/login/user-1?t="));

        ((SiwaClient.JSInterface) shadowOf(webView).getJavascriptInterface("siwainterface")).postMessage("id-token");

        assertEquals(Arrays.asList("0:id-token"), results);
        assertEquals(0, root.getChildCount());
    }

    @Test
    public void emptyPageMessageIsLoginError() {
        WebView webView = startLogin();
        ((SiwaClient.JSInterface) shadowOf(webView).getJavascriptInterface("siwainterface")).postMessage("");

        assertEquals(Arrays.asList("3:"), results);
    }

    @Test
    public void badArgumentsAreRefused() {
        client.login(null, "example.com", "user-1", listener);
        client.login("com.example.app", "a.com", "user-1", listener);
        client.login("com.example.app", "example.com", "user 1", listener);

        assertEquals(Arrays.asList("2:", "2:", "2:"), results);
        assertEquals(0, root.getChildCount());
    }

    @Test
    public void backKeyCancels() {
        WebView webView = startLogin();
        // The WebView hands each key to its client first; back arrives as down and up.
        WebViewClient webViewClient = shadowOf(webView).getWebViewClient();
        assertTrue(webViewClient.shouldOverrideKeyEvent(webView, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        webViewClient.shouldOverrideKeyEvent(webView, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        assertEquals(Arrays.asList("1:"), results);
        assertEquals(0, root.getChildCount());
    }
}
