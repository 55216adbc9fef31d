package com.nexomc.nexoproxy.glyphs

import com.google.gson.JsonParser
import com.nexomc.nexoproxy.unnamed.creative.font.Font
import com.nexomc.nexoproxy.unnamed.creative.font.SpaceFontProvider
import com.velocitypowered.api.proxy.Player
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream
import kotlin.jvm.optionals.getOrNull
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.TextComponent
import net.kyori.adventure.text.TranslatableComponent
import net.kyori.adventure.text.TranslationArgument

// Rewrites glyph codepoints in components shown to Bedrock viewers, using the per-backend tables
// received on TABLE_CHANNEL. Java viewers are left untouched, and if no table has been received
// yet the rewrite is a no-op.
object BedrockGlyphs {

    // Receive channel: backend → proxy, carries each backend's glyph table (incl. version).
    val TABLE_CHANNEL: MinecraftChannelIdentifier = MinecraftChannelIdentifier.from("scaffolding:glyph_remap")

    // The shift font and the characters its space providers define, rebuilt when the font
    // instance changes.
    private var shiftCache: Pair<Font, Set<Int>>? = null

    // Glyph tables keyed by backend server name.
    private val tables = ConcurrentHashMap<String, Table>()

    // Proxy handshake channel.
    val HANDSHAKE_CHANNEL: MinecraftChannelIdentifier = MinecraftChannelIdentifier.from("scaffolding:proxy_handshake")

    // Payload version accepted by accept.
    const val VERSION = 1

    private const val DEFAULT_FONT = "minecraft:default"

    private const val MAX_TABLE_BYTES = 1 shl 20 // 1 MiB cap on the table, compressed and decompressed

    /**
     * Payload layout: version byte, UTF format string, int length, then that many gzip-compressed
     * bytes of JSON.
     */
    fun accept(server: String, data: ByteArray): Boolean {
        // Any malformed payload (short read, bad gzip, bad JSON or number) is caught below and
        // reported as false, leaving the stored table unchanged.
        return try {
            val input = DataInputStream(ByteArrayInputStream(data))
            if (input.readByte().toInt() != VERSION) return false
            val format = input.readUTF()
            // The format field must be present.
            if (format.isEmpty()) return false
            val length = input.readInt()
            if (length !in 1..MAX_TABLE_BYTES) return false
            // Reading one byte past the cap lets the next check spot oversized output without
            // decompressing the whole stream.
            val json = GZIPInputStream(ByteArrayInputStream(input.readNBytes(length))).use { it.readNBytes(MAX_TABLE_BYTES + 1) }
            if (json.size > MAX_TABLE_BYTES) return false
            val table = Table.parse(json)
            // A table with no fonts clears this backend's entry rather than storing an empty one.
            if (table.isEmpty()) tables.remove(server) else tables[server] = table
            true
        } catch (_: Throwable) {
            false
        }
    }

    fun remapForBedrock(component: Component, player: Player): Component {
        // The table check comes first so no Bedrock probe runs, and nothing is cached, while no
        // tables exist.
        if (tables.isEmpty() || !BedrockPlayers.isBedrock(player)) return component
        val table = tableFor(player) ?: return component
        return rewrite(component, table)
    }

    // Use the table of the player's current backend if we have one, else the only table known.
    // A null result means no table applies, which makes the remap a no-op.
    private fun tableFor(player: Player): Table? {
        player.currentServer.getOrNull()?.serverInfo?.name?.let { name ->
            tables[name]?.let { return it }
        }
        // Null when there are no tables or more than one, since the backend cannot then be
        // guessed.
        return tables.values.singleOrNull()
    }

    private fun rewrite(component: Component, table: Table, inherited: String? = null): Component {
        // A style that sets its own `font` overrides the ancestor's; the effective font is passed
        // down to arguments and children.
        val effective = component.style().font()?.asString() ?: inherited
        var node = component
        if (node is TextComponent) {
            val glyphTable = effective?.let { table.font(it) }
            // Only the node's own font is checked here, so text that merely inherits the shift
            // font is remapped instead of cleared.
            node = if (component.style().font()?.asString() == Shift.shiftFont.key().asString()) {
                // Text set directly in the shift font is dropped.
                node.content("")
            } else if (glyphTable != null) {
                // Replace the codepoints with their mapped ones and drop the `font` key.
                node.content(remap(node.content(), glyphTable)).font(null)
            } else if (component.style().font() == null) {
                // No font of its own: remap with the default-font table. A node with its own
                // other font is left as-is.
                node.content(remap(node.content(), table.default))
            } else node
        }
        // Component arguments of a translatable are rewritten as well.
        if (node is TranslatableComponent) {
            val args = node.arguments()
            if (args.isNotEmpty()) {
                node = node.arguments(args.map { arg ->
                    val value = arg.value()
                    if (value is Component) TranslationArgument.component(rewrite(value, table, effective)) else arg
                })
            }
        }
        val children = node.children()
        // Children inherit this node's effective font, not only its own style's font.
        if (children.isNotEmpty()) node = node.children(children.map { rewrite(it, table, effective) })
        return node
    }

    // Map each codepoint through the table, passing unmapped codepoints through and dropping
    // shift characters. Returns the original string when nothing changed.
    private fun remap(content: String, table: Map<Int, IntArray>): String {
        if (content.isEmpty() || table.isEmpty()) return content
        var changed = false
        val out = StringBuilder(content.length)
        var i = 0
        while (i < content.length) {
            val cp = content.codePointAt(i)
            // Advance by code point so a surrogate pair, for example U+1F600 taking two chars, is
            // looked up once.
            i += Character.charCount(cp)
            val replacement = table[cp]
            when {
                // Shift characters are tested before the mapping, so one that also has a mapping
                // is still dropped.
                cp in shiftChars() -> changed = true // drop shift characters
                replacement != null -> {
                    changed = true
                    for (c in replacement) out.appendCodePoint(c)
                }
                else -> out.appendCodePoint(cp)
            }
        }
        return if (changed) out.toString() else content
    }

    // The first codepoint of every SpaceFontProvider advance key in the shift font; empty if the
    // font cannot be read. Rebuilt only when the font instance changes.
    private fun shiftChars(): Set<Int> {
        val font = Shift.shiftFont
        // Identity comparison, so an equal but new font instance triggers a rebuild.
        shiftCache?.let { if (it.first === font) return it.second }
        val chars = runCatching {
            font.providers().asSequence()
                .filterIsInstance<SpaceFontProvider>()
                .flatMap { it.advances().keys }
                .mapNotNullTo(LinkedHashSet()) { s -> s.takeIf { it.isNotEmpty() }?.codePointAt(0) }
        }.getOrDefault(emptySet())
        shiftCache = font to chars
        return chars
    }

    // Parsed glyph table: font id -> (codepoint -> replacement codepoints). JSON shape:
    //   { "<font id>": { "<codepoint>": [<skipped>, <cp>, ...], ... }, ... }
    // The first element of each array is skipped.
    class Table(private val byFont: Map<String, Map<Int, IntArray>>) {
        // Table for minecraft:default, empty when absent.
        val default: Map<Int, IntArray> = byFont[DEFAULT_FONT].orEmpty()

        /**
         * A table that has fonts with empty mappings still counts as non-empty.
         */
        fun isEmpty() = byFont.isEmpty()
        fun font(key: String): Map<Int, IntArray>? = byFont[key]

        companion object {
            fun parse(json: ByteArray): Table {
                val byFont = JsonParser.parseString(json.decodeToString()).asJsonObject.entrySet()
                    .associate { (fontId, entries) ->
                        fontId to entries.asJsonObject.entrySet().associate { (cp, mapping) ->
                            val advance = mapping.asJsonArray
                            // Keys must be decimal strings. For example, "57344": [8, 57345,
                            // 57346] maps 57344 to 57345 and 57346. An empty array fails here and
                            // makes accept return false.
                            cp.toInt() to IntArray(advance.size() - 1) { advance[it + 1].asInt }
                        }
                    }
                return Table(byFont)
            }
        }
    }
}
