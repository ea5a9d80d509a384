/*
 * Shows the shared AppLogger journal in a list, filtered by one of three chip-selected modes, and
 * lets the user clear, copy or share it. Each emission of AppLogger.logs replaces the cached full
 * list. applyFilter then derives the visible subset from that cache and the current filter, so a
 * chip tap refilters at once without waiting for a new emission. The binding exists only between
 * onCreateView and onDestroyView. Copy and share request debug entries only in the technical mode.
 */
package com.renletor.vpn.fragments

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.renletor.vpn.R
import com.renletor.vpn.adapters.LogsAdapter
import com.renletor.vpn.databinding.FragmentLogsBinding
import com.renletor.vpn.utils.AppLogger
import com.renletor.vpn.utils.AppLogger.Level
import com.renletor.vpn.utils.AppLogger.LogEntry

class LogsFragment : Fragment() {

    private var _binding: FragmentLogsBinding? = null
    /**
     * Throws if read outside the view's lifetime; code that may run later reads _binding instead.
     */
    private val binding get() = _binding!!
    private val adapter = LogsAdapter()

    /** Modes d'affichage du journal (le mode technique ajoute le debug). */
    private enum class Filter { ACTIVITY, ERRORS, TECH }

    private var filter = Filter.ACTIVITY
    /**
     * Latest unfiltered list from AppLogger, kept so setFilter can refilter locally.
     */
    private var all: List<LogEntry> = emptyList()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentLogsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.recyclerLogs.adapter = adapter

        // Tied to viewLifecycleOwner so updates stop with the view; each new list also scrolls to
        // its last entry.
        AppLogger.logs.observe(viewLifecycleOwner) {
            all = it
            applyFilter(scroll = true)
        }

        binding.chipActivity.setOnClickListener { setFilter(Filter.ACTIVITY) }
        binding.chipErrors.setOnClickListener { setFilter(Filter.ERRORS) }
        binding.chipTech.setOnClickListener { setFilter(Filter.TECH) }
        styleChips()

        // Only AppLogger is cleared here; the displayed list changes only through the logs
        // observer above.
        binding.btnClearLogs.setOnClickListener {
            AppLogger.clearLogs()
            Toast.makeText(context, "Journal effacé", Toast.LENGTH_SHORT).show()
        }

        binding.btnCopyLogs.setOnClickListener {
            val cm = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Debug entries are requested only in the TECH mode, matching what that mode lists.
            cm.setPrimaryClip(
                ClipData.newPlainText(
                    "Journal RenleTor", AppLogger.getLogsAsText(includeDebug = filter == Filter.TECH)
                )
            )
            Toast.makeText(context, "Journal copié", Toast.LENGTH_SHORT).show()
        }

        binding.btnShareLogs.setOnClickListener {
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, AppLogger.getLogsAsText(includeDebug = filter == Filter.TECH))
            }
            startActivity(Intent.createChooser(send, "Partager le journal"))
        }
    }

    /**
     * filter must be set first, because both styleChips and applyFilter read it.
     */
    private fun setFilter(f: Filter) {
        filter = f
        styleChips()
        applyFilter(scroll = true)
    }

    /** Aligne l'apparence des chips de filtre sur l'état sélectionné. */
    private fun styleChip(tv: TextView, on: Boolean) {
        tv.setBackgroundResource(if (on) R.drawable.bg_chip_selected else R.drawable.bg_chip)
        tv.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (on) R.color.on_accent else R.color.text_secondary
            )
        )
    }

    /**
     * Exactly one chip shows as selected, the one matching the current filter.
     */
    private fun styleChips() {
        styleChip(binding.chipActivity, filter == Filter.ACTIVITY)
        styleChip(binding.chipErrors, filter == Filter.ERRORS)
        styleChip(binding.chipTech, filter == Filter.TECH)
    }

    /** Applique le filtre sur le journal reçu (pour pouvoir aussi re-filtrer au tap d'un chip). */
    private fun applyFilter(scroll: Boolean) {
        // Returns without effect once the view is gone.
        val b = _binding ?: return
        // Example: entries [INFO, DEBUG, ERROR] give [INFO, ERROR] in ACTIVITY, [ERROR] in ERRORS
        // and all three in TECH.
        val filtered = when (filter) {
            Filter.ACTIVITY -> all.filter { it.level != Level.DEBUG && it.level != Level.STATS }
            Filter.ERRORS -> all.filter { it.level == Level.ERROR || it.level == Level.WARN }
            Filter.TECH -> all
        }
        adapter.submit(filtered)
        b.tvEmptyLogs.isVisible = filtered.isEmpty()
        // Jumps to the newest entry, the last one; skipped on an empty list, where size - 1 would
        // be -1.
        if (scroll && filtered.isNotEmpty()) b.recyclerLogs.scrollToPosition(filtered.size - 1)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed views are not kept in memory.
        _binding = null
    }
}
