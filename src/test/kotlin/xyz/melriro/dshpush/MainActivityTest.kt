package xyz.melriro.dshpush

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : Relayed() {
    private fun launch(i: Intent = Intent(app, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, i).setup()

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun MainActivity.all() = views(window.decorView)
    private fun MainActivity.texts() = all().filterIsInstance<TextView>().map { it.text.toString() }
    private fun MainActivity.click(text: String) =
        all().filterIsInstance<Button>().first { it.text.toString() == text }.performClick()

    private fun startedServices() = generateSequence { shadowOf(app).nextStartedService }.toList()
    private val dialog get() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    @Test fun savesAPassAndReloadsTheService() {
        val a = launch().get()
        a.all().filterIsInstance<EditText>().single().setText("dshpush://pass?token=tk_x&base=${relay.base}")
        a.click(a.getString(R.string.token_save))
        assertEquals(a.getString(R.string.token_saved), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("tk_x", "", relay.base), listOf("token", "topic", "base").map { prefs.getString(it, null) })
        assertEquals(listOf(null, "reload"), startedServices().map { it.action })

        a.all().filterIsInstance<EditText>().single().setText("tk")
        a.click(a.getString(R.string.token_save))
        assertEquals(PushService.parsePass("tk").second, ShadowToast.getTextOfLatestToast())
        assertEquals("tk_x", prefs.getString("token", null))
    }

    @Test fun showsCachedMessagesAndRefreshes() {
        val c = launch()
        assertTrue(c.get().getString(R.string.empty) in c.get().texts())
        prefs.edit().putString("msgs", """[{"title":"问","body":"选吗","callId":"c1","qid":"q2","nid":7,"read":false},
            {"title":"旧","body":"b","callId":"c0","answered":"__expired","read":true},
            {"title":"答过","body":"b","answered":"好","web":"https://dsh.example/","read":true}]""").commit()
        PushService.state = "已连接"
        PushService.listeners.forEach { it.onNewMsg() }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val t = c.get().texts()
        assertTrue(t.containsAll(listOf("已连接\n", "问", "选吗", "已过期", "已答：好")))
        c.get().all().first { it is TextView && it.text == "问" }.let { (it.parent as View).performClick() }
        val q = shadowOf(c.get()).nextStartedActivity
        assertEquals(QuickAnswerActivity::class.java.name, q.component!!.className)
        assertEquals(listOf("c1", "q2", 7), listOf(q.getStringExtra("callId"), q.getStringExtra("qid"), q.getIntExtra("nid", 0)))
        c.get().all().first { it is TextView && it.text == "答过" }.let { (it.parent as View).performClick() }
        assertEquals("https://dsh.example/", shadowOf(c.get()).nextStartedActivity.getStringExtra("url"))
    }

    @Test fun marksOneOrAllRead() {
        prefs.edit().putString("msgs", """[{"title":"a","mid":1,"ts":1,"read":false},{"title":"b","mid":2,"ts":2,"read":false},
            {"title":"c","mid":3,"ts":3,"read":false}]""").commit()
        val a = launch().get()
        a.click("已读")
        assertEquals(listOf(true, false, false), msgs().map { it.getBoolean("read") })
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(2, a.all().count { it is Button && it.text == "已读" })
        a.click("全部已读")
        assertEquals("已标记 2 条为已读", ShadowToast.getTextOfLatestToast())
        assertTrue(msgs().all { it.getBoolean("read") })
    }

    @Test fun hostsListOpensTheChosenHost() {
        val a = launch().get()
        a.click(a.getString(R.string.hosts_btn))
        assertEquals(a.getString(R.string.hosts_empty), shadowOf(dialog).message)

        DshHosts.upsert(app, "https://dsh.example/a", "书房")
        DshHosts.upsert(app, "https://dsh.example/b", null)
        val b = launch(Intent(app, MainActivity::class.java).putExtra(PushService.EXTRA_SHOW_HOSTS, true)).get()
        assertEquals(b.getString(R.string.hosts_title), shadowOf(dialog).title)
        assertEquals(listOf("书房", "https://dsh.example/b"), shadowOf(dialog).items.map { it.toString() })
        shadowOf(dialog).clickOnItem(1)
        val web = shadowOf(b).nextStartedActivity
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        assertEquals("https://dsh.example/b", web.getStringExtra("url"))
    }

    @Test fun pickedThemeIsStoredAndApplied() {
        val c = launch()
        val before = c.get()
        before.click(before.getString(R.string.theme_btn))
        assertEquals(before.getString(R.string.theme_title), shadowOf(dialog).title)
        assertEquals(ThemePrefs.NAMES.toList(), shadowOf(dialog).items.map { it.toString() })
        startedServices()
        shadowOf(dialog).clickOnItem(2)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(2, ThemePrefs.current(app))
        assertEquals("reload", startedServices().first().action)
        assertNotSame(before, c.get())
        val tv = android.util.TypedValue()
        c.get().theme.resolveAttribute(R.attr.dshNotif, tv, true)
        assertEquals(0xFFE85D8E.toInt(), tv.data)
    }
}
