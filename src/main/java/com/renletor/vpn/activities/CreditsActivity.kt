/*
 * Builds an about screen in code from the app's remote configuration, as a scrolling vertical
 * column. onCreate builds the views and renders once from whatever config AppConfigStore currently
 * holds. It then refreshes that config inside lifecycleScope and renders again. Each render
 * rebuilds the column from the credits and support blocks, with a fallback title, an empty-state
 * message and a version footer.
 */
package com.renletor.vpn.activities

import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.renletor.vpn.BuildConfig
import com.renletor.vpn.R
import com.renletor.vpn.models.LinkItem
import com.renletor.vpn.utils.AppConfigStore
import com.renletor.vpn.utils.ThemeManager
import com.renletor.vpn.utils.UiKit

import kotlinx.coroutines.launch

class CreditsActivity : AppCompatActivity() {
    /**
     * Column that render clears and refills; it must be assigned before the first render call.
     */
    private lateinit var content: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeManager.applySystemBars(this)
        val scroll = ScrollView(this).apply {
            setBackgroundColor(UiKit.color(this@CreditsActivity, R.color.bg_primary))
            isFillViewport = true
        }
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(UiKit.dp(this@CreditsActivity, 20), UiKit.dp(this@CreditsActivity, 24), UiKit.dp(this@CreditsActivity, 20), UiKit.dp(this@CreditsActivity, 32))
        }
        scroll.addView(content, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(scroll)
        // The first pass uses the config already held, so the screen is not blank while the
        // refresh is pending.
        render()
        lifecycleScope.launch {
            AppConfigStore.refresh(this@CreditsActivity)
            render()
        }
    }

    private fun render() {
        // Clearing first lets render run twice; otherwise the post-refresh pass would append a
        // second copy of every view.
        content.removeAllViews()
        val cfg = AppConfigStore.current
        val credits = cfg?.credits
        val support = cfg?.support
        content.addView(UiKit.button(this, "Retour", false, R.drawable.ic_back) { finish() }, UiKit.lp(this, 0, 16))
        content.addView(UiKit.text(this, credits?.title?.takeIf { it.isNotBlank() } ?: "À propos", 24f, R.color.text_primary, true), UiKit.lp(this, 0, 8))
        // The non-null assertion holds because a null credits makes the text check true, so this
        // branch is skipped.
        if (!credits?.text.isNullOrBlank()) content.addView(UiKit.text(this, credits!!.text, 15f, R.color.text_secondary), UiKit.lp(this, 0, 16))
        addLinks(credits?.links ?: emptyList())

        // Either part is enough: a support block with blank text but one link still gets the
        // Support header.
        val hasSupport = !support?.text.isNullOrBlank() || !support?.links.isNullOrEmpty()
        if (hasSupport) {
            content.addView(UiKit.text(this, "Support", 20f, R.color.text_primary, true), UiKit.lp(this, 20, 8))
            if (!support?.text.isNullOrBlank()) content.addView(UiKit.text(this, support!!.text, 15f, R.color.text_secondary), UiKit.lp(this, 0, 12))
            addLinks(support?.links ?: emptyList())
        }

        // The empty-state line appears only when credits has no text, credits has no links and
        // hasSupport is false.
        if (credits?.text.isNullOrBlank() && credits?.links.orEmpty().isEmpty() && !hasSupport) {
            content.addView(UiKit.text(this, "Aucune information pour le moment.", 14f, R.color.text_secondary), UiKit.lp(this, 8))
        }
        content.addView(UiKit.text(this, "Version ${BuildConfig.VERSION_NAME}", 12f, R.color.text_secondary).apply { gravity = Gravity.CENTER }, UiKit.lp(this, 28))
    }

    private fun addLinks(links: List<LinkItem>) {
        links.forEach { link ->
            if (link.url.isNotBlank()) {
                content.addView(UiKit.button(this, link.label, true, UiKit.linkIcon(link.kind)) {
                    UiKit.openLink(this, link.url)
                }, UiKit.lp(this, 0, 10))
            }
        }
    }
}
