/*
 * WebView client that keeps publication pages from navigating inside the WebView. Tapped http or
 * https links open through an ACTION_VIEW intent, and after each page load it runs the page's
 * media and linkify helpers if they exist.
 */
package ru.syritix.app.ui

import android.content.Context
import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class PublicationWebViewClient(
    private val context: Context,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // With no request there is nothing to handle, so returning false leaves the load to the
        // WebView.
        val uri = request?.url ?: return false
        if (uri.scheme == "http" || uri.scheme == "https") {
            // Failures to launch, such as when no app handles the URL, are swallowed.
            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
        }
        // Any non-null request is blocked here, including non-web schemes that were never
        // launched.
        return true
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Each helper is called only if it is defined on window, so pages without it load without
        // script errors.
        view?.evaluateJavascript(
            "if(window.labInfoHydrateMedia){labInfoHydrateMedia();} if(window.labInfoLinkify){labInfoLinkify();}",
            null,
        )
    }
}
