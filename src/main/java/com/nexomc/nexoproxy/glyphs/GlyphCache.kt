package com.nexomc.nexoproxy.glyphs

import com.google.gson.JsonParser
import com.nexomc.nexoproxy.NexoProxy
import java.net.URLDecoder
import java.nio.file.Files
import kotlin.io.path.listDirectoryEntries

/**
 * Keeps the glyph payloads and Bedrock glyph tables each backend sends on disk, one file per
 * server, so they can be registered again when the proxy starts.
 */
object GlyphCache {
  const val GLYPHS = "glyphs"
  const val BEDROCK = "bedrock-glyphs"

  fun store(plugin: NexoProxy, kind: String, server: String, data: ByteArray) {
    runCatching {
      val dir = plugin.dataDirectory.resolve(kind).let(Files::createDirectories)
      Files.write(dir.resolve(fileName(server)), data)
    }.onFailure { plugin.logger.warn("Failed to cache $kind for $server: ${it.message}") }
  }

  fun load(plugin: NexoProxy) {
    val glyphs = read(plugin, GLYPHS).sumOf {
      runCatching { GlyphListener.registerGlyphs(JsonParser.parseString(it.second.decodeToString()).asJsonObject) }.getOrDefault(0)
    }
    val tables = read(plugin, BEDROCK).count { BedrockGlyphs.accept(it.first, it.second) }
    if (glyphs > 0 || tables > 0) plugin.logger.info("Loaded $glyphs cached glyph(s) and $tables cached Bedrock glyph table(s)")
  }

  /**
   * A missing directory yields an empty list. An unreadable file is skipped rather than failing
   * the whole load.
   */
  private fun read(plugin: NexoProxy, kind: String): List<Pair<String, ByteArray>> = runCatching {
    plugin.dataDirectory.resolve(kind).listDirectoryEntries().filter(Files::isRegularFile).mapNotNull {
      runCatching { URLDecoder.decode(it.fileName.toString().removeSuffix(SUFFIX), Charsets.UTF_8) to Files.readAllBytes(it) }.getOrNull()
    }
  }.getOrDefault(emptyList())

  /**
   * Characters outside A-Za-z0-9._- become %XX escapes of their UTF-8 bytes, so "hub 1" is stored
   * as "hub%201.bin" and read back as "hub 1".
   */
  private fun fileName(server: String) =
    UNSAFE.replace(server) { match -> match.value.toByteArray().joinToString("") { "%%%02X".format(it) } } + SUFFIX

  private val UNSAFE = Regex("[^A-Za-z0-9._-]")

  private const val SUFFIX = ".bin"
}
