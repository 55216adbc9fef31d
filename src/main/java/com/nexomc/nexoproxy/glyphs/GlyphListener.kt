/*
 * Handles plugin messages from backend servers on two channels, but only when the glyphs option is
 * on and the sender is a ServerConnection. Glyph JSON is parsed into GlyphStore.glyphs by
 * registerGlyphs, and Bedrock tables are passed to BedrockGlyphs.accept. After that, the raw bytes
 * are cached by GlyphCache.store under the server's name. GlyphCache.load calls registerGlyphs
 * again with the cached bodies at startup.
 */
package com.nexomc.nexoproxy.glyphs

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.nexomc.nexoproxy.NexoProxy
import com.nexomc.nexoproxy.unnamed.creative.serialize.minecraft.font.FontSerializer
import com.velocitypowered.api.event.Subscribe
import com.velocitypowered.api.event.connection.PluginMessageEvent
import com.velocitypowered.api.proxy.ServerConnection
import net.kyori.adventure.key.Key

/**
 * Registers the glyphs and Bedrock glyph tables that backends send as plugin messages and caches
 * them per server.
 */
class GlyphListener(val plugin: NexoProxy) {
  @Subscribe
  fun onPluginMessage(event: PluginMessageEvent) {
    if (event.identifier.id == GlyphStore.GLYPH_CHANNEL.id && plugin.config.glyphs) {
      val server = (event.source as? ServerConnection)?.serverInfo?.name ?: return
      // Marking the message handled keeps it from being forwarded. This happens before parsing, so
      // even a body that throws is not forwarded, and because storing comes after registering,
      // such a body is never cached.
      event.result = PluginMessageEvent.ForwardResult.handled()
      val count = registerGlyphs(JsonParser.parseString(event.data.decodeToString()).asJsonObject)
      GlyphCache.store(plugin, GlyphCache.GLYPHS, server, event.data)
      if (plugin.config.debug) plugin.logger.info("Registered $count glyph(s) from $server")
      return
    }

    if (event.identifier.id == BedrockGlyphs.TABLE_CHANNEL.id && plugin.config.glyphs) {
      val server = (event.source as? ServerConnection)?.serverInfo?.name ?: return
      event.result = PluginMessageEvent.ForwardResult.handled()
      // A table that BedrockGlyphs rejects stays handled but is neither cached nor logged.
      if (!BedrockGlyphs.accept(server, event.data)) return
      GlyphCache.store(plugin, GlyphCache.BEDROCK, server, event.data)
      if (plugin.config.debug) plugin.logger.info("Registered the Bedrock glyph table of $server")
    }
  }

  companion object {
    /**
     * Adds one backend's glyph set to the store; a glyph that arrives again replaces the earlier
     * definition. Returns the number of glyphs in the body.
     */
    fun registerGlyphs(json: JsonObject): Int {
      // The shift entry is removed before the loop, so it is not read as a glyph or counted.
      json.remove("__shift_font")?.let {
        val entry = it.asJsonObject
        Shift.shiftFont =
          FontSerializer.deserializeFromJsonString(
            entry["font"].asJsonObject.toString(),
            Key.key(entry["key"].asString),
          )
      }
      for ((id, el) in json.entrySet()) {
        val o = el.asJsonObject
        // A missing or JSON-null color, shadow, type, texture or atlas becomes null, and missing
        // placeholders become an empty list.
        GlyphStore.glyphs[id] =
          ProxyGlyph(
            id = id,
            font = Key.key(o["font"].asString),
            unicodes = o.getAsJsonArray("unicodes").map(JsonElement::getAsString),
            color = o["color"]?.takeUnless(JsonElement::isJsonNull)?.asInt,
            shadow = o["shadow"]?.takeUnless(JsonElement::isJsonNull)?.asInt,
            permission = o["permission"]?.asString.orEmpty(),
            placeholders = o.getAsJsonArray("placeholders")?.map(JsonElement::getAsString) ?: emptyList(),
            type = o["type"]?.takeUnless(JsonElement::isJsonNull)?.asString,
            texture = o["texture"]?.takeUnless(JsonElement::isJsonNull)?.asString,
            atlas = o["atlas"]?.takeUnless(JsonElement::isJsonNull)?.asString,
          )
      }
      // The size is taken after the shift entry's removal, so three glyphs plus "__shift_font"
      // returns 3.
      return json.size()
    }
  }
}
