package com.solvirio.app.data

import android.content.SharedPreferences

/** 앱 환경설정. */
class Settings(private val p: SharedPreferences) {

    /** 기본 12sp, 6~32 로 제한. */
    var fontSizeSp: Int
        get() = p.getInt("fontSizeSp", 12)
        set(v) = p.edit().putInt("fontSizeSp", v.coerceIn(6, 32)).apply()

    /** SSH keep-alive 간격(초). */
    var keepAliveSec: Int
        get() = p.getInt("keepAliveSec", 5)
        set(v) = p.edit().putInt("keepAliveSec", v).apply()

    /** 볼륨 다운 = Ctrl (기본 켬). */
    var volumeDownIsCtrl: Boolean
        get() = p.getBoolean("volumeDownIsCtrl", true)
        set(v) = p.edit().putBoolean("volumeDownIsCtrl", v).apply()

    /** 화면 켜짐 유지. */
    var keepScreenOn: Boolean
        get() = p.getBoolean("keepScreenOn", false)
        set(v) = p.edit().putBoolean("keepScreenOn", v).apply()

    /** 벨 진동. */
    var bellVibrate: Boolean
        get() = p.getBoolean("bellVibrate", true)
        set(v) = p.edit().putBoolean("bellVibrate", v).apply()

    /** 벨 알림. */
    var bellNotify: Boolean
        get() = p.getBoolean("bellNotify", true)
        set(v) = p.edit().putBoolean("bellNotify", v).apply()

    /** 백 버튼 누르면 ESC. */
    var backIsEscape: Boolean
        get() = p.getBoolean("backIsEscape", false)
        set(v) = p.edit().putBoolean("backIsEscape", v).apply()

    /** 입력 컴포지션 바 펼침 여부 (기본 접힘). */
    var composeOpen: Boolean
        get() = p.getBoolean("composeOpen", false)
        set(v) = p.edit().putBoolean("composeOpen", v).apply()

    /** 단축 문자열 목록. "\n" 으로 구분해 저장. */
    var snippets: List<String>
        get() = p.getString("snippets", null)?.lines()?.filter { it.isNotBlank() } ?: DEFAULT_SNIPPETS
        set(v) = p.edit().putString("snippets", v.joinToString("\n")).apply()

    var askedNotifications: Boolean
        get() = p.getBoolean("askedNotifications", false)
        set(v) = p.edit().putBoolean("askedNotifications", v).apply()

    /** 마지막으로 업데이트를 확인한 시각. */
    var lastUpdateCheck: Long
        get() = p.getLong("lastUpdateCheck", 0)
        set(v) = p.edit().putLong("lastUpdateCheck", v).apply()

    /** 확인된 새 버전 문자열, 없으면 null. */
    var availableUpdate: String?
        get() = p.getString("availableUpdate", null)
        set(v) = p.edit().putString("availableUpdate", v).apply()

    companion object {
        // Returned only when the snippets key has never been written. Saving an empty list stores
        // an empty string, which reads back as an empty list rather than these defaults. On read,
        // entries that contain line breaks split into several entries and blank entries are
        // dropped.
        val DEFAULT_SNIPPETS = listOf(
            "/compact", "/clear", "/resume", "/cost",
            "claude --continue",
            "claude --effort max --dangerously-skip-permissions",
        )
    }
}
