/*
 * Base class for the tests: before each test it clears PushService's shared static state and
 * starts a RelayStub that accepts only the token "tk_good", and after each test it closes the
 * stub. A test saves a pass with savePass, which stores the token, the topic and the stub's
 * address in PushService's preferences. It then uses waitFor to wait for asynchronous results. The
 * other helpers read the stored messages, find a notification by its title, list its action
 * labels, and build question arrays for tasks.
 */
package xyz.melriro.dshpush

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import relay.RelayStub

/** Shared set-up: the relay stand-in, a pass pointing at it, and waits on OkHttp's threads. */
abstract class Relayed {
    val app = RuntimeEnvironment.getApplication()
    val prefs get() = app.getSharedPreferences(PushService.PREF, 0)
    val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    lateinit var relay: RelayStub

    @Before fun startRelay() {
        // These values are static, so they would otherwise carry over from an earlier test in the
        // same JVM.
        PushService.state = "未启动"; PushService.lastMessage = ""; PushService.listeners.clear()
        relay = RelayStub("tk_good")
    }

    @After fun stopRelay() = relay.close()

    fun savePass(token: String = "tk_good", topic: String = "t1") = prefs.edit()
        .putString(PushService.KEY_TOKEN, token).putString(PushService.KEY_TOPIC, topic)
        .putString(PushService.KEY_BASE, relay.base).commit()

    /** Runs the main looper (and its clock) until [cond] holds, for at most 10 s. */
    fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            // The assertion fails once ten seconds of wall-clock time have passed while the
            // condition is still false.
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            // Each pass moves the main looper's clock forward by 100 ms, so delayed posts also
            // run. The sleep then gives OkHttp's real threads time to deliver.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /**
     * Reads the "msgs" preference as a JSON array and returns an empty list when that preference
     * is absent.
     */
    fun msgs() = JSONArray(prefs.getString("msgs", "[]")).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    fun notification(title: String): Notification? =
        nm.allNotifications.firstOrNull { it.extras.getString(Notification.EXTRA_TITLE) == title }

    fun actions(n: Notification?) = n?.actions?.map { it.title.toString() } ?: emptyList()

    fun task(vararg q: Pair<String, List<String>>) = JSONArray().apply {
        q.forEach { (id, opts) -> put(JSONObject().put("id", id).put("question", "问题 $id").put("options", JSONArray(opts))) }
    }
}
