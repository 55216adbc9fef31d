/*
 * Runs the plug-in end to end: each test starts a NexoProxy on a temporary data directory, fires
 * plugin messages as a backend or a player would, and checks the glyph store, the shift font, the
 * cache files and what remapForBedrock returns. Glyphs, the shift font, the per-server tables and
 * the Floodgate and Geyser player sets outlive a test, so reset clears what it can and random ids
 * keep players apart. payload builds a valid table message whose fields a test can spoil one at a
 * time.
 */
package com.nexomc.nexoproxy

import com.google.gson.JsonParser
import com.nexomc.nexoproxy.glyphs.*
import com.nexomc.nexoproxy.glyphs.BedrockGlyphs.TABLE_CHANNEL
import com.nexomc.nexoproxy.glyphs.GlyphStore.GLYPH_CHANNEL
import com.nexomc.nexoproxy.unnamed.creative.font.Font
import com.velocitypowered.api.event.connection.*
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent
import com.velocitypowered.api.plugin.PluginContainer
import com.velocitypowered.api.proxy.*
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier
import com.velocitypowered.api.proxy.server.ServerInfo
import java.io.*
import java.nio.file.*
import java.util.UUID
import java.util.zip.GZIPOutputStream
import net.kyori.adventure.key.Key
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.Component.*
import org.geysermc.floodgate.api.FloodgateApi
import org.geysermc.geyser.api.GeyserApi
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.io.TempDir
import org.slf4j.LoggerFactory

const val GLYPHS = """{"heart":{"font":"nexo:glyphs","unicodes":["\ue000"],"color":255,"permission":"p","placeholders":[":heart:"],"type":"bitmap","texture":"t.png"},
  "__shift_font":{"key":"nexo:shift","font":{"providers":[{"type":"space","advances":{"\ue100":-1}}]}}}"""
const val TABLE = """{"minecraft:default":{"57344":[8,57346],"57600":[8,98],"128512":[8,97]},"nexo:glyphs":{"57344":[8,57345]}}"""

fun gzip(bytes: ByteArray) = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(bytes) } }.toByteArray()

/**
 * The frame is a version byte, a format name, an int length and the body. length defaults to the
 * size of the gzipped body, not of the JSON.
 */
fun payload(json: String, version: Int = BedrockGlyphs.VERSION, format: String = "json", body: ByteArray = gzip(json.toByteArray()), length: Int = body.size) =
  ByteArrayOutputStream().also { DataOutputStream(it).run { writeByte(version); writeUTF(format); writeInt(length); write(body) } }.toByteArray()

class NexoProxyTest {
  @TempDir lateinit var dir: Path
  val proxy = ProxyServer()
  val lobby = ServerConnection(ServerInfo("lobby"))
  // With no Floodgate or Geyser plug-in added, a UUID whose high 64 bits are zero counts as
  // Bedrock. The random low bits give each test a new player.
  val bedrock = Player(UUID(0, Math.random().toRawBits()), lobby)
  val java = Player(UUID.randomUUID(), lobby)

  @BeforeEach
  fun reset() {
    GlyphStore.glyphs.clear()
    Shift.shiftFont = Font.font(Key.key("nexoproxy:shift"), emptyList())
    // A message with no fonts clears that server's table, so each server name used below is
    // emptied here.
    for (server in listOf("lobby", "hub", "hub 1")) BedrockGlyphs.accept(server, payload("{}"))
  }

  // Calling this twice on one proxy leaves both plug-ins subscribed, since the event manager keeps
  // every listener.
  fun start(server: ProxyServer = proxy) = NexoProxy(server, LoggerFactory.getLogger("test"), dir).also {
    server.eventManager.register(it, it)
    server.eventManager.fire(ProxyInitializeEvent())
  }

  // True when the message was handled, false when it is forwarded.
  fun send(channel: MinecraftChannelIdentifier, data: ByteArray, source: Any = lobby) =
    !proxy.eventManager.fire(PluginMessageEvent(source, channel, data)).result.isAllowed

  @Test
  fun `start writes the settings, registers both channels and the listener`() {
    start()
    assertTrue(Files.exists(dir.resolve("config.properties")))
    assertTrue(proxy.channelRegistrar.isRegistered(GLYPH_CHANNEL.id) && proxy.channelRegistrar.isRegistered(TABLE_CHANNEL.id))
    assertTrue(send(GLYPH_CHANNEL, GLYPHS.toByteArray()))
  }

  @Test
  fun `a glyph set is registered and cached, shift font apart`() {
    start()
    assertTrue(send(GLYPH_CHANNEL, GLYPHS.toByteArray()))
    val heart = ProxyGlyph("heart", Key.key("nexo:glyphs"), listOf("\ue000"), 255, null, "p", listOf(":heart:"), "bitmap", "t.png", null)
    assertEquals(mapOf("heart" to heart), GlyphStore.glyphs)
    assertEquals(Key.key("nexo:shift"), Shift.shiftFont.key())
    // The cache file holds the message as received. registerGlyphs counts 1 because __shift_font
    // is not a glyph.
    assertEquals(GLYPHS, Files.readString(dir.resolve("glyphs/lobby.bin")))
    assertEquals(1, GlyphListener.registerGlyphs(JsonParser.parseString(GLYPHS).asJsonObject))
  }

  @Test
  fun `a table is accepted, cached and used for Bedrock players only`() {
    start()
    assertTrue(send(TABLE_CHANNEL, payload(TABLE)))
    assertTrue(Files.exists(dir.resolve("bedrock-glyphs/lobby.bin")))
    // Plain text uses the minecraft:default row, where 57344 maps to 57346. A Java player gets the
    // text back unchanged.
    assertEquals(text("\ue002"), BedrockGlyphs.remapForBedrock(text("\ue000"), bedrock))
    assertEquals(text("\ue000"), BedrockGlyphs.remapForBedrock(text("\ue000"), java))
  }

  @Test
  fun `a new start registers the cached glyph sets and tables again`() {
    start()
    send(GLYPH_CHANNEL, GLYPHS.toByteArray())
    send(TABLE_CHANNEL, payload(TABLE))
    reset()
    start(ProxyServer())
    assertEquals(setOf("heart"), GlyphStore.glyphs.keys)
    assertEquals(text("\ue002"), BedrockGlyphs.remapForBedrock(text("\ue000\ue100"), bedrock))
  }

  @Test
  fun `messages not from a backend, or with glyphs off, are forwarded`() {
    Files.writeString(dir.resolve("config.properties"), "glyphs=false")
    start()
    assertFalse(send(GLYPH_CHANNEL, GLYPHS.toByteArray()) || send(TABLE_CHANNEL, payload(TABLE)))
    assertTrue(GlyphStore.glyphs.isEmpty())
    Files.writeString(dir.resolve("config.properties"), "glyphs=true")
    start()
    // The second plug-in has glyphs on, yet a message whose source is a Player rather than a
    // ServerConnection is still forwarded.
    assertFalse(send(GLYPH_CHANNEL, GLYPHS.toByteArray(), java) || send(TABLE_CHANNEL, payload(TABLE), java))
  }

  @Test
  fun `a rejected table stays handled, is not cached and keeps the stored one`() {
    start()
    BedrockGlyphs.accept("lobby", payload(TABLE))
    // The declared lengths are 0 and 1048577. The last entry is a valid JSON that inflates past 1
    // shl 20 bytes.
    val bad = listOf(
      payload(TABLE, version = 2), payload(TABLE, format = ""), payload(TABLE, length = 0),
      payload(TABLE, length = (1 shl 20) + 1), payload(TABLE, body = TABLE.toByteArray()),
      payload("""{"minecraft:default":{"57344":[]}}"""), payload(TABLE + " ".repeat(1 shl 20)),
    )
    for (data in bad) assertTrue(send(TABLE_CHANNEL, data))
    // Neither the direct accept above nor any refused message writes the cache, and the directly
    // accepted table still answers.
    assertFalse(Files.exists(dir.resolve("bedrock-glyphs")))
    assertEquals(text("\ue002"), BedrockGlyphs.remapForBedrock(text("\ue000"), bedrock))
    // No fonts clears the lobby's table, so the hub's is the only one left.
    BedrockGlyphs.accept("hub", payload(TABLE))
    send(TABLE_CHANNEL, payload("{}"))
    assertEquals(text("\ue002"), BedrockGlyphs.remapForBedrock(text("\ue000"), Player(bedrock.uniqueId, null)))
  }

  @Test
  fun `remap rules`() {
    start()
    send(GLYPH_CHANNEL, GLYPHS.toByteArray())
    send(TABLE_CHANNEL, payload(TABLE))
    fun remap(component: Component) = BedrockGlyphs.remapForBedrock(component, bedrock)
    val glyphs = Key.key("nexo:glyphs")
    // A font's own row applies (57344 to 57345), and the text comes out without the font. An
    // unknown font is left alone.
    assertEquals(text("\ue001"), remap(text("\ue000").font(glyphs)))
    assertEquals(text("\ue000").font(Key.key("nexo:other")), remap(text("\ue000").font(Key.key("nexo:other"))))
    // Text in the shift font's key is emptied but keeps its font. A shift character in plain text
    // is dropped even though the default row maps 57600 to b.
    assertEquals(text("").font(Key.key("nexo:shift")), remap(text("x").font(Key.key("nexo:shift"))))
    assertEquals(text("a"), remap(text("\ue100a")))
    assertEquals(text("a"), remap(text("\ud83d\ude00")))
    // A child looks up its parent's font. The empty parent text loses that font, while a
    // translatable keeps it.
    assertEquals(text("").append(text("\ue001")), remap(text("").font(glyphs).append(text("\ue000"))))
    assertEquals(translatable("k", text("\ue001")).font(glyphs), remap(translatable("k", text("\ue000")).font(glyphs)))

    // The hub's table serves only hub players. A player with no server gets the text unchanged
    // while two servers hold different tables.
    val hub = ServerConnection(ServerInfo("hub"))
    send(TABLE_CHANNEL, payload("""{"minecraft:default":{"57344":[8,99]}}"""), hub)
    assertEquals(text("c"), BedrockGlyphs.remapForBedrock(text("\ue000"), Player(bedrock.uniqueId, hub)))
    assertEquals(text("\ue002"), remap(text("\ue000")))
    assertEquals(text("\ue000"), BedrockGlyphs.remapForBedrock(text("\ue000"), Player(bedrock.uniqueId, null)))
  }

  @Test
  fun `Bedrock players are told by Floodgate, then Geyser, then the UUID form, until they leave`() {
    start()
    assertTrue(BedrockPlayers.isBedrock(bedrock))
    assertFalse(BedrockPlayers.isBedrock(java))

    val viaGeyser = Player(UUID.randomUUID(), lobby)
    GeyserApi.api().addPlayer(viaGeyser.uniqueId)
    proxy.pluginManager.addPlugin("geyser", PluginContainer())
    start()
    assertTrue(BedrockPlayers.isBedrock(viaGeyser))

    val viaFloodgate = Player(UUID.randomUUID(), lobby)
    FloodgateApi.getInstance().addPlayer(viaFloodgate.uniqueId)
    proxy.pluginManager.addPlugin("floodgate", PluginContainer())
    GeyserApi.api().addPlayer(java.uniqueId)
    start()
    assertTrue(BedrockPlayers.isBedrock(viaFloodgate))
    assertFalse(BedrockPlayers.isBedrock(java))
    // Floodgate now knowing java changes nothing: the earlier answer is kept until DisconnectEvent
    // makes BedrockPlayers forget it.
    FloodgateApi.getInstance().addPlayer(java.uniqueId)
    assertFalse(BedrockPlayers.isBedrock(java))
    proxy.eventManager.fire(DisconnectEvent(java))
    assertTrue(BedrockPlayers.isBedrock(java))
  }

  @Test
  fun `a table from a server name with unsafe characters is registered under that name again`() {
    start()
    val hub = ServerConnection(ServerInfo("hub 1"))
    send(TABLE_CHANNEL, payload(TABLE), hub)
    send(TABLE_CHANNEL, payload("""{"minecraft:default":{"57344":[8,99]}}"""))
    reset()
    start(ProxyServer())
    assertEquals(text("\ue002"), BedrockGlyphs.remapForBedrock(text("\ue000"), Player(bedrock.uniqueId, hub)))
  }
}
