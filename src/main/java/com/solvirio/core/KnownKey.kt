package com.solvirio.core

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Base64

/** A server host key: its type name and the SSH wire blob. */
class KnownKey(val type: String, val blob: ByteArray) {
    /** OpenSSH's form, so the user can compare it with `ssh-keygen -lf` on the server. */
    val fingerprint: String
        get() = "SHA256:" + Base64.getEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(blob))

    /** Same bytes, same key: SshLink compares the pinned key with the incoming one by `==`. */
    override fun equals(other: Any?): Boolean =
        other is KnownKey && type == other.type && blob.contentEquals(other.blob)

    override fun hashCode(): Int = type.hashCode() * 31 + blob.contentHashCode()

    companion object {
        /** The blob starts with the type as an SSH string: a 4-byte length, then the name. */
        fun fromBlob(blob: ByteArray): KnownKey {
            val len = ByteBuffer.wrap(blob, 0, 4).int
            return KnownKey(String(blob, 4, len, Charsets.US_ASCII), blob)
        }
    }
}
