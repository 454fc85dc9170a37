/*
 * Runs a web-based sign-in flow inside a full-screen WebView attached to the activity's root
 * layout, and reports one integer result code and a payload string to an OnLoginListener. login
 * checks the arguments, builds the start URL and records its host as returnHost. SiwaWebViewClient
 * then shows the WebView for pages on APPLE_ID_DOMAIN, hides it for pages on returnHost and hands
 * any other host to an external app. The flow ends when page script calls postMessage, or on a
 * load error or the back key. Each ending detaches and destroys the WebView and clears returnHost,
 * the listener and mWebView, so the next login starts fresh.
 */
package jp.valdefen.siwa

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import java.util.UUID
import jp.valdefen.cup.steam.OnLoginListener

class SiwaClient(private val mActivity: Activity) {
    /**
     * Host of the current start URL, or null when no flow is running; the client compares page
     * hosts against it to decide when to hide the view.
     */
    var returnHost: String? = null
    var mOnLoginListener: OnLoginListener? = null
    var mWebView: WebView? = null
    companion object {
        const val TAG = "SiwaClient"
        const val JAVASCRIPT_INTERFACE_NAME = "siwainterface"
        const val APPLE_ID_DOMAIN = "appleid.apple.com"
        const val REGEX_APP_ID = "^[a-zA-Z0-9-.]+\$"

        /**
         * Every label needs 2 to 62 characters, so "example.com:8080" passes while "a.com" fails
         * on its one-letter label.
         */
        const val REGEX_DOMAIN = "^([A-Za-z0-9][A-Za-z0-9-]{1,61}\\.)+[A-Za-z]+(:[0-9]+)?\$"
        const val REGEX_USER_ID = "^[a-zA-Z0-9-]+\$"
        const val RESULT_SUCCESS = 0
        const val RESULT_CANCEL = 1
        const val RESULT_INVALID_ARGUMENT = 2
        const val RESULT_ERROR_LOGIN = 3
        const val RESULT_NOT_SUPPORTED_OS_VERSION = 5
        const val RESULT_ERROR_UNKNOWN = 99
    }

    /**
     * Posts the view teardown to the UI thread, but calls and clears the listener at once on the
     * caller's thread, with an empty payload.
     */
    private fun cancelSIWA(result: Int) {
        returnHost = null
        mActivity.runOnUiThread {
            if (mWebView?.parent != null) {
                val parent = mWebView?.parent as ViewGroup
                parent.removeView(mWebView!!)
            }
            mWebView?.stopLoading()
            mWebView?.visibility = View.GONE
            mWebView?.destroy()
            mWebView = null
        }
        mOnLoginListener?.onLogin(result, "")
        mOnLoginListener = null
    }
    private fun createWebView() {
        mActivity.runOnUiThread {
            // A WebView left by a flow still running is detached and destroyed before it is replaced.
            if (mWebView?.parent != null) {
                val parent = mWebView?.parent as ViewGroup
                parent.removeView(mWebView!!)
            }
            mWebView?.destroy()
            // The view is built on the application context, which is why handleUrl adds
            // FLAG_ACTIVITY_NEW_TASK when it starts an activity from this view's context.
            mWebView = WebView(mActivity.applicationContext)
            // The view starts hidden, so intermediate pages on other hosts are never seen.
            mWebView!!.visibility = View.GONE
            mWebView!!.isFocusableInTouchMode = true
            mWebView!!.settings.javaScriptEnabled = true
            mWebView!!.addJavascriptInterface(JSInterface(), JAVASCRIPT_INTERFACE_NAME)
            mWebView!!.setOnKeyListener(View.OnKeyListener { _, _, event -> onKeyEvent(event) })
            mWebView!!.webViewClient = SiwaWebViewClient()
            val contentView: View = mActivity.findViewById(android.R.id.content)
            // Requires the first child of the content frame to be a ViewGroup; the WebView is
            // added over it, filling it.
            val rootView = (contentView as ViewGroup).getChildAt(0) as ViewGroup
            rootView.addView(mWebView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY))
        }
    }

    private fun isMatch(str:String, ptn: String):Boolean {
        return Regex(ptn).containsMatchIn(str)
    }

    /**
     * Returns true only for BACK, which ends the flow; every other key reaches the page.
     */
    private fun onKeyEvent(event: KeyEvent?):Boolean  {
        if (event != null) {
            if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                cancelSIWA(RESULT_CANCEL)
                return true
            }
        }
        return false
    }

    private fun showWebView(show: Boolean) {
        mActivity.runOnUiThread {
            if (show) {
                mWebView?.visibility = View.VISIBLE
                mWebView?.requestFocus()
                mWebView?.bringToFront()
            } else {
                mWebView?.visibility = View.GONE
            }
        }
    }

    fun login(appId: String?, domain:String?, userId: String?, listener: OnLoginListener?) {
        @Suppress("NAME_SHADOWING") var userId = userId
        if (userId.isNullOrEmpty()) {
            // UUID text is hex digits and hyphens, so the generated guest id still passes
            // REGEX_USER_ID.
            userId = "guestUser" + UUID.randomUUID().toString()
        }
        if (appId.isNullOrEmpty() || domain.isNullOrEmpty()) {
            listener?.onLogin(RESULT_INVALID_ARGUMENT, "")
            return
        }
        // All three patterns are anchored with ^ and $, so containsMatchIn here demands a
        // whole-string match.
        if (!isMatch(appId, REGEX_APP_ID) || !isMatch(domain, REGEX_DOMAIN) || !isMatch(userId, REGEX_USER_ID)) {
            listener?.onLogin(RESULT_INVALID_ARGUMENT, "")
            return
        }
        val timestamp = System.currentTimeMillis()
        val url = "https://" + domain + "/app/v1/" + appId + "/login/" + userId +"?t=" + timestamp
        login(url, listener)
    }

    fun login(url: String, listener: OnLoginListener?) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            listener?.onLogin(RESULT_NOT_SUPPORTED_OS_VERSION, "")
            return
        }

        // The listener and return host are stored before any page loads, because the client
        // callbacks read them.
        returnHost = Uri.parse(url).host
        mOnLoginListener = listener
        mActivity.runOnUiThread {
            // This block already runs on the UI thread, so the runOnUiThread block inside
            // createWebView runs at once and mWebView is set before the null check below.
            createWebView()

            if (mWebView != null) {
                mWebView!!.loadUrl(url)
            } else {
                cancelSIWA(RESULT_ERROR_UNKNOWN)
            }
        }
    }

    inner class JSInterface {
        @JavascriptInterface
        fun postMessage(data: String) {
            returnHost = null
            mActivity.runOnUiThread {
                if (mWebView?.parent != null) {
                    val parent = mWebView?.parent as ViewGroup
                    parent.removeView(mWebView!!)
                }
                mWebView?.stopLoading()
                mWebView?.visibility = View.GONE
                mWebView?.destroy()
                mWebView = null
            }

            if (data.count() != 0) {
                mOnLoginListener?.onLogin(RESULT_SUCCESS, data)
            } else {
                mOnLoginListener?.onLogin(RESULT_ERROR_LOGIN, data)
            }
            mOnLoginListener = null
        }
    }

    inner class SiwaWebViewClient : WebViewClient() {
        @Suppress("OVERRIDE_DEPRECATION")
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            Log.e(TAG, "onReceivedError:errorCode:" + errorCode)
            cancelSIWA(RESULT_ERROR_LOGIN)
        }
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            Log.e(TAG, "onReceivedError:error:" + error)
            // Only a failed page ends the flow; a failed image or favicon on it does not.
            if (request?.isForMainFrame == true) {
                cancelSIWA(RESULT_ERROR_LOGIN)
            }
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            // Pages on returnHost finish hidden and sign-in pages finish visible; other hosts
            // leave visibility unchanged.
            when (Uri.parse(url).host) {
                returnHost -> {
                    showWebView(false)
                }
                APPLE_ID_DOMAIN -> {
                    showWebView(true)
                }
                else -> Unit
            }
        }

        override fun shouldOverrideKeyEvent(view: WebView?, event: KeyEvent?): Boolean {
            return onKeyEvent(event)
        }

        @Suppress("OVERRIDE_DEPRECATION")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return handleUrl(view, Uri.parse(url))
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return handleUrl(view, request?.url)
        }

        /**
         * Returning false lets the WebView load the URL itself; returning true blocks it here.
         */
        private fun handleUrl(view: WebView?, uri: Uri?): Boolean {

            // Apple ID sign-in pages are shown in the WebView
            if(uri?.host == APPLE_ID_DOMAIN) {
                showWebView(true)
                return false
            }

            // The return host keeps loading, but hidden
            if( uri?.host == returnHost) {
                showWebView(false)
                return false
            }

            // Any other URL is handed to an external app
            try{
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // A missing handler app throws, and that exception is caught and printed below;
                // the URL stays blocked in the WebView either way.
                view?.context?.startActivity(intent)
            }catch(e: Exception){
                e.printStackTrace()
            }
            return true
        }
    }
}
