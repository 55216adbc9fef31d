package com.nexomc.nexoproxy.glyphs

import net.kyori.adventure.key.Key

// One glyph as a backend sent it.
data class ProxyGlyph(
  val id: String,
  val font: Key,
  val unicodes: List<String>,
  val color: Int?,
  val shadow: Int?,
  val permission: String,
  val placeholders: List<String>,
  val type: String?,
  val texture: String?,
  val atlas: String?,
)
