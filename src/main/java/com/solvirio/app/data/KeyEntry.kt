/*
 * Holds one stored key record and converts it to and from an org.json object, so fromJson restores
 * what toJson wrote.
 */
package com.solvirio.app.data

import java.util.UUID
import org.json.JSONObject

/**
 * A new entry gets a random UUID and the current time unless id and created are passed, as
 * fromJson does.
 */
data class KeyEntry(
    val id: String = UUID.randomUUID().toString(),
    var name: String,
    val type: String,
    val publicLine: String,
    val fingerprint: String,
    val privateEnc: String,
    /** 암호화된 키 passphrase, 없으면 null. */
    val passphraseEnc: String?,
    val created: Long = System.currentTimeMillis(),
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("type", type)
        .put("publicLine", publicLine)
        .put("fingerprint", fingerprint)
        .put("privateEnc", privateEnc)
        .put("passphraseEnc", passphraseEnc)
        .put("created", created)

    companion object {
        // A missing id or privateEnc throws JSONException, other fields fall back to empty text or
        // 0, and an absent passphraseEnc, read by optString as "", becomes null.
        fun fromJson(o: JSONObject): KeyEntry = KeyEntry(
            id = o.getString("id"),
            name = o.optString("name"),
            type = o.optString("type"),
            publicLine = o.optString("publicLine"),
            fingerprint = o.optString("fingerprint"),
            privateEnc = o.getString("privateEnc"),
            passphraseEnc = o.optString("passphraseEnc").takeIf { it.isNotEmpty() && it != "null" },
            created = o.optLong("created"),
        )
    }
}
