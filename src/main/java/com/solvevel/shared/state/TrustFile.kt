/*
 * Serialized wrapper for the trusted-device list; a missing list decodes as empty.
 */
package com.solvevel.shared.state

import kotlinx.serialization.Serializable

@Serializable
internal data class TrustFile(val devices: List<TrustedDevice> = emptyList())
