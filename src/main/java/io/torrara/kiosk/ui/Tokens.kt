package io.torrara.kiosk.ui

import android.content.Context
import android.util.TypedValue

/** The colour a theme attr (`R.attr.tokenBg`, ...) resolves to in [context]'s theme. */
fun resolveToken(context: Context, attr: Int): Int {
    val value = TypedValue()
    context.theme.resolveAttribute(attr, value, true)
    return value.data
}
