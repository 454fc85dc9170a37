package jp.valdefen.cup.steam

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Steam OpenID login class
 *
 * @param mActivity activity
 */
class SteamClient(
	private val mActivity: Activity
) {

	private var mDomain: String? = null
	private var mOnLoginListener: OnLoginListener? = null
	private var mWebView: WebView? = null
	
	private inner class SteamWebViewClient : WebViewClient() {
		@Deprecated("Deprecated in Java")
		override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
			val uri = Uri.parse(url)
			return handleUrl(view, uri)
		}

		override fun shouldOverrideKeyEvent(view: WebView?, event: KeyEvent?): Boolean {
			return onKeyEvent(event)
		}

		override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
			return handleUrl(view, request?.url)
		}

		private fun handleUrl(view: WebView?, uri: Uri?): Boolean {
			val host = uri?.host
			// Returning false lets the WebView itself load Steam pages; every other host is
			// intercepted.
			if (host == STEAM_DOMAIN) {
				// Valve server
				return false
			} else if (host == mDomain || host == mDomain?.lowercase(Locale.ENGLISH)) {
				// Return from Valve server
				showWebView(false)

				// コールバック
				mOnLoginListener?.onLogin(SUCCESS, uri?.query ?: "")
				// Clearing the listener makes the result fire once, so a later cancel or error
				// reports nothing, and `cancelSteam` below only removes the WebView.
				mOnLoginListener = null
				cancelSteam(SUCCESS)
			} else {
				// Launch other browser applications
				try {
					val i = Intent(Intent.ACTION_VIEW, uri)
					i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
					view?.context?.startActivity(i)
				} catch (e: Exception) {
					e.printStackTrace()
				}
				return true
			}

			return true
		}

		@Deprecated("Deprecated in Java")
		override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
			Log.e(TAG, "onReceivedError:errorCode:$errorCode")
			cancelSteam(LOGIN_FAILED)
		}

		override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
			Log.e(TAG, "onReceivedError:error:$error")
			// Only a failed page ends the login; a failed image or script on it does not.
			if (request?.isForMainFrame == true) {
				cancelSteam(LOGIN_FAILED)
			}
		}

		/**
		 * The WebView stays hidden until a Steam page finishes loading, and is hidden again once
		 * the return page loads.
		 */
		override fun onPageFinished(view: WebView?, url: String) {
			val uri = Uri.parse(url)
			val host = uri.host
			if (host == STEAM_DOMAIN) {
				showWebView(true)
			} else if (host == mDomain || host == mDomain?.lowercase(Locale.ENGLISH)) {
				showWebView(false)
			}
		}
	}

	/**
	 * Removing the WebView is posted to the UI thread, but the callback below runs at once on the
	 * calling thread, so it may fire before the view is gone.
	 */
	private fun cancelSteam(result: Int) {
		mActivity.runOnUiThread {
			mWebView?.apply {
				if (parent != null) {
					(parent as ViewGroup).removeView(mWebView)
				}

				stopLoading()

				visibility = WebView.GONE
				destroy()
				mWebView = null
			}
		}

		// コールバック
		mOnLoginListener?.onLogin(result, "")
		mOnLoginListener = null
	}

	@SuppressLint("SetJavaScriptEnabled")
	private fun createWebView() {
		mActivity.runOnUiThread {
			// A WebView left by a login still running is removed and destroyed before it is replaced.
			(mWebView?.parent as? ViewGroup)?.removeView(mWebView)
			mWebView?.destroy()
			mWebView = WebView(mActivity.applicationContext).apply {
				visibility = WebView.GONE
				isFocusableInTouchMode = true

				settings.javaScriptEnabled = true
				settings.domStorageEnabled = true
			}

			mWebView?.setOnKeyListener { _, _, event ->
				onKeyEvent(event)
			}
			mWebView?.webViewClient = SteamWebViewClient()

			val decorView = mActivity.findViewById<View>(android.R.id.content)
			// The WebView is laid over the first child of the content view, filling it.
			val frameLayout = (decorView as ViewGroup).getChildAt(0) as ViewGroup
			frameLayout.addView(
				mWebView,
				FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT,
					Gravity.NO_GRAVITY
				)
			)
		}
	}

	/**
	 * Only the back key is consumed; every other key reaches the page. The back key arrives as
	 * both down and up, and the second `cancelSteam` call finds the listener already cleared.
	 */
	private fun onKeyEvent(event: KeyEvent?): Boolean {
		if (event?.keyCode == KeyEvent.KEYCODE_BACK) {
			// Cancel
			cancelSteam(CANCEL)
			return true
		}
		return false
	}

	private fun showWebView(flag: Boolean) {
		mActivity.runOnUiThread {
			if (flag) {
				mWebView?.visibility = WebView.VISIBLE
				mWebView?.requestFocus()
				mWebView?.bringToFront()
			} else {
				mWebView?.visibility = WebView.GONE
			}
		}
	}

	/**
	 * WebViewのレイアウトを作成し、Steam Login をリクエスト
	 * @param domain openid.realm と openid.return_to に使うドメイン
	 * @param listener ログイン完了時に呼ばれるコールバック
	 */
	fun login(domain: String?, listener: OnLoginListener?) {
		// Below API 19 the caller gets `NOT_SUPPORT_OS` and no state is stored.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			listener?.onLogin(NOT_SUPPORT_OS, "")
			return
		}

		if (domain.isNullOrEmpty()) {
			listener?.onLogin(INVALID_ARGUMENT, "")
			return
		}

		mOnLoginListener = listener
		mDomain = domain

		// スレッドを作成して実際のログイン処理を実行
		LoginRunnable(object : LoginUrlCallback {
			override fun onLoginUrl(loginUrl: String) {
				// An empty URL means the fetch or parse failed; the listener is called directly
				// and `mOnLoginListener` is left set.
				if (loginUrl.isEmpty()) {
					listener?.onLogin(DOES_NOT_RESPOND, "")
					return
				}

				// With domain "example.com", realm becomes "https%3A%2F%2Fexample.com" and
				// return_to becomes "https%3A%2F%2Fexample.com%2Flogin%2F".
				val realm = URLEncoder.encode("https://$domain", "utf-8")
				val return_to = URLEncoder.encode("https://$domain/login/", "utf-8")

				mActivity.runOnUiThread {
					// Create WebView
					createWebView()
					// `createWebView` is reached from inside `runOnUiThread`, so its body runs
					// immediately and `mWebView` is already assigned when this check runs.
					if (mWebView != null) {
						// Launch Steam login
						mWebView?.loadUrl(
							loginUrl +
									"?$STEAM_LOGIN_QUERY_BASE" +
									"&openid.realm=$realm" +
									"&openid.return_to=$return_to"
						)
					} else {
						cancelSteam(UNKNOWN_ERROR)
					}
				}
			}
		}).run {
			// This `run` is Kotlin's scope function, not `Runnable.run`, so the URL fetch executes
			// on the new thread rather than the caller's.
			Thread(this).start()
		}
	}

	/**
	 * ログインリクエスト中のスレッドをブロックしないために、別スレッドで
	 * Steam の OpenID プロバイダから loginUrl (URI) を取得し、コールバックに渡す。
	 * 取得できなかった場合は空文字列を渡す。
	 */
	private inner class LoginRunnable(
		private val listener: LoginUrlCallback
	) : Runnable {
		override fun run() {
			var uri = ""

			val connection = URL(STEAM_OPEN_ID_PROVIDER).openConnection() as HttpsURLConnection
			var xmlString = ""
			try {
				// Connect to the OpenID server and get the response code
				connection.connectTimeout = 15 * 1000
				connection.readTimeout = 15 * 1000
				val httpResult = connection.responseCode
				// If the response code is OK, read the contents.
				xmlString =
					if (httpResult == HttpURLConnection.HTTP_OK) {
						BufferedReader(InputStreamReader(connection.inputStream)).use {
							it.readText()
						}
					} else {
						""
					}
			} catch (e: Exception) {
				e.printStackTrace()
			} finally {
				connection.disconnect()
			}

			if (xmlString.isNotEmpty()) {
				try {
					// Parse xml
					val factory = XmlPullParserFactory.newInstance()
					val xmlPullParser = factory.newPullParser()
					xmlPullParser.setInput(StringReader(xmlString))
					var eventType = xmlPullParser.eventType
					while (eventType != XmlPullParser.END_DOCUMENT) {
						// Only the text of the first `URI` element is used; if there is none,
						// `uri` stays empty.
						if (eventType == XmlPullParser.START_TAG && xmlPullParser.name == "URI") {
							uri = xmlPullParser.nextText()
							break
						}
						eventType = xmlPullParser.next()
					}
				} catch (e: XmlPullParserException) {
					e.printStackTrace()
				} catch (e: IOException) {
					e.printStackTrace()
				}
			}

			// Callback
			listener.onLoginUrl(uri)
		}
	}

	interface LoginUrlCallback {
		fun onLoginUrl(loginUrl: String)
	}

	@Suppress("unused")
	companion object {
		private const val TAG = "SteamClient"

		/** 成功 */
		private const val SUCCESS: Int = 0
		/** キャンセル */
		private const val CANCEL: Int = 1
		/** 引数が無効 */
		private const val INVALID_ARGUMENT: Int = 2
		/** ログインに失敗 */
		private const val LOGIN_FAILED: Int = 3
		/** platform に対応するOpenIDがない */
		private const val NOT_SUPPORT_PLATFORM: Int = 4
		/** 端末のOSに対応していない */
		private const val NOT_SUPPORT_OS: Int = 5
		/** platform に対応するOpenIDが応答しない */
		private const val DOES_NOT_RESPOND: Int = 6
		/** その他の致命的なエラー */
		private const val UNKNOWN_ERROR: Int = 99

		/**
		 * Both identifier fields use identifier_select, so the provider chooses which account
		 * identity is returned.
		 */
		private const val STEAM_LOGIN_QUERY_BASE =
			"openid.claimed_id=http://specs.openid.net/auth/2.0/identifier_select" +
					"&openid.identity=http://specs.openid.net/auth/2.0/identifier_select" +
					"&openid.mode=checkid_setup" +
					"&openid.ns=http://specs.openid.net/auth/2.0"

		// WebViewで開くページのドメイン
		private const val STEAM_DOMAIN = "steamcommunity.com"
		// Steam の OpenID URI を取得するためのアドレス
		private const val STEAM_OPEN_ID_PROVIDER = "https://$STEAM_DOMAIN/openid/"
	}
}
