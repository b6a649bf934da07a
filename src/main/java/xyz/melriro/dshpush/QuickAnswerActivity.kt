/*
 * Answers a pushed question for the callId carried in the launching intent. An inline notification
 * reply with text is submitted straight away. Otherwise the question list is fetched on a worker
 * thread behind a loading dialog, and one dialog per question collects the answers. The answers
 * are then posted and the result is recorded through PushService.markAnswered. Network calls run
 * on plain threads, and every UI change goes back through runOnUiThread. The loadingDlg and
 * breathers fields are shared by the loading and success animations so that either path can cancel
 * its own animators.
 */
package xyz.melriro.dshpush

import android.app.Activity
import android.app.NotificationManager
import android.app.RemoteInput
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** 在对话框里快速回答推送来的问题。 */
class QuickAnswerActivity : Activity() {
    /**
     * One client serves both the fetch and the submit; a stalled server throws after 8 s connect
     * or 10 s read, landing in the catch blocks that toast and finish.
     */
    private val client = OkHttpClient.Builder().connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS).build()
    /**
     * Both are read from the intent in onCreate before any request; nid 0 means there is no
     * notification to cancel.
     */
    private var callId = ""; private var nid = 0
    /**
     * Truncates rather than rounds, e.g. density 2.75 gives dp(46) = 126.5 → 126 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /** 把主题里的颜色属性解析成真实颜色。 */
    private fun resolveThemeColor(attr: Int): Int {
        val tv = android.util.TypedValue()
        theme.resolveAttribute(attr, tv, true)
        // A nonzero resourceId means the attribute points at a color resource, which getColor
        // resolves; otherwise the attribute held a literal and tv.data is that color.
        return if (tv.resourceId != 0) getColor(tv.resourceId) else tv.data
    }

    override fun onCreate(s: Bundle?) {
        // 选定的主题配色影响本问答框
        setTheme(ThemePrefs.dialogThemeRes(this))
        // setTheme above runs before super.onCreate so the chosen theme is in place before any
        // dialog is built.
        super.onCreate(s)
        callId = intent.getStringExtra("callId") ?: ""
        nid = intent.getIntExtra("nid", 0)
        // Without a callId there is nothing to fetch or submit.
        if (callId.isEmpty()) { finish(); return }
        // 通知栏行内回复：Android 把输入的答案塞在 RemoteInput 结果里
        if (intent.getBooleanExtra("replySlot", false)) {
            // The text is trimmed, so a whitespace-only reply counts as empty and falls through to
            // the full flow.
            val typed = RemoteInput.getResultsFromIntent(intent)?.getCharSequence("reply")
                ?.toString()?.trim()
            if (!typed.isNullOrEmpty()) {
                // 行内输入作为自定义答案（custom）提交，selected 为空
                val answers = JSONArray().put(JSONObject()
                    .put("id", intent.getStringExtra("qid") ?: "q0")
                    .put("selected", JSONArray())
                    .put("custom", typed))
                // Returning here skips the fetch entirely; a missing "qid" extra sends the answer
                // under "q0".
                submit(answers); return
            }
            // 行内输入为空 → 退回完整问答，不当空回答提交
        }
        showLoading()
        // 加载动画至少展示 600ms
        val t0 = android.os.SystemClock.elapsedRealtime()
        // execute() blocks, so the fetch runs off the main thread; only hideLoading, toastOnMain
        // and runOnUiThread touch the UI from here.
        Thread {
            try {
                // A missing token still sends the header, just with nothing after "Bearer ".
                val tk = getSharedPreferences(PushService.PREF, MODE_PRIVATE).getString(PushService.KEY_TOKEN, "") ?: ""
                // callId is URL-encoded so characters such as "/" cannot change the request path.
                val req = Request.Builder()
                    .url(PushService.baseOf(this) + "/answer/" +
                         java.net.URLEncoder.encode(callId, "UTF-8") + "/json")
                    .header("Authorization", "Bearer $tk").build()
                // use closes the response whether the body read succeeds or throws.
                client.newCall(req).execute().use { r ->
                    val bstr = r.body?.string() ?: ""
                    if (!r.isSuccessful) {
                        hideLoading()
                        // As in submit, only a gone task (404, 410, 409) gets the "__expired" sentinel;
                        // any other failure closes without asking and leaves it open.
                        val gone = PushService.taskGone(r.code)
                        if (gone) PushService.markAnswered(this, callId, "__expired")
                        toastOnMain(if (gone) "问题已过期或不存在" else "失败: ${r.code}"); finish(); return@use
                    }
                    // A body that is not JSON or lacks "questions" throws here and is reported by
                    // the outer catch as a network error.
                    val arr = JSONObject(bstr).getJSONArray("questions")
                    val minLoad = 600L
                    val elapsed = android.os.SystemClock.elapsedRealtime() - t0
                    // Pads the spinner to 600 ms, e.g. a 250 ms fetch waits 350 ms more, while a
                    // 900 ms fetch gets 0.
                    val wait = (minLoad - elapsed).coerceAtLeast(0)
                    runOnUiThread {
                        window.decorView.postDelayed({
                            // The activity may have been finished during the delay, so no dialog
                            // is shown on a dead window.
                            if (!isFinishing && !isDestroyed) {
                                // Starts the chain at question 0 with an empty answer array.
                                hideLoading(); askQuestion(arr, 0, JSONArray())
                            }
                        }, wait)
                    }
                }
            } catch (e: Exception) { hideLoading(); toastOnMain("网络错误: ${e.message}"); finish() }
        }.start()
    }

    /**
     * Only one loading dialog exists at a time; hideLoading clears this back to null.
     */
    private var loadingDlg: android.app.AlertDialog? = null
    /**
     * Holds every running ObjectAnimator from showLoading and the fallback success animation so
     * they can be cancelled together.
     */
    private val breathers = ArrayList<android.animation.ObjectAnimator>()

    private fun showLoading() {
        // 加载中用静态 idle 图
        val iv = ImageView(this).apply {
            setImageResource(R.drawable.pet_idle)
        }
        val wrap = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(dp(20), dp(14), dp(20), dp(14))
            addView(iv, android.widget.LinearLayout.LayoutParams(dp(46), dp(46)))
            addView(android.widget.TextView(context).apply {
                text = "大肥鱼正在取问题…"; textSize = 14f
                setTextColor(resolveThemeColor(R.attr.dshTextPrimary))
                setPadding(dp(12), 0, 0, 0)
            })
        }
        // Not cancelable, so back cannot dismiss it while the fetch is pending.
        loadingDlg = android.app.AlertDialog.Builder(this)
            .setView(wrap).setCancelable(false).create().also { it.show() }
        // Scales 1 → 1.10 → 1 on both axes every 1100 ms, repeating until hideLoading cancels it.
        listOf("scaleX", "scaleY").forEach { prop ->
            val a = android.animation.ObjectAnimator.ofFloat(iv, prop, 1f, 1.10f, 1f)
                .apply { duration = 1100; repeatCount = android.animation.ObjectAnimator.INFINITE; start() }
            breathers.add(a)
        }
    }

    /**
     * Posted to the UI thread so worker threads can call it; repeat calls are harmless because
     * both the list and the dialog are cleared.
     */
    private fun hideLoading() = runOnUiThread {
        breathers.forEach { it.cancel() }; breathers.clear()
        loadingDlg?.dismiss(); loadingDlg = null
    }

    private fun showSuccessThenFinish() {
        // A pose id of 0 from ThemePrefs falls back to pet_success.
        val a = ThemePrefs.poseRes(this).takeIf { it != 0 } ?: R.drawable.pet_success
        val iv = ImageView(this).apply { setImageResource(a) }
        // Keeps a 935:1682 width-to-height ratio, e.g. at density 2 hpx = 460 and wpx = 460 × 935
        // / 1682 = 255.7 → 255.
        val hpx = dp(230); val wpx = (hpx * 935f / 1682f).toInt()
        val wrap = android.widget.FrameLayout(this).apply {
            background = android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT)   // 透明背景
            addView(iv, android.widget.FrameLayout.LayoutParams(wpx, hpx, android.view.Gravity.CENTER))
        }
        // 对话框窗口背景透明
        val dlg = android.app.AlertDialog.Builder(this).setView(wrap).setCancelable(false).create()
        dlg.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))
        // Stops the fallback sway and bounce animators when the dialog closes.
        dlg.setOnDismissListener { breathers.forEach { it.cancel() }; breathers.clear() }

        // 优先用动画姿势图；没有则回退到下方代码动画
        var webpAnim: android.graphics.drawable.AnimatedImageDrawable? = null
        // ImageDecoder and AnimatedImageDrawable exist only from API 28, so older devices always
        // use the static pose.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            ThemePrefs.poseAnimRes(this).takeIf { it != 0 }?.let { rid ->
                try {
                    val dr = android.graphics.ImageDecoder.decodeDrawable(
                        android.graphics.ImageDecoder.createSource(resources, rid))
                    // A decode that yields a non-animated drawable is ignored, and the static
                    // image set earlier stays.
                    if (dr is android.graphics.drawable.AnimatedImageDrawable) {
                        iv.setImageDrawable(dr); webpAnim = dr
                    }
                } catch (_: Exception) {}
            }
        }

        // The decode finishes before showing, so webpAnim is already settled when the dismiss
        // delay below is chosen.
        dlg.show()
        // 以底部中心为锚点弹出放大
        iv.pivotX = wpx / 2f; iv.pivotY = hpx.toFloat()
        iv.scaleX = 0.2f; iv.scaleY = 0.2f
        // Grows from 0.2 to full size over 450 ms with overshoot, and only then starts the looping
        // animation.
        iv.animate().scaleX(1f).scaleY(1f).setDuration(450)
            .setInterpolator(android.view.animation.OvershootInterpolator(2.2f))
            .withEndAction {
                // The animated drawable loops forever and stops only when the dialog is dismissed.
                webpAnim?.let { it.repeatCount = android.graphics.drawable.AnimatedImageDrawable.REPEAT_INFINITE; it.start() }
                    ?: run {
                        // 回退到代码动画（左右摇摆 + 上下弹跳）
                        android.animation.ObjectAnimator.ofFloat(iv, "rotation", 0f, -2.5f, 0f, 2.5f, 0f).apply {
                            duration = 1300; repeatCount = android.animation.ObjectAnimator.INFINITE
                            interpolator = android.view.animation.AccelerateDecelerateInterpolator(); start()
                            breathers.add(this)
                        }
                        android.animation.ObjectAnimator.ofFloat(iv, "translationY", 0f, -dp(6).toFloat(), 0f).apply {
                            duration = 900; repeatCount = android.animation.ObjectAnimator.INFINITE
                            interpolator = android.view.animation.AccelerateDecelerateInterpolator(); start()
                            breathers.add(this)
                        }
                    }
            }.start()
        // 动画图展示 3.3s，静态图 1.4s
        iv.postDelayed({ dlg.dismiss(); finish() }, if (webpAnim != null) 3300L else 1400L)
    }

    /**
     * Recurses once per question, each call showing one dialog, and reuses the same collected
     * array. Once index passes the end, the gathered answers go to submit.
     */
    private fun askQuestion(qs: JSONArray, index: Int, collected: JSONArray) {
        if (index >= qs.length()) { submit(collected); return }
        val q = qs.getJSONObject(index)
        // A question without options shows only the custom-entry item.
        val opts = q.optJSONArray("options") ?: JSONArray()
        val names = ArrayList<String>()
        for (i in 0 until opts.length()) names.add(opts.getString(i))
        // The custom entry is always last, so with 3 options items 0–2 are options and item 3
        // opens the text box.
        names.add("自己输入…")

        // 标题带头像：用 customTitle 把 ImageView + TextView 装一行
        val titleView = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(dp(16), dp(16), dp(16), 0)
            addView(ImageView(context).apply {
                setImageResource(R.drawable.pet_please)
            }, android.widget.LinearLayout.LayoutParams(dp(56), dp(56)))
            addView(android.widget.TextView(context).apply {
                text = "${getString(R.string.quick_title)}\n${q.getString("question")}"
                textSize = 16f
                setTextColor(resolveThemeColor(R.attr.dshTextPrimary))
                setPadding(dp(12), 0, 0, 0)
            })
        }

        android.app.AlertDialog.Builder(this)
            .setCustomTitle(titleView)
            .setItems(names.toTypedArray()) { _, which ->
                val ans = JSONObject().put("id", q.getString("id"))
                // which below the option count selects that option's text.
                if (which < opts.length()) {
                    ans.put("selected", JSONArray().put(opts.getString(which)))
                    collected.put(ans)
                    // Answers are appended in question order before moving to the next index.
                    askQuestion(qs, index + 1, collected)
                } else {
                    // 自己输入
                    val et = EditText(this)
                    // Single-line text input; the trimmed text may be empty and is still sent as
                    // "custom".
                    et.inputType = android.text.InputType.TYPE_CLASS_TEXT
                    // Cancel, back or a tap outside finishes without submitting any answers,
                    // including earlier ones.
                    android.app.AlertDialog.Builder(this).setTitle("输入答案").setView(et)
                        .setPositiveButton("确定") { _, _ ->
                            ans.put("selected", JSONArray()).put("custom", et.text.toString().trim())
                            collected.put(ans)
                            askQuestion(qs, index + 1, collected)
                        }
                        .setNegativeButton("取消") { _, _ -> finish() }
                        .setOnCancelListener { finish() }
                        .show()
                }
            }
            .setOnCancelListener { finish() }
            .show()
    }

    /**
     * Posts callId and answers as JSON on a worker thread. Success records the answer and plays
     * the success pose; failure toasts and finishes.
     */
    private fun submit(answers: JSONArray) {
        Thread {
            try {
                val body = JSONObject().put("callId", callId).put("answers", answers)
                val req = Request.Builder().url(PushService.baseOf(this) + "/answer/submit")
                    .post(body.toString().toRequestBody("application/json".toMediaType())).build()
                client.newCall(req).execute().use { r ->
                    val bstr = r.body?.string() ?: ""
                    // Success needs both a 2xx status and "ok": true in the body; a 2xx body that
                    // is not JSON throws and is caught below as a submit failure.
                    val ok = r.isSuccessful && JSONObject(bstr).optBoolean("ok", false)
                    val code = r.code
                    runOnUiThread {
                        if (ok) {
                            if (nid != 0) getSystemService(NotificationManager::class.java).cancel(nid)
                            // 把用户答案拼成展示文本（"A / B"）
                            val ansText = (0 until answers.length()).mapNotNull { idx ->
                                answers.optJSONObject(idx)?.let { ao ->
                                    val sel = ao.optJSONArray("selected")
                                    // The display text uses the first selected option, or else a
                                    // non-empty custom text. Entries with neither are dropped, and
                                    // if all are dropped "已答" is used. For example,
                                    // [{selected:["A"]},{custom:"B"}] gives "A / B".
                                    if (sel != null && sel.length() > 0) sel.getString(0)
                                    else ao.optString("custom").takeIf { it.isNotEmpty() }
                                }
                            }.ifEmpty { listOf("已答") }.joinToString(" / ")
                            // Recorded before the animation; finish comes only after the success
                            // dialog is dismissed.
                            PushService.markAnswered(this, callId, ansText)
                            showSuccessThenFinish()
                        } else {
                            // 问题已过期/不存在 —— 标记为过期
                            if (PushService.taskGone(code)) {
                                if (nid != 0) getSystemService(NotificationManager::class.java).cancel(nid)
                                PushService.markAnswered(this, callId, "__expired")
                            }
                            // Uses the body's "error" field, or the status code when the field is
                            // missing or the body is not JSON.
                            val err = try {
                                JSONObject(bstr).optString("error", code.toString())
                            } catch (_: Exception) { code.toString() }
                            Toast.makeText(this, "失败: " + err, Toast.LENGTH_LONG).show()
                            finish()
                        }
                    }
                }
            } catch (e: Exception) { toastOnMain("提交失败: ${e.message}"); finish() }
        }.start()
    }

    /**
     * Wraps the toast in runOnUiThread so worker threads can report errors.
     */
    private fun toastOnMain(s: String) = runOnUiThread { Toast.makeText(this, s, Toast.LENGTH_LONG).show() }
}
