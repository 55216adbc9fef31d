package com.nexomc.nexoproxy

import com.nexomc.nexoproxy.glyphs.BedrockGlyphs
import com.nexomc.nexoproxy.glyphs.GlyphStore
import com.velocitypowered.api.event.connection.PluginMessageEvent
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent
import com.velocitypowered.api.plugin.PluginContainer
import com.velocitypowered.api.proxy.Player
import com.velocitypowered.api.proxy.ProxyServer
import com.velocitypowered.api.proxy.ServerConnection
import com.velocitypowered.api.proxy.server.ServerInfo
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer
import org.geysermc.floodgate.api.FloodgateApi
import org.geysermc.geyser.api.GeyserApi
import org.slf4j.LoggerFactory

/**
 * Plays the proxy's part and no more: starts the plug-in, delivers files as plugin messages from
 * one backend and prints what remapForBedrock gives a Bedrock and a Java player on it.
 * Arguments: DATA_DIR [--server NAME] [--glyphs FILE] [--table FILE]
 * [--bedrock-via floodgate|geyser] [--component JSON]...
 */
fun main(args: Array<String>) {
  val options = args.drop(1).chunked(2)
  fun option(name: String) = options.filter { it[0] == name }.map { it[1] }
  val via = option("--bedrock-via").firstOrNull()
  val proxy = ProxyServer()
  // Only the plug-in can tell a Bedrock player with non-zero high bits.
  val bedrockId = if (via == null) UUID(0, 1) else UUID(1, 1)
  when (via) {
    "floodgate" -> FloodgateApi.getInstance().addPlayer(bedrockId)
    "geyser" -> GeyserApi.api().addPlayer(bedrockId)
  }
  via?.let { proxy.pluginManager.addPlugin(it, PluginContainer()) }

  val plugin = NexoProxy(proxy, LoggerFactory.getLogger("nexoproxy"), Path.of(args[0]))
  proxy.eventManager.register(plugin, plugin)
  proxy.eventManager.fire(ProxyInitializeEvent())

  val connection = ServerConnection(ServerInfo(option("--server").firstOrNull() ?: "lobby"))
  for ((flag, channel) in listOf("--glyphs" to GlyphStore.GLYPH_CHANNEL, "--table" to BedrockGlyphs.TABLE_CHANNEL)) {
    for (file in option(flag)) {
      val event = PluginMessageEvent(connection, channel, Files.readAllBytes(Path.of(file)))
      if (proxy.channelRegistrar.isRegistered(channel.id)) proxy.eventManager.fire(event)
      println("$file on ${channel.id}: ${if (event.result.isAllowed) "forwarded" else "handled"}")
    }
  }

  val json = GsonComponentSerializer.gson()
  val bedrock = Player(bedrockId, connection)
  val java = Player(UUID(2, 2), connection)
  for (component in option("--component").map(json::deserialize)) {
    println("Bedrock: " + ascii(json.serialize(BedrockGlyphs.remapForBedrock(component, bedrock))))
    println("Java: " + ascii(json.serialize(BedrockGlyphs.remapForBedrock(component, java))))
  }
  println("Glyphs: " + GlyphStore.glyphs.keys.sorted())
}

// Glyph characters are mostly private-use ones that a terminal does not show: print them escaped.
private fun ascii(json: String) = json.map { if (it.code < 128) "$it" else "\\u%04x".format(it.code) }.joinToString("")
