// Stand-in for the DSH relay server, which this machine can't have. It runs on OkHttp's
// MockWebServer on 127.0.0.1 and does the relay's work for the calls the app makes: the topic
// WebSocket with replay, task questions, and answer submission.
package relay

import java.io.Closeable
import java.net.InetAddress
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class RelayStub(vararg tokens: String, private val linkBase: String = "https://ntfy.relay.example") : Closeable {
    private val tokens = tokens.toSet()
    private val history = HashMap<String, MutableList<JSONObject>>()
    private val sockets = HashMap<String, MutableList<WebSocket>>()
    private class Task(val topic: String, val questions: JSONArray, var answers: JSONArray? = null)
    private val tasks = HashMap<String, Task>()
    private val server = MockWebServer()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = synchronized(this@RelayStub) { route(request) }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    /** The address a pass's `base=` names. */
    val base: String get() = server.url("/").toString().trimEnd('/')

    /** Open WebSockets on a topic. */
    fun listeners(topic: String) = synchronized(this) { sockets[topic]?.size ?: 0 }

    /** What was submitted for a task, or null while it is open. */
    fun answersOf(callId: String) = synchronized(this) { tasks[callId]?.answers }

    /** Publishes to a topic; live sockets get it now, later ones by replay. */
    fun publish(topic: String, title: String, message: String, priority: Int = 3,
                time: Long = System.currentTimeMillis() / 1000) = synchronized(this) {
        val m = JSONObject().put("event", "message").put("time", time).put("title", title)
            .put("message", message).put("priority", priority)
        history.getOrPut(topic) { ArrayList() }.add(m)
        sockets[topic]?.forEach { it.send(m.toString()) }
    }

    /** Opens a task and publishes it with its answer link and any tags (`#opts q=A|B`, `#web …`). */
    fun publishTask(topic: String, callId: String, title: String, text: String, questions: JSONArray,
                    tags: List<String> = emptyList(), priority: Int = 4) {
        synchronized(this) { tasks[callId] = Task(topic, questions) }
        val body = (listOf("$text\n📱 作答: $linkBase/answer/$callId") + tags).joinToString("\n")
        publish(topic, title, body, priority)
    }

    private fun json(code: Int, o: JSONObject) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(o.toString())

    private fun error(code: Int, msg: String) = json(code, JSONObject().put("error", msg))

    private fun authorized(r: RecordedRequest) =
        r.getHeader("Authorization")?.removePrefix("Bearer ") in tokens

    private fun route(r: RecordedRequest): MockResponse {
        val url = r.requestUrl ?: return error(400, "bad request")
        val seg = url.pathSegments
        return when {
            r.method == "GET" && seg.size == 2 && seg[1] == "ws" ->
                if (authorized(r)) subscribe(seg[0], url.queryParameter("since") ?: "latest")
                else error(401, "unauthorized")
            r.method == "GET" && seg.size == 3 && seg[0] == "answer" && seg[2] == "json" -> {
                val t = tasks[seg[1]]
                when {
                    !authorized(r) -> error(401, "unauthorized")
                    t == null -> error(404, "unknown call")
                    t.answers != null -> error(410, "already answered")
                    else -> json(200, JSONObject().put("questions", t.questions))
                }
            }
            r.method == "POST" && url.encodedPath == "/answer/submit" -> submit(JSONObject(r.body.readUtf8()))
            else -> error(404, "not found")
        }
    }

    private fun subscribe(topic: String, since: String) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@RelayStub) {
            val from = since.toLongOrNull()
            if (from != null) history[topic]?.filter { it.getLong("time") >= from }?.forEach { webSocket.send(it.toString()) }
            sockets.getOrPut(topic) { ArrayList() }.add(webSocket)
            Unit
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { drop(webSocket); webSocket.close(1000, null) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)
        private fun drop(ws: WebSocket) = synchronized(this@RelayStub) { sockets[topic]?.remove(ws); Unit }
    })

    private fun submit(req: JSONObject): MockResponse {
        val callId = req.optString("callId")
        val t = tasks[callId] ?: return error(404, "unknown call")
        if (t.answers != null) return error(409, "already answered")
        val answers = req.optJSONArray("answers") ?: JSONArray()
        t.answers = answers
        val label = (0 until answers.length()).mapNotNull { k ->
            answers.optJSONObject(k)?.let { a ->
                a.optJSONArray("selected")?.optString(0)?.takeIf { it.isNotEmpty() }
                    ?: a.optString("custom").takeIf { it.isNotEmpty() }
            }
        }.joinToString(" / ")
        publish(t.topic, "DSH", "#ans $callId $label")
        return json(200, JSONObject().put("ok", true))
    }

    /** Closes every socket (as a restarting relay would) without stopping the server. */
    fun dropAll() = synchronized(this) {
        sockets.values.forEach { l -> l.forEach { it.close(1001, "going away") }; l.clear() }
    }

    override fun close() = server.shutdown()
}
