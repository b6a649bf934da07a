package xyz.melriro.dshpush

import android.app.Notification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class PushServiceTest : Relayed() {
    private fun start(): ServiceController<PushService> =
        Robolectric.buildService(PushService::class.java).create().startCommand(0, 1)

    private fun listening(): ServiceController<PushService> {
        savePass(); val s = start()
        waitFor("the socket") { relay.listeners("t1") == 1 }
        return s
    }

    @Test fun withoutTokenItWaitsForAPass() {
        val s = start()
        assertEquals("等待通行证", PushService.state)
        val n = shadowOf(s.get()).lastForegroundNotification
        assertEquals("等待通行证…", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(0, relay.listeners("dsh"))
    }

    @Test fun withTokenItListens() {
        val s = listening()
        waitFor("已连接") { PushService.state == "已连接" }
        assertEquals("监听中…", shadowOf(s.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test fun refusedTokenIsShown() {
        savePass("tk_wrong"); start()
        waitFor("401") { PushService.state == "通行证被拒(401)" }
    }

    @Test fun messageBecomesNotificationAndIsCachedFirst() {
        var told = 0
        PushService.listeners.add(object : MsgListener { override fun onNewMsg() { told++ } })
        listening()
        relay.publish("t1", "轮次结束", "一切顺利")
        relay.publish("t1", "急事", "快来看", priority = 5)
        waitFor("two notifications") { notification("急事") != null }
        val n = notification("轮次结束")!!
        assertEquals(PushService.CH_NORMAL, n.channelId)
        assertEquals(listOf("已读"), actions(n))
        assertEquals(PushService.CH_URGENT, notification("急事")!!.channelId)
        assertEquals(listOf("急事", "轮次结束"), msgs().map { it.getString("title") })
        assertEquals(2, told)
        assertEquals("急事：快来看", PushService.lastMessage)
    }

    @Test fun taskGetsButtonsAndRegistersItsHost() {
        listening()
        relay.publishTask("t1", "c1", "要继续吗", "选一个", task("q1" to listOf("好", "不")),
            listOf("#opts q1=好|不", "#web https://dsh.example/a", "#name 书房"))
        waitFor("the task") { notification("要继续吗") != null }
        val n = notification("要继续吗")!!
        assertEquals("选一个", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf("好", "不", "肥鱼快答"), actions(n))
        assertEquals(listOf(DshHosts.Host("https://dsh.example/a", "书房")), DshHosts.all(app))
        assertTrue("DSH 入口" in actions(nm.getNotification(PushService.NOTIF_SERVICE_ID)))
        val m = msgs()[0]
        assertEquals("c1", m.getString("callId")); assertEquals("q1", m.getString("qid"))

        relay.publishTask("t1", "c2", "说说看", "随便写", task("q0" to listOf()), listOf("#qid q7"))
        waitFor("the free task") { notification("说说看") != null }
        assertEquals(listOf("肥鱼快答", "打开 DSH"), actions(notification("说说看")))
        assertFalse(DshHosts.upsert(app, "https://dsh.example/a", null))
        assertFalse(DshHosts.upsert(app, "https://dsh.example/a", "客厅"))
        assertEquals(listOf("客厅"), DshHosts.all(app).map { it.name })
    }

    @Test fun answeredElsewhereCancelsTheTask() {
        listening()
        relay.publishTask("t1", "c1", "要继续吗", "选一个", task(), listOf("#opts q1=好|不"))
        relay.publishTask("t1", "c2", "叫醒", "醒醒", task())
        waitFor("the tasks") { notification("叫醒") != null }
        relay.publish("t1", "DSH", "#ans c1 好")
        relay.publish("t1", "DSH", "#ans c2 【监督者自动叫醒】已叫醒")
        waitFor("c1 answered") { notification("要继续吗") == null && msgs().all { it.has("answered") } }
        val (c2, c1) = msgs()
        assertEquals("好", c1.getString("answered")); assertTrue(c1.getBoolean("read"))
        assertFalse(c2.getBoolean("read"))
        assertNull(notification("叫醒"))
    }

    @Test fun cacheKeepsThirtyNewestFirst() {
        listening()
        for (i in 1..31) relay.publish("t1", "m$i", "b")
        waitFor("31 messages") { notification("m31") != null }
        assertEquals((31 downTo 2).map { "m$it" }, msgs().map { it.getString("title") })
    }

    @Test fun reconnectsAndCatchesUpFromLastTs() {
        listening()
        relay.publish("t1", "第一条", "b", time = 1000)
        waitFor("first") { notification("第一条") != null }
        relay.dropAll()
        waitFor("the drop") { PushService.state.startsWith("对端关闭") }
        relay.publish("t1", "错过的", "b", time = 1001)
        waitFor("the missed message after 2 s") { notification("错过的") != null }
        assertEquals(1, msgs().count { it.getString("title") == "第一条" })
    }

    @Test fun markReadAndMarkAllRead() {
        prefs.edit().putString("msgs", """[{"mid":5,"ts":50,"read":false},{"mid":6,"ts":60,"nid":9,"read":false},
            {"mid":7,"ts":70,"read":false},{"mid":8,"ts":80,"read":true},{"mid":10,"ts":100}]""").commit()
        val mgr = app.getSystemService(android.app.NotificationManager::class.java)
        listOf(5, 9, 7).forEach { mgr.notify(it, Notification.Builder(app, "x").setSmallIcon(R.drawable.ic_stat_whale).build()) }
        PushService.markRead(app, 5, 0)
        PushService.markRead(app, 0, 60)
        assertEquals(listOf(true, true, false), msgs().take(3).map { it.getBoolean("read") })
        assertEquals(listOf(7), nm.activeNotifications.map { it.id })
        assertEquals(1, PushService.markAllRead(app))
        assertEquals(0, nm.activeNotifications.size)
        assertEquals(0, PushService.markAllRead(app))
    }
}
