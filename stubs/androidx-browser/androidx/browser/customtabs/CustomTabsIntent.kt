/*
 * Stand-in for androidx.browser's CustomTabsIntent, which is not served here. It has only what
 * the SDK calls: Builder().build() and launchUrl, which opens the URL through an ACTION_VIEW
 * intent instead of a Custom Tab. An app build uses the real androidx.browser in its place.
 */
package androidx.browser.customtabs

import android.content.Context
import android.content.Intent
import android.net.Uri

class CustomTabsIntent private constructor(private val intent: Intent) {

    class Builder {
        fun build(): CustomTabsIntent = CustomTabsIntent(Intent(Intent.ACTION_VIEW))
    }

    fun launchUrl(context: Context, url: Uri) {
        intent.data = url
        context.startActivity(intent)
    }
}
