package com.solvevel.shared.sync

/** Verdict of checking a fetched value's envelope. */
sealed class EnvelopeCheck {
    /** The signature does not verify. */
    object BadSignature : EnvelopeCheck()
    /** Not an envelope at all. */
    object NotEnvelope : EnvelopeCheck()
    /** Signature valid and signer trusted. */
    class Ok(val envelope: SyncEnvelope) : EnvelopeCheck()
    /** Signed by a device outside the trust set. Carries the envelope's
     *  self-declared publisher id and name. */
    class Untrusted(val deviceId: String, val name: String) : EnvelopeCheck()
}
