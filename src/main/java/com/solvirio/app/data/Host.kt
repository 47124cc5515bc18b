package com.solvirio.app.data

import java.util.UUID
import org.json.JSONObject

/** A saved server. Secrets are kept encrypted ([Crypto]); [Store.spec] decrypts them. */
data class Host(
    val id: String = UUID.randomUUID().toString(),
    /** What the user typed as a name; may be blank. */
    val name: String = "",
    val host: String = "",
    val port: Int = 22,
    val user: String = "",
    /** "password" or "key". */
    val auth: String = "password",
    val passwordEnc: String? = null,
    val keyId: String? = null,
    val claudeCommand: String = "claude",
    val compression: Boolean = true,
    val lastUsed: Long = 0L,
) {
    /** The name, or the address when no name was given. */
    val title: String get() = name.ifBlank { host }

    /** Same form as HostSpec.label: user@host, plus :port when not 22. */
    val label: String get() = "$user@$host" + if (port == 22) "" else ":$port"

    /** Null passwordEnc and keyId are left out, because org.json drops null values. */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("host", host)
        .put("port", port)
        .put("user", user)
        .put("auth", auth)
        .put("passwordEnc", passwordEnc)
        .put("keyId", keyId)
        .put("claudeCommand", claudeCommand)
        .put("compression", compression)
        .put("lastUsed", lastUsed)

    companion object {
        // Only id is required; a missing field takes the default a new host has.
        fun fromJson(o: JSONObject): Host = Host(
            id = o.getString("id"),
            name = o.optString("name"),
            host = o.optString("host"),
            port = o.optInt("port", 22),
            user = o.optString("user"),
            auth = o.optString("auth", "password"),
            passwordEnc = o.optString("passwordEnc").takeIf { it.isNotEmpty() },
            keyId = o.optString("keyId").takeIf { it.isNotEmpty() },
            claudeCommand = o.optString("claudeCommand", "claude"),
            compression = o.optBoolean("compression", true),
            lastUsed = o.optLong("lastUsed"),
        )
    }
}
