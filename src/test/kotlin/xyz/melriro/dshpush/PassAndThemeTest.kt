package xyz.melriro.dshpush

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PassAndThemeTest {
    private fun err(raw: String) = PushService.parsePass(raw).also { assertNull(it.first) }.second

    @Test fun parsePassRejectsWhatItCannotUse() {
        assertEquals("先填上通行证", err("  "))
        assertEquals("这条通行证链接里没有参数，回插件面板重新复制一条", err("dshpush://pass"))
        assertEquals("这条通行证链接里没有 token，回插件面板重新复制一条", err("dshpush://pass?topic=a&token="))
        assertEquals("令牌一般以 tk_ 开头，检查一下吧", err("dshpush://pass?token=abc"))
        assertEquals("这条通行证的 topic 名字用不了：a/b", err("dshpush://pass?token=tk_1&topic=a/b"))
        assertEquals("这条通行证的 topic 名字用不了：" + "x".repeat(65), err("dshpush://pass?token=tk_1&topic=" + "x".repeat(65)))
        assertEquals("这条通行证的中继地址不对（要以 http:// 或 https:// 开头）", err("dshpush://pass?token=tk_1&base=ftp://h"))
        assertEquals("看不懂这条通行证：要么整串以 tk_ 开头，要么粘插件面板给的 dshpush:// 链接", err("hello"))
    }

    @Test fun parsePassReadsLinksAndBareTokens() {
        assertEquals(PassCfg("http://127.0.0.1:9", "my-topic_1", "tk_a") to "",
            PushService.parsePass("复制这条： dshpush://pass?TOKEN=tk_a&topic=my-topic_1&base=http://127.0.0.1:9&x"))
        assertEquals(PassCfg(null, null, "tk_b") to "", PushService.parsePass("dshpush://pass?token=tk_b"))
        assertEquals(PassCfg(null, null, "tk_c") to "", PushService.parsePass(" tk_c\n"))
    }

    @Test fun eachThemeHasItsOwnNotificationColour() {
        val ctx = RuntimeEnvironment.getApplication()
        val colours = ThemePrefs.KEYS.indices.map { ThemePrefs.set(ctx, it); ThemePrefs.color(ctx, R.attr.dshNotif) }
        assertEquals(0xFF2E86DE.toInt(), colours[0])
        assertEquals(6, colours.toSet().size)
    }
}
