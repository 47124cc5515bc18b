package com.solvirio.app.data

import android.content.Context
import android.util.Base64
import com.solvirio.core.HostSpec
import com.solvirio.core.KnownKey
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local data store backed by SharedPreferences.
 *
 * Known host keys are kept in cleartext; stored passwords, private keys and key passphrases are
 * kept encrypted via [Crypto] and only decrypted when a [HostSpec] is built. [Settings] lives in
 * its own preferences file.
 */
class Store(context: Context) {
    private val p = context.getSharedPreferences("solvirio", Context.MODE_PRIVATE)
    val settings = Settings(context.getSharedPreferences("solvirio.settings", Context.MODE_PRIVATE))

    /** A stable random 6-character id for this device, generated once and then persisted. */
    val deviceId: String by lazy {
        p.getString("deviceId", null) ?: run {
            // The 32-character alphabet leaves out l, o, 0 and 1, so six picks give 32^6, about
            // 1.07 billion, possible ids.
            val chars = "abcdefghijkmnpqrstuvwxyz23456789"
            val r = SecureRandom()
            val id = (1..6).map { chars[r.nextInt(chars.length)] }.joinToString("")
            p.edit().putString("deviceId", id).apply()
            id
        }
    }

    /**
     * Sorted newest-first on every read, so saveHost can simply append without keeping order.
     */
    fun hosts(): List<Host> = readArray("hosts").map(Host::fromJson).sortedByDescending { it.lastUsed }

    fun host(id: String): Host? = hosts().find { it.id == id }

    fun saveHost(h: Host) {
        // Replaces any entry with the same id instead of adding a duplicate.
        val all = hosts().filterNot { it.id == h.id } + h
        writeArray("hosts", all.map { it.toJson() })
    }

    /** Deletes a host and prunes any tab records that pointed at it. */
    fun deleteHost(id: String) {
        writeArray("hosts", hosts().filterNot { it.id == id }.map { it.toJson() })
        // Tab records that point at the deleted host would otherwise outlive it.
        saveTabs(tabs().filterNot { it.hostId == id })
    }

    fun touchHost(id: String) {
        host(id)?.let {
            saveHost(
                it.copy(
                    lastUsed = System.currentTimeMillis(),
                ),
            )
        }
    }

    /** Builds a connection spec, decrypting any stored password, private key or passphrase on the fly. */
    fun spec(h: Host): HostSpec {
        // A keyId is ignored unless auth is "key"; an unknown keyId leaves the private key and
        // passphrase null.
        val key = if (h.auth == "key") h.keyId?.let { key(it) } else null
        // Any secret that fails to decrypt becomes null instead of failing the whole spec.
        return HostSpec(
            id = h.id,
            host = h.host.trim(),
            port = h.port,
            user = h.user.trim(),
            password = h.passwordEnc?.let { runCatching { Crypto.decrypt(it) }.getOrNull() },
            privateKey = key?.let { runCatching { Crypto.decrypt(it.privateEnc) }.getOrNull() },
            keyPassphrase = key?.passphraseEnc?.let { runCatching { Crypto.decrypt(it) }.getOrNull() },
            compression = h.compression,
        )
    }

    /**
     * Oldest first by creation time.
     */
    fun keys(): List<KeyEntry> = readArray("keys").map(KeyEntry::fromJson).sortedBy { it.created }

    fun key(id: String): KeyEntry? = keys().find { it.id == id }

    fun saveKey(k: KeyEntry) {
        val all = keys().filterNot { it.id == k.id } + k
        writeArray("keys", all.map { it.toJson() })
    }

    fun deleteKey(id: String) {
        writeArray("keys", keys().filterNot { it.id == id }.map { it.toJson() })
    }

    /** The host keys we already agreed to trust, keyed by "host:port". */
    fun knownHost(hostPort: String): KnownKey? =
        readObject("knownHosts").optJSONObject(hostPort)?.let {
            KnownKey(
                it.getString("type"),
                Base64.decode(it.getString("blob"), Base64.NO_WRAP),
            )
        }

    fun saveKnownHost(hostPort: String, key: KnownKey) {
        // The whole map is rewritten; if the stored map cannot be parsed, only this entry is kept.
        val all = readObject("knownHosts")
        all.put(
            hostPort,
            JSONObject()
                .put("type", key.type)
                .put("blob", Base64.encodeToString(key.blob, Base64.NO_WRAP)),
        )
        p.edit().putString("knownHosts", all.toString()).apply()
    }

    fun forgetKnownHost(hostPort: String) {
        val all = readObject("knownHosts")
        all.remove(hostPort)
        p.edit().putString("knownHosts", all.toString()).apply()
    }

    /**
     * Tabs come back unsorted, in the order saveTabs wrote them.
     */
    fun tabs(): List<TabRecord> = readArray("tabs").map(TabRecord::fromJson)

    fun saveTabs(t: List<TabRecord>) = writeArray("tabs", t.map { it.toJson() })

    // Unparseable stored JSON degrades to an empty list instead of throwing; non-object entries are skipped.
    @Synchronized private fun readArray(name: String): List<JSONObject> {
        // A missing preference parses as an empty array.
        val arr = runCatching { JSONArray(p.getString(name, "[]")) }.getOrDefault(JSONArray())
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    }

    @Synchronized private fun writeArray(name: String, items: List<JSONObject>) {
        val arr = JSONArray()
        items.forEach { arr.put(it) }
        p.edit().putString(name, arr.toString()).apply()
    }

    private fun readObject(name: String): JSONObject =
        runCatching { JSONObject(p.getString(name, "{}")!!) }.getOrDefault(JSONObject())
}
