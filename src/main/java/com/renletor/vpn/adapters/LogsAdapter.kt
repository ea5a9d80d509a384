/*
 * Shows AppLogger entries in a RecyclerView, one row per entry, with a colored side strip, a
 * timestamp-and-label line and the message text. submit replaces the whole list and redraws every
 * row, so callers pass a complete snapshot each time rather than appending.
 */
package com.renletor.vpn.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.renletor.vpn.R
import com.renletor.vpn.databinding.ItemLogBinding
import com.renletor.vpn.utils.AppLogger

class LogsAdapter : RecyclerView.Adapter<LogsAdapter.VH>() {

    private var items: List<AppLogger.LogEntry> = emptyList()

    class VH(val b: ItemLogBinding) : RecyclerView.ViewHolder(b.root)

    /**
     * The list reference is kept as given, so changes the caller makes to it later reach the
     * RecyclerView only when submit is called again.
     */
    fun submit(list: List<AppLogger.LogEntry>) {
        items = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemLogBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(h: VH, position: Int) {
        val e = items[position]
        val ctx = h.b.root.context

        // Couleur du filet latéral et du libellé selon le niveau.
        val (colorRes, label) = when (e.level) {
            AppLogger.Level.ERROR -> R.color.log_error to "ERREUR"
            AppLogger.Level.WARN  -> R.color.log_warn  to "ATTENTION"
            AppLogger.Level.VPN   -> R.color.accent_blue to "VPN"
            AppLogger.Level.SSH   -> R.color.accent_blue to "SSH"
            AppLogger.Level.STATS -> R.color.log_ok     to "STATS"
            AppLogger.Level.DEBUG -> R.color.text_hint  to "TECHNIQUE"
            AppLogger.Level.INFO  -> R.color.log_info   to "INFO"
        }

        h.b.viewLevel.setBackgroundColor(ContextCompat.getColor(ctx, colorRes))
        h.b.tvMeta.text = "${e.timestamp}  ·  $label"

        // Retirer le préfixe [TAG] du message : il est redondant avec le libellé.
        val cleanMessage = e.message.replace(Regex("^\\[[^\\]]+\\]\\s*"), "")
        h.b.tvMessage.text = cleanMessage
        // DEBUG messages use the secondary text color so they stand out less than other levels.
        h.b.tvMessage.setTextColor(
            ContextCompat.getColor(
                ctx,
                if (e.level == AppLogger.Level.DEBUG) R.color.text_secondary else R.color.text_primary
            )
        )
    }
}
