/*
 * Starts the glyph support on the proxy and drops per-player Bedrock state when a player leaves.
 * On ProxyInitializeEvent it reads the settings, hands the proxy to BedrockPlayers, registers the
 * glyph and table channels, subscribes a GlyphListener built on this plug-in and reloads earlier
 * data through GlyphCache. On DisconnectEvent it has BedrockPlayers forget the player. Config
 * turns config.properties into two flags and copies the bundled default into place on first start.
 */
package com.nexomc.nexoproxy

import com.nexomc.nexoproxy.glyphs.BedrockGlyphs
import com.nexomc.nexoproxy.glyphs.BedrockPlayers
import com.nexomc.nexoproxy.glyphs.GlyphCache
import com.nexomc.nexoproxy.glyphs.GlyphListener
import com.nexomc.nexoproxy.glyphs.GlyphStore
import com.velocitypowered.api.event.Subscribe
import com.velocitypowered.api.event.connection.DisconnectEvent
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent
import com.velocitypowered.api.plugin.Plugin
import com.velocitypowered.api.plugin.annotation.DataDirectory
import com.velocitypowered.api.proxy.ProxyServer
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import javax.inject.Inject
import org.slf4j.Logger

@Plugin(id = "nexoproxy", name = "NexoProxy", version = "1.0")
class NexoProxy @Inject constructor(
  val server: ProxyServer,
  val logger: Logger,
  @DataDirectory val dataDirectory: Path,
) {
  lateinit var config: Config

  @Subscribe
  fun onProxyInitialize(event: ProxyInitializeEvent) {
    // This comes first because config is lateinit, and any read of it before this assignment
    // throws.
    config = Config.load(dataDirectory)
    BedrockPlayers.init(server)
    server.channelRegistrar.register(GlyphStore.GLYPH_CHANNEL, BedrockGlyphs.TABLE_CHANNEL)
    server.eventManager.register(this, GlyphListener(this))
    GlyphCache.load(this)
  }

  @Subscribe
  fun onDisconnect(event: DisconnectEvent) {
    BedrockPlayers.forget(event.player.uniqueId)
  }

  /**
   * The settings in config.properties of the data directory, written from the default in the
   * plug-in's resources when absent.
   */
  class Config(properties: Properties) {
    /**
     * toBoolean gives true only for "true" in any letter case, so glyphs=yes or glyphs=1 turns the
     * feature off. A missing key keeps the default written here.
     */
    val glyphs = properties.getProperty("glyphs", "true").toBoolean()
    val debug = properties.getProperty("debug", "false").toBoolean()

    companion object {
      fun load(dataDirectory: Path): Config {
        val file = dataDirectory.resolve("config.properties")
        // An existing file is never overwritten, so edits survive restarts. The !! throws if the
        // default resource is absent from the jar.
        if (Files.notExists(file)) {
          Files.createDirectories(dataDirectory)
          Config::class.java.getResourceAsStream("/config.properties")!!.use { Files.copy(it, file) }
        }
        return Config(Properties().apply { Files.newBufferedReader(file).use(::load) })
      }
    }
  }
}
