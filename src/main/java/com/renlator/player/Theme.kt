package com.renlator.player

/** Colours of the guide's rows and cells. There is one theme, so a colour stays as it is. */
object Theme {
    fun tint(color: Int): Int = color
}
