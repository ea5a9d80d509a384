/*
 * Lists the stored server profiles, premium first, and syncs the account's server list from
 * ApiClient when the user is logged in. Tapping a profile records it as last used and returns to
 * the home tab. The sync button either syncs or opens LoginActivity, whose result triggers a
 * silent sync. The tab is kept alive and shown or hidden, so onResume and onHiddenChanged both
 * lead to onShown, which redraws from PrefsManager and syncs silently. The syncing flag blocks
 * overlapping requests, and later UI updates go through _binding so they skip a destroyed view.
 */
package com.renletor.vpn.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.renletor.vpn.activities.LoginActivity
import com.renletor.vpn.activities.MainActivity
import com.renletor.vpn.adapters.ProfilesAdapter
import com.renletor.vpn.databinding.FragmentProfilesBinding
import com.renletor.vpn.network.ApiClient
import com.renletor.vpn.utils.PrefsManager
import kotlinx.coroutines.launch

class ProfilesFragment : Fragment() {

    private var _binding: FragmentProfilesBinding? = null
    private val binding get() = _binding!!
    private lateinit var adapter: ProfilesAdapter

    /** Évite les synchronisations concurrentes. */
    private var syncing = false

    /**
     * Registered as a field so it exists before the fragment starts, as the Activity Result API
     * requires; the callback ignores the result code and reads the login state from PrefsManager.
     */
    private val loginLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // Connecté(e) -> on récupère la liste fraîche des serveurs du compte.
        if (PrefsManager.isLoggedIn()) syncWithServer(silent = true)
        refreshList()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentProfilesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        adapter = ProfilesAdapter { profile ->
            PrefsManager.lastUsedProfileId = profile.id
            // Rebinds every row after lastUsedProfileId changes.
            adapter.notifyDataSetChanged()
            Toast.makeText(context, "Serveur sélectionné : ${profile.name}", Toast.LENGTH_SHORT).show()
            // Retour sur l'accueil.
            (activity as? MainActivity)?.navigateTo("home")
        }

        binding.recyclerProfiles.adapter = adapter

        binding.btnSync.setOnClickListener {
            if (PrefsManager.isLoggedIn()) {
                syncWithServer(silent = false)
            } else {
                // Guests are sent to login instead; the sync then runs from loginLauncher's
                // callback.
                loginLauncher.launch(Intent(requireContext(), LoginActivity::class.java))
            }
        }

        binding.btnLoginBanner.setOnClickListener {
            loginLauncher.launch(Intent(requireContext(), LoginActivity::class.java))
        }

        refreshList()
    }

    // Onglet gardé en mémoire : onResume et onHiddenChanged déclenchent la re-synchronisation.
    override fun onResume() {
        super.onResume()
        // onResume also fires for a hidden tab, so only a visible one refreshes.
        if (!isHidden) onShown()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) onShown()
    }

    /** Rafraîchit tout à l'affichage : UI locale immédiate + synchro silencieuse du compte. */
    private fun onShown() {
        if (_binding == null) return
        refreshList()
        if (PrefsManager.isLoggedIn()) syncWithServer(silent = true)
    }

    /** Récupère les serveurs attribués au compte et met à jour l'UI. */
    private fun syncWithServer(silent: Boolean) {
        // Ignores the call while another sync runs or once the view is gone, so a silent sync from
        // onShown and a manual tap cannot overlap.
        if (syncing || _binding == null) return
        syncing = true
        // INVISIBLE keeps the button's space in the layout while the spinner shows.
        binding.btnSync.visibility = View.INVISIBLE
        binding.progressSync.visibility = View.VISIBLE
        viewLifecycleOwner.lifecycleScope.launch {
            val result = ApiClient.getProfiles()
            result.onSuccess { profiles ->
                PrefsManager.serverProfiles = profiles
                // Profiles are saved before refreshList, which reads PrefsManager.allProfiles.
                refreshList()
                if (!silent) Toast.makeText(context, "Serveurs actualisés", Toast.LENGTH_SHORT).show()
            }.onFailure { e ->
                if (!silent) Toast.makeText(context, e.message ?: "Actualisation impossible.", Toast.LENGTH_SHORT).show()
            }
            // Reset after both outcomes; the view may already be gone, so the controls are
            // restored through _binding.
            syncing = false
            _binding?.let { b ->
                b.btnSync.visibility = View.VISIBLE
                b.progressSync.visibility = View.GONE
            }
        }
    }

    private fun refreshList() {
        val b = _binding ?: return
        val profiles = PrefsManager.allProfiles
        // Descending on a Boolean puts true first, so premium profiles lead; the stable sort keeps
        // stored order within each group.
        val sorted = profiles.sortedByDescending { it.isPremium }
        adapter.submitList(sorted)

        b.layoutEmpty.isVisible = sorted.isEmpty()
        b.recyclerProfiles.isVisible = sorted.isNotEmpty()
        // The login banner is shown only to guests.
        b.bannerGuest.isVisible = !PrefsManager.isLoggedIn()

        // Compteur de serveurs (premium / gratuits) — vide quand la liste est vide.
        val premiumCount = sorted.count { it.isPremium }
        val freeCount = sorted.size - premiumCount
        // Example: 2 premium and 3 free give "2 premium  ·  3 gratuits"; 0 premium and 1 free give
        // "1 gratuit".
        b.tvCount.text = if (sorted.isEmpty()) "" else buildString {
            if (premiumCount > 0) append("$premiumCount premium")
            if (premiumCount > 0 && freeCount > 0) append("  ·  ")
            if (freeCount > 0) append("$freeCount gratuit${if (freeCount > 1) "s" else ""}")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed views are not kept in memory.
        _binding = null
    }
}
