package io.neko.oopzdiscord

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

object MobileBridge {
  /** Decodes packets from the page's bridge; fields this side doesn't read are skipped. */
  val JSON = Json { ignoreUnknownKeys = true }
}

@Serializable
data class BridgeWiggleDirectPacket(val version: Int, val type: String, val senderUid: String? = null)
