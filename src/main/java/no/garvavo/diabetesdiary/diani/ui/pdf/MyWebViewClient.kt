/*
 * Sends every resource request of the WebView through the WebViewAssetLoader and reports finished
 * pages to the callback. When the loader returns null, the WebView loads the URL on its own.
 */
package no.garvavo.diabetesdiary.diani.ui.pdf

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader

/**
 * Serves the report's assets through the loader and tells the callback when the page is loaded.
 */
class MyWebViewClient(
    private val loader: WebViewAssetLoader,
    private val callback: WebViewCallback
) : WebViewClient() {

    interface WebViewCallback {
        fun onWebViewFinished()
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        return loader.shouldInterceptRequest(request.url)
    }

    @Deprecated("Before API 21")
    override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
        return loader.shouldInterceptRequest(Uri.parse(url))
    }

    override fun onPageFinished(view: WebView, url: String?) {
        // The URL is ignored, so any finished page triggers the callback.
        callback.onWebViewFinished()
    }
}
