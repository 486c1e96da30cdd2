/*
 * Shows the checkout page in a WebView made in code. When the page sends the WebView to a URL that
 * starts with the return URL, the activity finishes with RESULT_OK and that URL in
 * Payments.EXTRA_CALLBACK_URL. Back leaves it with RESULT_CANCELED.
 */
package `in`.bridelia.pg.internal

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import `in`.bridelia.pg.resources.Payments

class WebViewCheckoutActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val checkoutUrl = intent.getStringExtra("bridelia_checkout_url") ?: return finish()
        val returnUrl = intent.getStringExtra("bridelia_return_url") ?: ""
        setResult(RESULT_CANCELED)

        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            @Deprecated("Still called on every API level this SDK supports")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (returnUrl.isEmpty() || !url.startsWith(returnUrl)) return false
                setResult(RESULT_OK, Intent().putExtra(Payments.EXTRA_CALLBACK_URL, url))
                finish()
                return true
            }
        }
        setContentView(webView)
        webView.loadUrl(checkoutUrl)
    }
}
