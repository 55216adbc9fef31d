package com.nexomc.nexoproxy.glyphs

import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier
import java.util.concurrent.ConcurrentHashMap

// The glyphs that backends sent, by id.
object GlyphStore {

    // Receive channel: backend → proxy, carries each backend's glyph set as JSON.
    val GLYPH_CHANNEL: MinecraftChannelIdentifier = MinecraftChannelIdentifier.from("scaffolding:glyphs")

    val glyphs = ConcurrentHashMap<String, ProxyGlyph>()
}
