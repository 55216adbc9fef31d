package com.nexomc.nexoproxy.glyphs

import com.nexomc.nexoproxy.unnamed.creative.font.Font
import net.kyori.adventure.key.Key

object Shift {

    // The font whose space providers define the shift characters; empty until a backend sends
    // its "__shift_font".
    var shiftFont: Font = Font.font(Key.key("nexoproxy", "shift"), emptyList())
}
