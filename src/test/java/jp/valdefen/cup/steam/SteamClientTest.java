/*
 * Robolectric tests of SteamClient.login, which asks a URL provider in the background, then adds a
 * WebView as the first child of the activity's content root. The WebView reports to an
 * OnLoginListener. The tests call the WebViewClient directly and record each result as
 * "code:token". They expect 0 with the returned query on success, 1 after the back key, 2 for an
 * empty domain and 3 after a main-frame load error.
 */
package jp.valdefen.cup.steam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import steam.openid.SteamOpenIdProvider;

@RunWith(RobolectricTestRunner.class)
public class SteamClientTest {
    /**
     * Static because URL.setURLStreamHandlerFactory may be set only once per JVM; a second call
     * throws Error, and JUnit builds a new test instance per test.
     */
    private static boolean providerInstalled;
    private final List<String> results = new ArrayList<>();
    private final OnLoginListener listener = (result, token) -> results.add(result + ":" + token);
    private FrameLayout root;
    private SteamClient client;

    @Before
    public void setUp() {
        if (!providerInstalled) {
            // Sends every https URL opened through java.net.URL to SteamOpenIdProvider; other
            // protocols get null, so Java's default handlers apply.
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new SteamOpenIdProvider() : null);
            providerInstalled = true;
        }
        // The host: an activity whose content view's first child is a ViewGroup.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        client = new SteamClient(activity);
    }

    /** The provider is asked on a background thread, which then posts to the main looper. */
    private WebView startLogin() throws InterruptedException {
        client.login("example.com", listener);
        // Polls up to 500 times, 10 ms apart (about five seconds), running queued main-looper
        // tasks each time. If no WebView appears, getChildAt(0) returns null.
        for (int i = 0; i < 500 && root.getChildCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return (WebView) root.getChildAt(0);
    }

    /**
     * Only isForMainFrame and getUrl give usable answers, since every method other than
     * isForMainFrame returns the parsed Uri.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame : Uri.parse(url));
    }

    @Test
    public void returnFromProviderGivesTheOpenIdQuery() throws Exception {
        WebView webView = startLogin();
        String loginUrl = shadowOf(webView).getLastLoadedUrl();
        assertTrue(loginUrl, loginUrl.startsWith("https://steamcommunity.com/openid/login?openid.claimed_id="));
        assertTrue(loginUrl, loginUrl.endsWith(
                "&openid.realm=https%3A%2F%2Fexample.com&openid.return_to=https%3A%2F%2Fexample.com%2Flogin%2F"));

        WebViewClient webViewClient = shadowOf(webView).getWebViewClient();
        // True means the WebView does not load the return URL itself; the client takes it over.
        assertTrue(webViewClient.shouldOverrideUrlLoading(webView,
                request("https://example.com/login/?openid.mode=id_res&openid.identity=player", true)));

        // The token is the query after '?' of the return URL, with code 0.
        assertEquals(Arrays.asList("0:openid.mode=id_res&openid.identity=player"), results);
    }

    @Test
    public void emptyDomainIsInvalid() {
        client.login("", listener);

        // Answered at once with no looper idle: code 2, an empty token, and no WebView added.
        assertEquals(Arrays.asList("2:"), results);
        assertEquals(0, root.getChildCount());
    }

    @Test
    public void backKeyCancelsAndOtherKeysReachThePage() throws Exception {
        WebView webView = startLogin();
        // The WebView hands each key to its client first; back arrives as down and up.
        WebViewClient webViewClient = shadowOf(webView).getWebViewClient();
        // False leaves a non-back key to the page, and nothing is reported.
        assertFalse(webViewClient.shouldOverrideKeyEvent(webView, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertEquals(Arrays.asList(), results);
        webViewClient.shouldOverrideKeyEvent(webView, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        webViewClient.shouldOverrideKeyEvent(webView, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        // Down and up together give exactly one cancel (code 1), and the WebView is removed.
        assertEquals(Arrays.asList("1:"), results);
        assertEquals(0, root.getChildCount());
    }

    @Test
    public void pageLoadErrorFailsLoginButSubResourceErrorDoesNot() throws Exception {
        WebView webView = startLogin();
        WebViewClient webViewClient = shadowOf(webView).getWebViewClient();
        // A failing sub-resource such as a favicon leaves the login running.
        webViewClient.onReceivedError(webView, request("https://steamcommunity.com/favicon.ico", false), null);
        assertEquals(Arrays.asList(), results);

        // The same error on the main-frame page ends the login with code 3.
        webViewClient.onReceivedError(webView, request(shadowOf(webView).getLastLoadedUrl(), true), null);

        assertEquals(Arrays.asList("3:"), results);
    }
}
