/*
 * Maps the theme choice saved under "theme" in the PushService preferences to activity and dialog
 * styles, pose drawables, pose animations and resolved colors. Each getter calls current, which
 * turns the saved key into an index into KEYS, and set writes the key back, so later calls follow
 * the new choice.
 */
package xyz.melriro.dshpush

import android.content.Context
import android.util.TypedValue
import android.view.ContextThemeWrapper

object ThemePrefs {
    const val KEY = "theme"
    /**
     * ACT and DLG are indexed in parallel with KEYS, and NAMES follows the same order, so
     * reordering one array alone mismatches themes.
     */
    val KEYS = arrayOf("day", "night", "sakura", "matcha", "starry", "caramel")
    val NAMES = arrayOf("日间 · 晴海（默认）", "深夜 · 深海夜光", "樱花 · 樱瓣飘浮", "抹茶 · 抹茶布丁", "星空 · 银河入梦", "焦糖 · 焦糖布丁")
    private val ACT = intArrayOf(R.style.Theme_Dsh_Day, R.style.Theme_Dsh_Night, R.style.Theme_Dsh_Sakura, R.style.Theme_Dsh_Matcha, R.style.Theme_Dsh_Starry, R.style.Theme_Dsh_Caramel)
    private val DLG = intArrayOf(R.style.Theme_Dsh_Day_Dialog, R.style.Theme_Dsh_Night_Dialog, R.style.Theme_Dsh_Sakura_Dialog, R.style.Theme_Dsh_Matcha_Dialog, R.style.Theme_Dsh_Starry_Dialog, R.style.Theme_Dsh_Caramel_Dialog)

    // Unknown stored keys fall back to the first theme.
    fun current(ctx: Context): Int = KEYS.indexOf(
        ctx.getSharedPreferences(PushService.PREF, Context.MODE_PRIVATE).getString(KEY, "day") ?: "day"
    ).coerceAtLeast(0)

    /**
     * Out-of-range indexes are clamped: 9 stores "caramel" and -1 stores "day".
     */
    fun set(ctx: Context, idx: Int) = ctx.getSharedPreferences(PushService.PREF, Context.MODE_PRIVATE)
        .edit().putString(KEY, KEYS[idx.coerceIn(0, KEYS.size - 1)]).apply()

    fun themeRes(ctx: Context): Int = ACT[current(ctx)]
    fun poseRes(ctx: Context): Int = when (KEYS[current(ctx)]) {
        "day" -> R.drawable.pose_maid
        "night" -> R.drawable.pose_serious
        "sakura" -> R.drawable.pose_shy
        "matcha" -> R.drawable.pose_confused
        "caramel" -> R.drawable.pose_cheerful
        "starry" -> R.drawable.pose_starry
        else -> 0
    }
    fun poseAnimRes(ctx: Context): Int = when (KEYS[current(ctx)]) {
        "day" -> R.raw.pose_anim_maid
        "night" -> R.raw.pose_anim_serious
        "sakura" -> R.raw.pose_anim_shy
        "matcha" -> R.raw.pose_anim_confused
        "caramel" -> R.raw.pose_anim_cheerful
        "starry" -> R.raw.pose_anim_starry
        else -> 0
    }
    fun dialogThemeRes(ctx: Context): Int = DLG[current(ctx)]

    // Resolves a theme attribute to a color, following resource references.
    fun color(ctx: Context, attr: Int): Int {
        // Wraps ctx in the saved activity theme, so the color follows the stored choice even when
        // ctx carries another theme.
        val t = ContextThemeWrapper(ctx, themeRes(ctx)).theme
        val tv = TypedValue()
        t.resolveAttribute(attr, tv, true)
        // A nonzero resourceId means the attribute named a color resource, which is read against
        // theme t; otherwise tv.data holds the raw value.
        return if (tv.resourceId != 0) ctx.resources.getColor(tv.resourceId, t) else tv.data
    }
}
