package com.solvirio.core

/**
 * A failure that retrying cannot mend; the terminal stops and shows the message. Not an
 * IOException, so the handlers of passing network faults never retry it.
 */
sealed class PermanentError(message: String) : Exception(message) {
    class Auth(message: String) : PermanentError(message)

    class HostKeyChanged(hostPort: String, pinned: KnownKey, incoming: KnownKey) : PermanentError(
        "The host key of $hostPort has changed: it was ${pinned.fingerprint}, now it is " +
            "${incoming.fingerprint}. Someone may be intercepting the connection, so it was closed.",
    )

    class HostKeyRejected(hostPort: String) :
        PermanentError("The host key of $hostPort was not trusted, so the connection was closed.")
}
