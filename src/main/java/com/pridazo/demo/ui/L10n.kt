package com.pridazo.demo.ui

import android.content.Context
import androidx.compose.runtime.mutableStateOf

enum class Lang { ZH, EN }

/** Every text the screens show, in one language. */
class Strings(
    val selectDevice: String,
    val castingTo: String,
    val stop: String,
    val stopped: String,
    val comingSoon: String,
    val volumeLabel: String,
    val volumeUnsupported: String,
    val discoverFail: String,
    val captureFail: String,
    val setupFail: String,
    val pairFail: String,
    val openFail: String,
    val castError: String,
    val playFinished: String,
    val tvDisconnected: String,
    val httpStreamName: String,
    val soundInfo: String,
    val mirrorInAppSub: String,
    val bgKeepAction: String,
    val bgKeepHint: String,
)

private val ZH = Strings(
    selectDevice = "选择设备",
    castingTo = "正在投放到",
    stop = "停止",
    stopped = "已停止",
    comingSoon = "即将推出",
    volumeLabel = "音量",
    volumeUnsupported = "该设备不接受音量调节",
    discoverFail = "设备发现失败：",
    captureFail = "无法捕获声音",
    setupFail = "无法连接设备",
    pairFail = "配对失败",
    openFail = "无法打开文件",
    castError = "投放出错：",
    playFinished = "播放完毕",
    tvDisconnected = "设备已断开",
    httpStreamName = "HTTP 音频流",
    soundInfo = "播放捕获：需要 Android 10 及以上，只能录到允许捕获的应用的声音。内部混音：需要系统授权 CAPTURE_AUDIO_OUTPUT。麦克风：录下周围的声音。",
    mirrorInAppSub = "投放手机正在播放的声音，画面留在手机上。",
    bgKeepAction = "后台保活",
    bgKeepHint = "把本应用设为不受电池优化限制，锁屏或切到后台时投放才不会被系统中断。",
)

private val EN = Strings(
    selectDevice = "Select a device",
    castingTo = "Casting to",
    stop = "Stop",
    stopped = "Stopped",
    comingSoon = "Coming soon",
    volumeLabel = "Volume",
    volumeUnsupported = "This device does not accept volume changes",
    discoverFail = "Discovery failed: ",
    captureFail = "Could not capture the sound",
    setupFail = "Could not connect to the device",
    pairFail = "Pairing failed",
    openFail = "Could not open the file",
    castError = "Cast error: ",
    playFinished = "Playback finished",
    tvDisconnected = "The device disconnected",
    httpStreamName = "HTTP audio stream",
    soundInfo = "Playback capture needs Android 10 or later and hears only apps that allow capture. Submix needs the system's CAPTURE_AUDIO_OUTPUT grant. Microphone records the room.",
    mirrorInAppSub = "Casts the sound the phone plays; the picture stays on the phone.",
    bgKeepAction = "Keep running in background",
    bgKeepHint = "Exempt this app from battery optimisation so that casting goes on with the screen off or the app in the background.",
)

/** The current language; a change recomposes every screen that reads [s]. */
object L10n {
    private val current = mutableStateOf(Lang.ZH)

    val lang: Lang get() = current.value

    val s: Strings get() = if (current.value == Lang.EN) EN else ZH

    /** Switches the language and keeps the choice. */
    fun set(ctx: Context, lang: Lang) {
        current.value = lang
        prefs(ctx).edit().putString(KEY, lang.name).apply()
    }

    /** Reads the kept choice; called at start. */
    fun load(ctx: Context) {
        current.value = runCatching { Lang.valueOf(prefs(ctx).getString(KEY, null)!!) }.getOrDefault(Lang.ZH)
    }

    private const val KEY = "lang"
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("pridazo", Context.MODE_PRIVATE)
}
