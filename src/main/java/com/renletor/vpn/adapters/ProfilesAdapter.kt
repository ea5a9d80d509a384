/*
 * Binds a list of VpnProfile to item rows and calls onClick with the profile that was tapped. The
 * selection mark is read from PrefsManager.lastUsedProfileId each time a row is bound, so rows
 * only reflect a new choice after they are bound again, for example through submitList.
 */
package com.renletor.vpn.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renletor.vpn.R
import com.renletor.vpn.databinding.ItemProfileBinding
import com.renletor.vpn.models.VpnProfile
import com.renletor.vpn.utils.PrefsManager

/** Liste des serveurs ; le serveur choisi (lastUsedProfileId) est mis en avant. */
class ProfilesAdapter(private val onClick: (VpnProfile) -> Unit) : RecyclerView.Adapter<ProfilesAdapter.VH>() {

    /**
     * The whole list is replaced by submitList; the adapter keeps the list reference it is given.
     */
    private var items: List<VpnProfile> = emptyList()

    class VH(val b: ItemProfileBinding) : RecyclerView.ViewHolder(b.root)

    fun submitList(list: List<VpnProfile>) {
        items = list
        // notifyDataSetChanged rebinds every row, which also refreshes the highlight of the chosen
        // server.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemProfileBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(h: VH, position: Int) {
        val p = items[position]
        val selected = p.id == PrefsManager.lastUsedProfileId
        h.b.tvProfileName.text = p.name
        // Underscores in the protocol become spaces; for example "SSH_SSL" is shown as "SSH SSL".
        h.b.tvSubtitle.text = p.protocol.replace('_', ' ')
        h.b.tvBadge.text = if (p.isPremium) "PREMIUM" else "GRATUIT"
        h.b.tvBadge.setBackgroundResource(if (p.isPremium) R.drawable.bg_badge_premium else R.drawable.bg_badge_free)
        h.b.ivSelected.visibility = if (selected) View.VISIBLE else View.GONE
        // Both states are set on every bind, because a recycled row may still carry the other
        // background.
        h.b.cardRoot.setBackgroundResource(if (selected) R.drawable.bg_profile_selected else R.drawable.bg_profile_normal)
        h.b.cardRoot.setOnClickListener { onClick(p) }
    }
}
