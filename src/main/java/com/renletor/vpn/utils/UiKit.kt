/*
 * Builds Android views in code, with no stored state. dp() and color() resolve sizes and colours
 * from the Context; rounded() makes GradientDrawable backgrounds, and button() combines all three
 * into styled primary or secondary buttons. text() and lp() make labels and full-width
 * LinearLayout params. openLink() hands a URL to another app, and linkIcon() picks a drawable for
 * a link kind.
 */
package com.renletor.vpn.utils

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.renletor.vpn.R

/** Small programmatic-UI toolkit: rounded cards, buttons, links — keeps screens concise. */
object UiKit {

    /**
     * Truncates rather than rounds: 5dp at density 1.5 gives 7.5, stored as 7 px.
     */
    fun dp(ctx: Context, v: Int): Int = (v * ctx.resources.displayMetrics.density).toInt()

    fun color(ctx: Context, id: Int): Int = ContextCompat.getColor(ctx, id)

    fun rounded(fill: Int, radiusDp: Int, ctx: Context, stroke: Int? = null): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(ctx, radiusDp).toFloat()
            setColor(fill)
            // stroke is a colour int drawn 1dp wide; passing null leaves the shape borderless.
            if (stroke != null) setStroke(dp(ctx, 1), stroke)
        }
    }

    fun text(ctx: Context, value: String, sizeSp: Float, colorRes: Int, bold: Boolean = false): TextView =
        TextView(ctx).apply {
            text = value
            // The textSize setter interprets the value as sp, so it scales with the user's font
            // setting.
            textSize = sizeSp
            setTextColor(color(ctx, colorRes))
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }

    /**
     * Width fills the parent and height wraps content; omitted margins stay 0.
     */
    fun lp(ctx: Context, topDp: Int = 0, bottomDp: Int = 0): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply {
                topMargin = dp(ctx, topDp)
                bottomMargin = dp(ctx, bottomDp)
            }

    fun button(ctx: Context, label: String, primary: Boolean, icon: Int = 0, onClick: () -> Unit): Button =
        Button(ctx).apply {
            text = label
            isAllCaps = false
            textSize = 15f
            gravity = Gravity.CENTER
            maxLines = 2   // let long labels wrap onto a second line
            setTextColor(if (primary) Color.WHITE else color(ctx, R.color.text_primary))
            // Optional leading icon (drawn at 18dp, tinted to the label colour).
            if (icon != 0) {
                // mutate() gives this button its own drawable state, so tinting does not recolour
                // other users of the same resource.
                val d = ContextCompat.getDrawable(ctx, icon)?.mutate()
                d?.setTint(if (primary) Color.WHITE else color(ctx, R.color.text_primary))
                // Bounds are set explicitly because setCompoundDrawablesRelative draws with the
                // drawable's current bounds, not its intrinsic size.
                d?.setBounds(0, 0, dp(ctx, 18), dp(ctx, 18))
                setCompoundDrawablesRelative(d, null, null, null)
                compoundDrawablePadding = dp(ctx, 10)
            }
            // Primary buttons get an accent fill with no border; secondary ones get a card fill
            // with a divider-coloured stroke.
            background = rounded(
                color(ctx, if (primary) R.color.accent_blue else R.color.bg_card),
                14, ctx,
                if (primary) null else color(ctx, R.color.divider)
            )
            setPadding(dp(ctx, 16), dp(ctx, 14), dp(ctx, 16), dp(ctx, 14))
            setOnClickListener { onClick() }
        }

    /** Opens a URL in an external app; shows a toast if nothing can handle it. */
    fun openLink(ctx: Context, url: String) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context such as the
            // application context.
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            Toast.makeText(ctx, "Impossible d'ouvrir ce lien.", Toast.LENGTH_SHORT).show()
        }
    }

    /** Maps a social-link type to its drawable. */
    fun linkIcon(kind: String): Int = when (kind) {
        "telegram" -> R.drawable.ic_telegram
        "whatsapp" -> R.drawable.ic_chat
        "instagram", "website" -> R.drawable.ic_globe
        "youtube", "tiktok" -> R.drawable.ic_play_circle
        "facebook" -> R.drawable.ic_person
        "email" -> R.drawable.ic_mail
        else -> R.drawable.ic_link
    }
}
