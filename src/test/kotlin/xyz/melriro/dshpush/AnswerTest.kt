package xyz.melriro.dshpush

import android.app.AlertDialog
import android.app.Notification
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AnswerTest : Relayed() {
    /** Starts the service, publishes a task and returns its notification. */
    private fun taskNotification(vararg tags: String): Notification {
        savePass()
        Robolectric.buildService(PushService::class.java).create().startCommand(0, 1)
        waitFor("the socket") { relay.listeners("t1") == 1 }
        relay.publishTask("t1", "c1", "要继续吗", "选一个", task("q1" to listOf("好", "不"), "q2" to listOf()), tags.toList())
        waitFor("the task") { notification("要继续吗") != null }
        return notification("要继续吗")!!
    }

    private fun Notification.action(title: String) = actions.first { it.title == title }
    private fun answered() = msgs().first { it.optString("callId") == "c1" }.optString("answered")

    @Test fun choiceButtonSubmitsItsLabel() {
        val n = taskNotification("#opts q1=好|不")
        n.action("好").actionIntent.send()
        waitFor("the answer") { answered() == "好" && ShadowToast.getTextOfLatestToast() == app.getString(R.string.submitted) }
        assertEquals("""[{"id":"q1","selected":["好"]}]""", relay.answersOf("c1").toString())
        assertNull(notification("要继续吗"))

        n.action("不").actionIntent.send()
        waitFor("409") { answered() == "__expired" && ShadowToast.getTextOfLatestToast() == "失败: already answered" }
    }

    @Test fun readActionMarksTheMessageRead() {
        savePass()
        Robolectric.buildService(PushService::class.java).create().startCommand(0, 1)
        waitFor("the socket") { relay.listeners("t1") == 1 }
        relay.publish("t1", "轮次结束", "一切顺利")
        waitFor("the message") { notification("轮次结束") != null }
        notification("轮次结束")!!.action("已读").actionIntent.send()
        waitFor("read") { msgs()[0].getBoolean("read") && notification("轮次结束") == null }
    }

    private fun quickAnswer(n: Notification, reply: String?) = shadowOf(n.action("肥鱼快答").actionIntent).savedIntent.let { i ->
        if (reply != null) RemoteInput.addResultsToIntent(n.action("肥鱼快答").remoteInputs, i, Bundle().apply { putCharSequence("reply", reply) })
        Robolectric.buildActivity(QuickAnswerActivity::class.java, i).setup().get()
    }

    @Test fun inlineReplyIsSubmittedAsCustom() {
        val a = quickAnswer(taskNotification(), " 自己写的 ")
        waitFor("the answer") { answered() == "自己写的" }
        assertEquals("""[{"id":"q0","selected":[],"custom":"自己写的"}]""", relay.answersOf("c1").toString())
        waitFor("finish") { a.isFinishing }
    }

    @Test fun questionsAreAskedOneByOne() {
        val a = quickAnswer(taskNotification(), null)
        val dialog = { ShadowAlertDialog.getLatestAlertDialog() as AlertDialog }
        waitFor("the first question") { shadowOf(dialog()).items?.toList() == listOf("好", "不", "自己输入…") }
        shadowOf(dialog()).clickOnItem(0)
        assertEquals(listOf("自己输入…"), shadowOf(dialog()).items.toList())
        shadowOf(dialog()).clickOnItem(0)
        shadowOf(dialog()).view.let { it as EditText }.setText("晚点再说")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the answer") { answered() == "好 / 晚点再说" }
        assertEquals("""[{"id":"q1","selected":["好"]},{"id":"q2","selected":[],"custom":"晚点再说"}]""",
            relay.answersOf("c1").toString())
        waitFor("finish") { a.isFinishing }
    }

    @Test fun manualEntryCancelFinishes() {
        val a = quickAnswer(taskNotification(), null)
        val dialog = { ShadowAlertDialog.getLatestAlertDialog() as AlertDialog }
        waitFor("the first question") { shadowOf(dialog()).items?.size == 3 }
        shadowOf(dialog()).clickOnItem(2)
        dialog().cancel()
        waitFor("finish") { a.isFinishing }
        assertNull(relay.answersOf("c1"))
    }

    @Test fun onlyAGoneTaskIsMarkedExpired() {
        prefs.edit().putString("msgs", """[{"title":"旧","callId":"gone","nid":3,"read":false}]""").commit()
        val open = { Robolectric.buildActivity(QuickAnswerActivity::class.java,
            Intent(app, QuickAnswerActivity::class.java).putExtra("callId", "gone").putExtra("nid", 3)).setup().get() }
        savePass(token = "tk_stale")
        val refused = open()
        waitFor("401") { refused.isFinishing }
        assertEquals("", msgs()[0].optString("answered"))
        savePass()
        val a = open()
        waitFor("expired") { msgs()[0].optString("answered") == "__expired" && a.isFinishing }
    }

    @Test fun webActivityShowsEachUrlAndMarksRead() {
        prefs.edit().putString("msgs", """[{"title":"a","mid":4,"ts":40,"read":false}]""").commit()
        val c = Robolectric.buildActivity(WebActivity::class.java, Intent(app, WebActivity::class.java)
            .putExtra("url", "https://dsh.example/a").putExtra("mmid", 4).putExtra("mts", 40L).putExtra("mnid", 4)).setup()
        val web = c.get().window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("https://dsh.example/a", shadowOf(web).lastLoadedUrl)
        assertTrue(msgs()[0].getBoolean("read"))
        c.newIntent(Intent(app, WebActivity::class.java).putExtra("url", "https://dsh.example/b"))
        assertEquals("https://dsh.example/b", shadowOf(web).lastLoadedUrl)
    }
}
