package xyz.melriro.dshpush

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** 通知按钮：「已读」(act=read)，或点选项直接提交答案。 */
class AnswerReceiver : BroadcastReceiver() {
    companion object {
        private val client = OkHttpClient.Builder().connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS).build()
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        val nid = intent.getIntExtra("nid", 0)
        if (intent.getStringExtra("act") == "read") {
            PushService.markRead(ctx, intent.getIntExtra("mid", 0), intent.getLongExtra("ts", 0L))
            return
        }
        val callId = intent.getStringExtra("callId") ?: return
        val label = intent.getStringExtra("label") ?: return
        val answers = JSONArray().put(JSONObject().put("id", intent.getStringExtra("qid") ?: "q0")
            .put("selected", JSONArray().put(label)))
        val app = ctx.applicationContext
        val nm = app.getSystemService(NotificationManager::class.java)
        val pending = goAsync()
        Thread {
            val msg = try {
                val body = JSONObject().put("callId", callId).put("answers", answers)
                val req = Request.Builder().url(PushService.baseOf(app) + "/answer/submit")
                    .post(body.toString().toRequestBody("application/json".toMediaType())).build()
                client.newCall(req).execute().use { r ->
                    val bstr = r.body?.string() ?: ""
                    val ok = r.isSuccessful && JSONObject(bstr).optBoolean("ok", false)
                    if (ok) {
                        if (nid != 0) nm.cancel(nid)
                        PushService.markAnswered(app, callId, label)
                        app.getString(R.string.submitted)
                    } else {
                        if (PushService.taskGone(r.code)) {
                            if (nid != 0) nm.cancel(nid)
                            PushService.markAnswered(app, callId, "__expired")
                        }
                        val err = try {
                            JSONObject(bstr).optString("error", r.code.toString())
                        } catch (_: Exception) { r.code.toString() }
                        "失败: $err"
                    }
                }
            } catch (e: Exception) { "提交失败: ${e.message}" }
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(app, msg, Toast.LENGTH_LONG).show()
                pending.finish()
            }
        }.start()
    }
}
