package com.solvirio.app.ui

import android.content.Context
import android.graphics.Typeface

/** Typefaces of the terminal and its text screens. */
object Fonts {
    /** No font file ships with the app, so the terminal uses the platform's monospace face. */
    @Suppress("UNUSED_PARAMETER")
    fun terminal(context: Context): Typeface = Typeface.MONOSPACE
}
