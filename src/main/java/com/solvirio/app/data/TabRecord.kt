package com.solvirio.app.data

import org.json.JSONObject

/**
 * A persisted tab: its id, the host it belongs to, its session, the command it launched and an
 * optional resume value.
 */
data class TabRecord(val id: String, val hostId: String, val session: String, val command: String?, val resume: String? = null) {
    /**
     * A null command or resume is not stored, because org.json removes the key.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("hostId", hostId)
            .put("session", session)
            .put("command", command)
            .put("resume", resume)

    companion object {
        fun fromJson(o: JSONObject) = TabRecord(
            o.getString("id"),
            o.getString("hostId"),
            o.getString("session"),
            o.optString("command").takeIf { it.isNotEmpty() && it != "null" },
            o.optString("resume").takeIf { it.isNotEmpty() && it != "null" },
        )
    }
}
