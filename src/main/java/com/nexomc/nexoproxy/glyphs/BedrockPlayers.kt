package com.nexomc.nexoproxy.glyphs

import com.velocitypowered.api.proxy.Player
import com.velocitypowered.api.proxy.ProxyServer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.geysermc.floodgate.api.FloodgateApi
import org.geysermc.geyser.api.GeyserApi

// Bedrock (via Geyser/Floodgate) player detection. Each player's answer is cached until forget
// is called for them.
object BedrockPlayers {

    /**
     * Null until init runs, and also when neither plugin is present.
     */
    private var detector: ((UUID) -> Boolean)? = null
    private val cache = ConcurrentHashMap<UUID, Boolean>()

    // Resolve the probe API once. Prefer Floodgate, fall back to Geyser; with neither present,
    // isBedrock falls back to the UUID check.
    fun init(proxyServer: ProxyServer) {
        // Plugin presence is checked only here, so a plugin added later is not picked up until
        // init is called again.
        detector = when {
            proxyServer.pluginManager.getPlugin("floodgate").isPresent ->
                { id -> FloodgateApi.getInstance().isFloodgatePlayer(id) }
            proxyServer.pluginManager.getPlugin("geyser").isPresent ->
                { id -> GeyserApi.api().isBedrockPlayer(id) }
            else -> null
        }
    }

    // Asks the resolved probe, else checks the UUID form; the answer is cached per player.
    fun isBedrock(player: Player): Boolean {
        // Under contention the probe may run more than once, but the first stored answer is kept.
        return cache.getOrPut(player.uniqueId) {
            detector?.invoke(player.uniqueId)
                ?: (player.uniqueId.mostSignificantBits == 0L) // Bedrock UUIDs have zero high bits
        }
    }

    /**
     * The cache shrinks only here.
     */
    fun forget(id: UUID) { cache.remove(id) }
}
