package xyz.melriro.dshpush

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/** 打开 DSH 网页；从消息通知打开时顺带标已读。 */
class WebActivity : Activity() {
    private lateinit var web: WebView

    override fun onCreate(s: Bundle?) {
        setTheme(ThemePrefs.themeRes(this))
        super.onCreate(s)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.webViewClient = WebViewClient()
        setContentView(web)
        show(intent)
    }

    override fun onNewIntent(i: Intent) {
        super.onNewIntent(i)
        setIntent(i)
        show(i)
    }

    private fun show(i: Intent) {
        val mid = i.getIntExtra("mmid", 0); val ts = i.getLongExtra("mts", 0L)
        if (mid != 0 || ts != 0L) PushService.markRead(this, mid, ts)
        val nid = i.getIntExtra("mnid", 0)
        if (nid != 0) getSystemService(NotificationManager::class.java).cancel(nid)
        i.getStringExtra("url")?.let { web.loadUrl(it) }
    }
}
