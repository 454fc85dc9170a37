/*
 * Robolectric tests of SiwaClient.login, which checks its arguments and adds a WebView as the
 * first child of the activity's content root. The page answers through the "siwainterface"
 * JavaScript object. Results are recorded as "code:token": 0 with the page message on success, 1
 * after back, 2 for refused arguments and 3 for an empty message or a main-frame load error.
 */
package jp.valdefen.siwa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.lang.reflect.Proxy;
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
        // The WebView is added during login() itself, so no looper wait is needed.
        return (WebView) root.getChildAt(0);
    }

    @Test
    public void pageMessageEndsLoginWithItsData() {
        WebView webView = startLogin();
        assertTrue(shadowOf(webView).getLastLoadedUrl()
                .startsWith("https://example.com/app/v1/com.example.app/login/user-1?t="));

        ((SiwaClient.JSInterface) shadowOf(webView).getJavascriptInterface("siwainterface")).postMessage("id-token");

        // The message becomes the token with code 0, and the WebView is removed.
        assertEquals(Arrays.asList("0:id-token"), results);
        assertEquals(0, root.getChildCount());
    }

    @Test
    public void emptyPageMessageIsLoginError() {
        WebView webView = startLogin();
        ((SiwaClient.JSInterface) shadowOf(webView).getJavascriptInterface("siwainterface")).postMessage("");

        // An empty message is reported as code 3 with an empty token.
        assertEquals(Arrays.asList("3:"), results);
    }

    @Test
    public void badArgumentsAreRefused() {
        // Each of these is refused with code 2 before any WebView is added: a null bundle id, the
        // domain "a.com" and a user id with a space.
        client.login(null, "example.com", "user-1", listener);
        client.login("com.example.app", "a.com", "user-1", listener);
        client.login("com.example.app", "example.com", "user 1", listener);

        assertEquals(Arrays.asList("2:", "2:", "2:"), results);
        assertEquals(0, root.getChildCount());
    }

    @Test
    public void backKeyCancelsAndOtherKeysReachThePage() {
        WebView webView = startLogin();
        // The WebView hands each key to its client first; back arrives as down and up.
        WebViewClient webViewClient = shadowOf(webView).getWebViewClient();
        assertFalse(webViewClient.shouldOverrideKeyEvent(webView, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertEquals(Arrays.asList(), results);
        // The back key down is consumed here; the cancel (code 1) follows the up event.
        assertTrue(webViewClient.shouldOverrideKeyEvent(webView, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        webViewClient.shouldOverrideKeyEvent(webView, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        assertEquals(Arrays.asList("1:"), results);
        assertEquals(0, root.getChildCount());
    }

    @Test
    public void pageLoadErrorFailsLoginButSubResourceErrorDoesNot() {
        WebView webView = startLogin();
        WebViewClient webViewClient = shadowOf(webView).getWebViewClient();
        // A failing sub-resource leaves the login running.
        webViewClient.onReceivedError(webView, request("https://example.com/favicon.ico", false), null);
        assertEquals(Arrays.asList(), results);

        webViewClient.onReceivedError(webView, request(shadowOf(webView).getLastLoadedUrl(), true), null);

        assertEquals(Arrays.asList("3:"), results);
        // A main-frame error reports 3 and also removes the WebView.
        assertEquals(0, root.getChildCount());
    }

    /**
     * Only isForMainFrame and getUrl give usable answers; every method other than isForMainFrame
     * returns the parsed Uri.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame : Uri.parse(url));
    }
}
