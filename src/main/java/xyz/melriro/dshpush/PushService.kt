/*
 * Keeps one WebSocket open to a relay topic from a foreground service, turns each incoming message
 * event into a cached entry and a system notification, and offers actions on that notification to
 * answer tasks. Base, topic and token are read from shared preferences through the companion
 * helpers. connect() builds the URL, resumes from the stored lastTs and reconnects with a growing
 * delay, while a generation counter stops stale callbacks from acting. handleMessage pulls tags
 * out of the body, prepends an entry to the capped "msgs" JSON array and builds actions that hand
 * off to AnswerReceiver, QuickAnswerActivity or WebActivity. The companion's mark functions
 * rewrite that same "msgs" value and then call every registered listener.
 */
package xyz.melriro.dshpush

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.media.AudioAttributes
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.net.URLDecoder
import java.util.Collections
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * 前台长连 + 通知。任务消息以 callId 关联；用户主动点「已读」才标已读。
 */
class PushService : Service() {

    companion object {
        const val PREF = "dshpush"
        const val KEY_TOPIC = "topic"
        const val KEY_BASE = "base"
        const val KEY_TOKEN = "token"
        const val DEFAULT_TOPIC = "dsh"
        const val BASE = "https://ntfy.relay.example"
        const val WS_URL = "wss://ntfy.relay.example/dsh/ws"
        const val CH_NORMAL = "dsh2"
        const val CH_URGENT = "dsh_urgent2"
        const val CH_SERVICE = "dsh_svc"
        const val NOTIF_SERVICE_ID = 2
        const val EXTRA_SHOW_HOSTS = "showHosts"
        /**
         * Fixed request code, so every call to restoreSceneIntent resolves to the same
         * PendingIntent and updates it instead of creating another one.
         */
        private const val RC_RESTORE_SCENE = 335447

        const val KEY_WEB = "webUrl"

        // 连接状态/最近消息（给 UI 显示）
        @Volatile var state: String = "未启动"
        /**
         * Set on every message event to the title and body joined by a full-width colon.
         */
        @Volatile var lastMessage: String = ""

        /**
         * Only a non-empty versionName is cached; a failed or empty lookup returns "?" uncached,
         * so the next call tries again.
         */
        @Volatile private var appVerCache: String? = null
        fun appVer(ctx: Context): String {
            appVerCache?.let { return it }
            val v = try {
                @Suppress("DEPRECATION")
                ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
            } catch (_: Exception) { "" }
            if (v.isEmpty()) return "?"
            appVerCache = v
            return v
        }

        /**
         * Stored values are trimmed first, so a missing, empty or whitespace-only topic falls back
         * to DEFAULT_TOPIC; baseOf falls back to BASE the same way.
         */
        fun topicOf(ctx: Context) =
            (ctx.getSharedPreferences(PREF, MODE_PRIVATE).getString(KEY_TOPIC, "") ?: "").trim()
                .ifEmpty { DEFAULT_TOPIC }
        fun baseOf(ctx: Context) =
            (ctx.getSharedPreferences(PREF, MODE_PRIVATE).getString(KEY_BASE, "") ?: "").trim()
                .ifEmpty { BASE }
        fun wsUrlOf(ctx: Context): String {
            val b = baseOf(ctx).trimEnd('/')
            val host = b.removePrefix("https://").removePrefix("http://")
            val scheme = if (b.startsWith("http://")) "ws://" else "wss://"
            return "$scheme$host/${topicOf(ctx)}/ws"
        }

        // ── 监听 ── //
        val listeners: MutableList<MsgListener> =
            Collections.synchronizedList(ArrayList())

        fun parsePass(raw: String): Pair<PassCfg?, String> {
            val s = raw.trim()
            if (s.isEmpty()) return null to "先填上通行证"
            val at = s.indexOf("dshpush://")
            if (at >= 0) {
                // Text before the link is ignored, and the query is everything after the first "?"
                // that follows the link start.
                val q = s.substring(at).substringAfter("?", "").trim()
                if (q.isEmpty()) return null to "这条通行证链接里没有参数，回插件面板重新复制一条"
                // Pairs split on "&", with keys lowercased and values not URL-decoded; pairs with
                // an empty key or value are dropped, and toMap keeps the last of duplicate keys. A
                // value may contain "=", so "token=tk_a=b" yields "tk_a=b".
                val map = q.split("&").mapNotNull { p ->
                    val k = p.substringBefore("=", "").trim().lowercase()
                    val v = p.substringAfter("=", "").trim()
                    if (k.isEmpty() || v.isEmpty()) null else k to v
                }.toMap()
                val tk = map["token"] ?: ""
                if (tk.isEmpty()) return null to "这条通行证链接里没有 token，回插件面板重新复制一条"
                if (!tk.startsWith("tk_")) return null to "令牌一般以 tk_ 开头，检查一下吧"
                val topic = map["topic"] ?: ""
                // A topic must be 1 to 64 letters, digits, underscores or hyphens; an absent topic
                // passes and becomes null below.
                if (topic.isNotEmpty() && !topic.matches(Regex("^[A-Za-z0-9_-]{1,64}$")))
                    return null to "这条通行证的 topic 名字用不了：$topic"
                val base = map["base"] ?: ""
                // Only the scheme prefix is checked; the rest of the base is taken as given.
                if (base.isNotEmpty() && !(base.startsWith("http://") || base.startsWith("https://")))
                    return null to "这条通行证的中继地址不对（要以 http:// 或 https:// 开头）"
                // A base or topic missing from the link comes back as null rather than as an empty
                // string.
                return PassCfg(base.ifEmpty { null }, topic.ifEmpty { null }, tk) to ""
            }
            // A bare token is accepted whole, with no checks past the prefix.
            if (s.startsWith("tk_")) return PassCfg(null, null, s) to ""
            return null to "看不懂这条通行证：要么整串以 tk_ 开头，要么粘插件面板给的 dshpush:// 链接"
        }

        /**
         * Every cached entry with a matching callId gets the label; read is set only when asked.
         * Storage is rewritten and listeners are called only if at least one entry matched, and
         * parse errors are swallowed.
         */
        fun markAnswered(ctx: Context, callId: String, label: String, read: Boolean = true) {
            try {
                val p = ctx.getSharedPreferences(PREF, MODE_PRIVATE)
                val arr = JSONArray(p.getString("msgs", "[]") ?: "[]")
                var changed = false
                for (k in 0 until arr.length()) {
                    val o = arr.optJSONObject(k) ?: continue
                    if (o.optString("callId") == callId) {
                        o.put("answered", label)
                        if (read) o.put("read", true)
                        changed = true
                    }
                }
                if (changed) {
                    p.edit().putString("msgs", arr.toString()).apply()
                    listeners.forEach { it.onNewMsg() }
                }
            } catch (_: Exception) {}
        }

        /** The relay's statuses for a task that is unknown, already answered or gone. */
        fun taskGone(code: Int) = code == 404 || code == 410 || code == 409

        /** 标已读：匹配 mid 或 ts，收起该任务通知（nid = 发通知时用的 id）。 */
        fun markRead(ctx: Context, mid: Int, ts: Long) {
            // When mid is 0, the entry is matched by ts instead.
            try {
                val p = ctx.getSharedPreferences(PREF, MODE_PRIVATE)
                val arr = JSONArray(p.getString("msgs", "[]") ?: "[]")
                var changed = false
                var hitNid = 0
                for (k in 0 until arr.length()) {
                    val o = arr.optJSONObject(k) ?: continue
                    // A mid of 0 means "look up by timestamp", so entries with mid 0 can never be
                    // matched by mid.
                    val hit = if (mid != 0) o.optInt("mid", 0) == mid else o.optLong("ts") == ts
                    if (hit) {
                        // The first hit decides which notification is cancelled: its nid, or its
                        // mid when nid is missing or 0. Later hits only flip read.
                        if (hitNid == 0) hitNid = o.optInt("nid", 0).takeIf { it != 0 } ?: o.optInt("mid", 0)
                        if (!o.optBoolean("read", false)) { o.put("read", true); changed = true }
                    }
                }
                if (changed) {
                    p.edit().putString("msgs", arr.toString()).apply()
                    listeners.forEach { it.onNewMsg() }
                }
                // Cancellation happens even when the entry was already read, so a tap still clears
                // a leftover notification.
                if (hitNid != 0) ctx.getSystemService(NotificationManager::class.java).cancel(hitNid)
            } catch (_: Exception) {}
        }

        /**
         * Returns how many entries changed from unread to read, or 0 if parsing fails before any
         * write.
         */
        fun markAllRead(ctx: Context): Int {
            var flipped = 0
            try {
                val p = ctx.getSharedPreferences(PREF, MODE_PRIVATE)
                val arr = JSONArray(p.getString("msgs", "[]") ?: "[]")
                val nm = ctx.getSystemService(NotificationManager::class.java)
                for (k in 0 until arr.length()) {
                    val o = arr.optJSONObject(k) ?: continue
                    // A missing "read" key defaults to true here (markRead defaults it to false),
                    // so entries without the key are left alone.
                    if (!o.optBoolean("read", true)) {
                        o.put("read", true); flipped++
                        val nid = o.optInt("nid", 0).takeIf { it != 0 } ?: o.optInt("mid", 0)
                        if (nid != 0) nm.cancel(nid)
                    }
                }
                if (flipped > 0) {
                    p.edit().putString("msgs", arr.toString()).apply()
                    listeners.forEach { it.onNewMsg() }
                }
            } catch (_: Exception) {}
            return flipped
        }

        // 提取：回答页链接；#opts … 快选标签；#web URL；#qid ID
        val linkRegex = Regex("""https://ntfy\.relay\.example/answer/(\S+)""")
        /**
         * Each tag must start its own line after a newline; MULTILINE lets $ match at that line's
         * end, so a tag on the body's first line is not found.
         */
        val optsRegex = Regex("""\n#opts (.+)$""", RegexOption.MULTILINE)
        val webRegex = Regex("""\n#web (\S+)$""", RegexOption.MULTILINE)
        val qidRegex = Regex("""\n#qid (\S+)$""", RegexOption.MULTILINE)
        // #name：宿主的称呼。
        val nameRegex = Regex("""\n#name (.+)$""", RegexOption.MULTILINE)
    }

    /**
     * Posts delayed reconnects on the main thread; onDestroy clears every pending post.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var ws: WebSocket? = null
    private var client: OkHttpClient? = null
    /**
     * Starts at 2 s, doubles after each scheduled retry up to 60 s, and resets to 2 s on a
     * successful open or a reload.
     */
    private var reconnectDelay = 2000L
    private lateinit var prefs: SharedPreferences
    /**
     * Checked by the socket callbacks and by delayed retries; onDestroy clears it so nothing
     * reconnects after the service stops.
     */
    private var running = false
    private var gen = 0  // 连接代号：重连/改配置时递增，旧回调自动失效

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        prefs = getSharedPreferences(PREF, MODE_PRIVATE)
        // Periodic pings keep the idle socket alive, and a missing pong fails it, which reaches
        // onFailure and a retry.
        client = OkHttpClient.Builder()
            .pingInterval(25, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS) // WebSocket 读不超时
            .build()
        createChannels()  // 删旧渠道并重建
        // 一次性清掉旧 ID 的通知
        getSystemService(NotificationManager::class.java).cancel(1)
        // Connecting from onCreate means a sticky restart reconnects even if no start intent
        // arrives.
        connect()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Re-enters the foreground on every start; a failure is ignored and the service keeps
        // running.
        try { startForeground(NOTIF_SERVICE_ID, serviceNotification()) } catch (_: Exception) {}
        // A reload bumps gen before cancelling, so the cancelled socket's onFailure sees a stale
        // generation and schedules nothing. connect() then bumps gen again for the new socket.
        if (intent?.action == "reload") {
            gen++
            ws?.cancel()
            reconnectDelay = 2000L
            createChannels()
            getSystemService(NotificationManager::class.java)
                .notify(NOTIF_SERVICE_ID, serviceNotification())
            connect()
        }
        // Asks the system to recreate the service after it is killed; onCreate then connects
        // again.
        return START_STICKY
    }

    override fun onDestroy() {
        // Cleared before the cancel so callbacks fired by it don't schedule a reconnect.
        running = false
        handler.removeCallbacksAndMessages(null)  // 取消排队中的重连
        ws?.cancel()
        state = "已停止"
        super.onDestroy()
    }

    // ── 渠道 ── //
    private fun createChannels() {
        // Two older channel ids are removed before the three current channels are created.
        // Creating an id that already exists keeps the user's own sound and importance settings on
        // the platform.
        val m = getSystemService(NotificationManager::class.java)
        m.deleteNotificationChannel("dsh")
        m.deleteNotificationChannel("dsh_urgent")
        val aa = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        // 三个渠道共用主题的通知色做灯色
        val nc = ThemePrefs.color(this, R.attr.dshNotif)
        val normal = NotificationChannel(CH_NORMAL, "DSH 通知（任务结束）", NotificationManager.IMPORTANCE_DEFAULT)
        normal.description = "DSH 轮次结束的轻快提示"; normal.lightColor = nc
        normal.setSound(Uri.parse("android.resource://$packageName/raw/notify_done"), aa)
        m.createNotificationChannel(normal)
        val urgent = NotificationChannel(CH_URGENT, "DSH 紧急（等你选择）", NotificationManager.IMPORTANCE_HIGH)
        urgent.description = "DSH 提问待答的急促提示"; urgent.lightColor = nc
        urgent.setSound(Uri.parse("android.resource://$packageName/raw/notify_question"), aa)
        m.createNotificationChannel(urgent)
        val svc = NotificationChannel(CH_SERVICE, "DSH 后台服务", NotificationManager.IMPORTANCE_LOW)
        svc.description = "监听服务常驻通知（静音）"; svc.lightColor = nc
        svc.setSound(null, null)
        m.createNotificationChannel(svc)
    }

    /**
     * The text depends on the state field, so callers repost this notification under
     * NOTIF_SERVICE_ID whenever the state or entry list changes.
     */
    private fun serviceNotification(): Notification {
        val b = Notification.Builder(this, CH_SERVICE)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(if (state == "等待通行证") "等待通行证…" else "监听中…")
            .setSmallIcon(R.drawable.ic_stat_whale)
            .setLargeIcon(themedLargeIcon(R.drawable.pet_idle))
            .setColor(ThemePrefs.color(this, R.attr.dshNotif))
            .setContentIntent(restoreSceneIntent())
        val web = prefs.getString(KEY_WEB, "") ?: ""
        if (web.isNotEmpty()) b.addAction(webAction(web))
        // 本地登记过宿主 → 常驻入口，点开选
        if (DshHosts.all(this).isNotEmpty()) b.addAction(chooseAction())
        return b.build()
    }

    /** 常驻「DSH 入口」：点开 MainActivity 并显示宿主列表（showHosts）。 */
    private fun chooseAction(): Notification.Action {
        // Fixed request code 2007, so rebuilding the action updates one shared PendingIntent.
        val i = Intent(this, MainActivity::class.java).putExtra(EXTRA_SHOW_HOSTS, true)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pi = PendingIntent.getActivity(this, 2007, i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return Notification.Action.Builder(android.R.drawable.ic_menu_sort_by_size, "DSH 入口", pi).build()
    }

    /**
     * The request code, url hash plus mid, gives each URL and message its own PendingIntent. mid
     * is also passed as mnid because handleMessage posts each notification under that same id.
     */
    private fun webAction(url: String, mid: Int = 0, ts: Long = 0L): Notification.Action {
        val i = Intent(this, WebActivity::class.java).putExtra("url", url)
        // 带上 id 让 WebActivity 也能标已读
        if (mid != 0 || ts != 0L) i.putExtra("mmid", mid).putExtra("mts", ts).putExtra("mnid", mid)
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        val pi = PendingIntent.getActivity(this, url.hashCode() + mid, i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return Notification.Action.Builder(android.R.drawable.ic_menu_view, "打开 DSH", pi).build()
    }

    private fun readAction(mid: Int, ts: Long): Notification.Action {
        // nid equals mid, matching the id under which handleMessage posts the notification.
        val i = Intent(this, AnswerReceiver::class.java).putExtra("act", "read")
            .putExtra("mid", mid).putExtra("ts", ts).putExtra("nid", mid)
        // Request code is the message id, so "read" actions of different notifications don't
        // overwrite one another.
        val pi = PendingIntent.getBroadcast(this, mid, i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return Notification.Action.Builder(android.R.drawable.ic_menu_view, "已读", pi).build()
    }

    // 「回到现场」用一个固定的 requestCode，像从桌面启动一样回到应用。
    private fun restoreSceneIntent(): PendingIntent {
        val i = Intent(this, MainActivity::class.java)
            .setAction(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return PendingIntent.getActivity(this, RC_RESTORE_SCENE, i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    // Intent.filterEquals 不比 extras：requestCode 带上 extras 的哈希，免得不同 extras 复用同一个 PendingIntent。
    private fun activityIntent(cls: Class<*>, extras: Intent?): PendingIntent {
        // With null extras, as every caller here passes, the request code is just cls.hashCode(),
        // so all message notifications share one content PendingIntent.
        val i = (extras ?: Intent()).setClass(this, cls)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        return PendingIntent.getActivity(this,
            cls.hashCode() + (i.extras?.hashCode() ?: 0),
            i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun connect() {
        running = true
        // Each call claims a new generation; callbacks of every earlier socket stop acting from
        // here on.
        gen++
        val myGen = gen   // 本轮连接的代号；之后有更新的 gen 就说明本轮已作废
        val token = prefs.getString(KEY_TOKEN, "") ?: ""
        // With no token, running stays true and no socket is opened; a later reload runs connect()
        // again.
        if (token.isEmpty()) {  // 没有通行证：不连接，只更新常驻通知
            state = "等待通行证"
            getSystemService(NotificationManager::class.java).notify(NOTIF_SERVICE_ID, serviceNotification())
            return
        }
        state = "连接中…"
        // 带 lastTs 续接断连期间的消息；没有就从最新开始
        // 令牌走 Authorization 头而非 URL。
        val since = prefs.getLong("lastTs", 0)
        // Example: with no stored lastTs the query is "?since=latest"; with lastTs 1000 it is
        // "?since=1000".
        val url = "${wsUrlOf(this)}?since=${if (since > 0) since.toString() else "latest"}"
        val req = Request.Builder().url(url)
            .header("Authorization", "Bearer $token")
            .build()
        // client is always set in onCreate before any call to connect().
        ws = client!!.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                state = "已连接"
                reconnectDelay = 2000L
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                handleMessage(text)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Replies to the server's close with normal code 1000, which leads to onClosed and
                // its reconnect.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                state = "对端关闭($code)"
                if (running && myGen == gen) {
                    // The posted task checks running and gen again, because a reload or destroy
                    // may happen while it waits.
                    handler.postDelayed({ if (running && myGen == gen) connect() }, reconnectDelay)
                    // The delay used for this retry is the old value, so retries come after 2, 4,
                    // 8, 16 and 32 s and then every 60 s.
                    reconnectDelay = minOf(reconnectDelay * 2, 60_000L)
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // Rejected tokens (401 or 403) get their own state text but are retried on the
                // same schedule as any other failure.
                state = if (response?.code == 401 || response?.code == 403) "通行证被拒(${response.code})" else "断开: ${t.message}"
                if (running && myGen == gen) {
                    handler.postDelayed({ if (running && myGen == gen) connect() }, reconnectDelay)
                    reconnectDelay = minOf(reconnectDelay * 2, 60_000L)
                }
            }
        })
    }

    // ── 消息 ── //
    private fun themedLargeIcon(resId: Int): Bitmap {
        // Draws the icon centred on a square whose side is the larger source dimension, over a
        // rounded rectangle in the theme colour with a corner radius of 22 % of the side. A 96×80
        // icon gives s = 96 and is drawn at (0, 8).
        val src = BitmapFactory.decodeResource(resources, resId)
        val s = maxOf(src.width, src.height)
        val out = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ThemePrefs.color(this@PushService, R.attr.dshNotif) }
        c.drawRoundRect(0f, 0f, s.toFloat(), s.toFloat(), s * 0.22f, s * 0.22f, p)
        c.drawBitmap(src, (s - src.width) / 2f, (s - src.height) / 2f, p)
        return out
    }

    private fun handleMessage(raw: String) {
        try {
            val o = JSONObject(raw)
            // Events other than "message" are dropped before anything is stored.
            if (o.optString("event") != "message") return
            val title = o.optString("title", "DSH")
            val body = o.optString("message", "")
            val prio = o.optInt("priority", 3)
            val ts = o.optLong("time", System.currentTimeMillis() / 1000)
            // 记下续接点：下次重连从这里续
            prefs.edit().putLong("lastTs", ts + 1).apply()
            lastMessage = "$title：$body"

            // #ans 事件：某个 callId 已被作答。
            if (body.startsWith("#ans ")) {
                // "#ans c42 Yes" gives cid "c42" and label "Yes"; "#ans c42" gives an empty label,
                // which becomes the default answered text below.
                val rest = body.substring(5).trim()
                val cid = rest.substringBefore(" "); val lab = rest.substringAfter(" ", "")
                if (cid.isEmpty()) return
                // 先找到对应 callId 的通知并取消
                try {
                    val arr = JSONArray(prefs.getString("msgs", "[]") ?: "[]")
                    for (k in 0 until arr.length()) {
                        val m = arr.optJSONObject(k) ?: continue
                        if (m.optString("callId") == cid) {
                            getSystemService(NotificationManager::class.java).cancel(m.optInt("nid"))
                            // Only the first entry with that callId has its notification
                            // cancelled.
                            break
                        }
                    }
                } catch (_: Exception) {}
                // 然后标记已答
                val auto = lab.startsWith("【监督者自动叫醒】")
                // Labels starting with the auto-wake marker record the answer but leave read
                // untouched, so the entry still shows as unread.
                markAnswered(this, cid, if (lab.isEmpty()) "已作答" else lab, read = !auto)
                return
            }

            // 从消息里抠任务信息
            val callId = linkRegex.find(body)?.groupValues?.get(1)?.let {
                try { URLDecoder.decode(it, "UTF-8") } catch (_: Exception) { it }
            }
            val optsMatch = optsRegex.find(body)
            var opts: List<String> = emptyList()
            var qid = ""
            // "#opts q1=Yes|No" gives qid "q1" with two labels. A line without "=", one with an
            // empty tag, or one with 1 or 4 or more labels leaves opts empty.
            if (optsMatch != null && optsMatch.groupValues[1].contains("=")) {
                // 「#opts qid=A|B|C」：有 qid 且 2~3 个标签才作为快选
                val tag = optsMatch.groupValues[1].substringBefore("=")
                val labs = optsMatch.groupValues[1].substringAfter("=").split("|").filter { it.isNotEmpty() }
                if (tag.isNotEmpty() && labs.size in 2..3) { qid = tag; opts = labs }
            }
            val webLink = webRegex.find(body)?.groupValues?.get(1) ?: ""
            val qidLine = qidRegex.find(body)?.groupValues?.get(1) ?: ""
            // 自由作答的 qid：优先 #opts 的 qid，其次 #qid，默认 q0
            val freeQid = qid.ifEmpty { qidLine.ifEmpty { "q0" } }
            // Strips the answer-link line and every tag line so only the readable text is shown
            // and stored.
            val displayBody = body
                .replace(Regex("""\n*📱 作答: https?://\S+"""), "")
                .replace(Regex("""\n#opts .*$""", RegexOption.MULTILINE), "")       // 剥 #opts
                .replace(Regex("""\n#web .*$""", RegexOption.MULTILINE), "")          // 剥 #web URL
                .replace(Regex("""\n#name .*$""", RegexOption.MULTILINE), "")         // 剥 #name 称呼
                .replace(Regex("""\n#qid .*$""", RegexOption.MULTILINE), "")         // 剥 #qid
                .trim()

            // The same title, body and time always give the same id, so a redelivered message
            // replaces its notification instead of stacking a second one.
            val nid = (title + body + ts).hashCode()
            // 同步记入消息缓存（供 Activity 展示；新消息插最前，最多 30 条）
            try {
                val arr = JSONArray(prefs.getString("msgs", "[]") ?: "[]")
                val m = JSONObject().apply {
                    put("title", title); put("body", displayBody); put("ts", ts); put("mid", nid); put("read", false)
                    if (webLink.isNotEmpty()) put("web", webLink)
                    if (callId != null) {
                        put("callId", callId); put("nid", nid); put("qid", freeQid)
                        if (opts.isNotEmpty()) put("opts", JSONObject().apply { put("qid", qid); put("labels", JSONArray(opts)) })
                    }
                }
                // New entry first, then at most 29 older ones. A non-object old entry makes
                // getJSONObject throw, and the whole save is skipped by the catch.
                val newArr = JSONArray().apply { put(m); for (k in 0 until minOf(arr.length(), 29)) put(arr.getJSONObject(k)) }
                prefs.edit().putString("msgs", newArr.toString()).apply()
                listeners.forEach { it.onNewMsg() }
            } catch (_: Exception) {}

            // Priority 4 and above goes to the high-importance urgent channel; a missing priority
            // counts as 3.
            val ch = if (prio >= 4) CH_URGENT else CH_NORMAL

            // #name：该宿主的称呼，随 webLink 一起登记到本地
            if (webLink.isNotEmpty()) {
                val name = nameRegex.find(body)?.groupValues?.get(1)?.trim()
                // The service notification is reposted when the stored web URL changed or when
                // upsert returns true.
                val grew = DshHosts.upsert(this, webLink, name)
                val webChanged = webLink != (prefs.getString(KEY_WEB, "") ?: "")
                if (webChanged) prefs.edit().putString(KEY_WEB, webLink).apply()
                // 入口或宿主列表变了就重贴常驻通知
                if (webChanged || grew) {
                    getSystemService(NotificationManager::class.java).notify(NOTIF_SERVICE_ID, serviceNotification())
                }
            }

            val petId = if (prio >= 4) R.drawable.pet_please else R.drawable.pet_success
            val b = Notification.Builder(this, ch)
                .setContentTitle(title)
                .setContentText(displayBody)
                .setStyle(Notification.BigTextStyle().bigText(displayBody))
                .setSmallIcon(R.drawable.ic_stat_whale)
                .setLargeIcon(themedLargeIcon(petId))
                .setColor(ThemePrefs.color(this, R.attr.dshNotif))
                .setColorized(true)
                .setAutoCancel(true)
                .setContentIntent(activityIntent(MainActivity::class.java, null))

            // With 3 labels the notification gets exactly those 3 buttons. With 2 labels the
            // free-reply action fills a third slot. Without labels the free-reply action is the
            // only answer button.
            if (callId != null) {
                // 选项按钮（点即回答）
                if (opts.isNotEmpty()) {
                    for (lb in opts) {
                        b.addAction(Notification.Action.Builder(
                            android.R.drawable.ic_menu_send, lb, answerIntent(callId, qid, lb, nid)).build())
                    }
                    if (opts.size <= 2) b.addAction(quickAction(callId, freeQid, nid, opts)) // 空位留作自由作答
                } else {
                    b.addAction(quickAction(callId, freeQid, nid, opts))
                }
            }
            // 打开 DSH 按钮：自由作答必带；选项够 2 个就省，凑不满才兜底
            val web = if (webLink.isNotEmpty()) webLink else (prefs.getString(KEY_WEB, "") ?: "")
            // opts is either empty or has 2 to 3 labels, so task notifications get this button
            // only when they have no quick labels, while other notifications get it whenever a URL
            // is known.
            if (web.isNotEmpty() && (callId == null || opts.size < 2)) {
                b.addAction(webAction(web, nid, ts))
            }
            // 任务类（call_id）不给"已读"；非任务给"已读"
            if (callId == null) b.addAction(readAction(nid, ts))
            // Posted under nid, the same id stored as mid and nid in the entry, so the mark
            // functions can cancel it later.
            getSystemService(NotificationManager::class.java).notify(nid, b.build())
        } catch (_: Exception) {}
    }

    private fun quickAction(callId: String, qid: String, nid: Int, opts: List<String>): Notification.Action {
        // RemoteInput 内联回复：label = 输入提示，choices = 快答 chip（最多 3 个）
        val ri = RemoteInput.Builder("reply").setLabel("自由作答")
            .setChoices(opts.take(3).toTypedArray()).build()
        return Notification.Action.Builder(android.R.drawable.ic_menu_send, "肥鱼快答", replyIntent(callId, qid, nid))
            .addRemoteInput(ri).build()
    }

    private fun replyIntent(callId: String, qid: String, nid: Int): PendingIntent {
        val i = Intent(this, QuickAnswerActivity::class.java)
            .putExtra("callId", callId).putExtra("qid", qid).putExtra("nid", nid).putExtra("replySlot", true)
        // FLAG_MUTABLE is needed because the system writes the RemoteInput result into this
        // intent. The request code is keyed on callId alone, so a newer notification for the same
        // task updates the earlier reply intent.
        return PendingIntent.getActivity(this, (callId + "#reply").hashCode(), i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
    }

    private fun answerIntent(callId: String, qid: String, label: String, nid: Int): PendingIntent {
        val i = Intent(this, AnswerReceiver::class.java)
            .putExtra("callId", callId).putExtra("qid", qid).putExtra("label", label).putExtra("nid", nid)
        // Keyed on callId, qid and label so each answer button keeps its own PendingIntent and
        // extras.
        return PendingIntent.getBroadcast(this, (callId + qid + label).hashCode(), i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
}
