package com.solvirio.core

import com.jcraft.jsch.JSch
import com.jcraft.jsch.JSchException
import com.jcraft.jsch.KeyPair
import java.io.ByteArrayOutputStream
import java.util.Base64

/** Client keys for key login, made and read with JSch's own key classes. */
object Keys {
    /** What the Keys screen shows and copies: the OpenSSH public line and its fingerprint. */
    class KeyInfo(val type: String, val publicLine: String, val fingerprint: String)

    /** [privateKey] is OpenSSH's private key text, which SshLink's addIdentity reads back. */
    class Generated(val info: KeyInfo, val privateKey: String)

    fun generateEd25519(comment: String): Generated {
        // Ed25519 in JSch comes from the BouncyCastle classes registered there.
        SshLink.ensureCryptoConfig()
        val kp = KeyPair.genKeyPair(JSch(), KeyPair.ED25519)
        kp.publicKeyComment = comment
        // JSch's older private key format cannot hold Ed25519, so the OpenSSH v1 one is written.
        val out = ByteArrayOutputStream()
        kp.writeOpenSSHv1PrivateKey(out, null)
        return Generated(info(kp), out.toString("UTF-8"))
    }

    /**
     * Reads a pasted private key, decrypting it with [passphrase] when it has one. Throws
     * IllegalArgumentException with a message for the user when the text or passphrase is wrong.
     */
    fun read(privateKey: String, passphrase: String?): KeyInfo {
        SshLink.ensureCryptoConfig()
        val kp = try {
            KeyPair.load(JSch(), privateKey.trim().toByteArray(), null)
        } catch (e: JSchException) {
            throw IllegalArgumentException("This is not a private key that can be read (${e.message})")
        }
        if (kp.isEncrypted) {
            require(!passphrase.isNullOrEmpty()) { "This key is protected: enter its passphrase" }
            require(kp.decrypt(passphrase.toByteArray())) { "The passphrase is wrong" }
        }
        return info(kp)
    }

    /**
     * A command that adds [publicLine] to ~/.ssh/authorized_keys once and prints KEYOK. The
     * umask makes a new ~/.ssh 700 and a new file 600, as sshd demands; a file whose last line
     * has no newline gets one first, so the key is not glued onto it.
     */
    fun installCommand(publicLine: String): String = "exec sh -c " + shellQuote(
        "umask 077; d=\"\$HOME/.ssh\"; f=\"\$d/authorized_keys\"; " +
            "mkdir -p \"\$d\" && touch \"\$f\" || exit 1; " +
            "k=\$(printf '%s\\n' \"\$1\" | cut -d' ' -f1,2); " +
            "if ! grep -qF -- \"\$k\" \"\$f\"; then " +
            "if [ -s \"\$f\" ] && [ -n \"\$(tail -c 1 \"\$f\")\" ]; then echo >> \"\$f\"; fi; " +
            "printf '%s\\n' \"\$1\" >> \"\$f\" || exit 1; fi; echo KEYOK"
    ) + " sh " + shellQuote(publicLine.trim())

    /** Called after any decrypt: an encrypted OpenSSH key gives its comment only then. */
    private fun info(kp: KeyPair): KeyInfo {
        val key = KnownKey(kp.keyTypeString, kp.publicKeyBlob)
        val base64 = Base64.getEncoder().encodeToString(key.blob)
        val line = "${key.type} $base64 ${kp.publicKeyComment.orEmpty()}".trim()
        return KeyInfo(key.type, line, key.fingerprint)
    }
}
