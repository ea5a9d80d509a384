package com.renletor.vpn.utils

import android.content.Context
import android.graphics.Typeface
import android.widget.LinearLayout
import android.widget.TextView
import com.renletor.vpn.R

/** Titres de section et cartes des écrans construits en code (menu, recherche d'IP). */
object MenuUi {
    fun section(ctx: Context, title: String): TextView =
        UiKit.text(ctx, title, 12f, R.color.text_hint).apply {
            typeface = Typeface.DEFAULT_BOLD
            letterSpacing = 0.08f
            setPadding(UiKit.dp(ctx, 4), UiKit.dp(ctx, 12), 0, UiKit.dp(ctx, 8))
        }

    fun card(ctx: Context): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        background = UiKit.rounded(UiKit.color(ctx, R.color.bg_card), 16, ctx, UiKit.color(ctx, R.color.card_stroke))
    }
}
