/*
 * Lists launchable apps in a RecyclerView with a checkbox per row, narrows them by a text query,
 * and records ticks in a set the caller passes in and keeps. The adapter writes straight into that
 * shared set, so the caller reads the selection from it without any callback. filter swaps the
 * visible list, and selectAll and clearAll change only the packages of rows that are visible now.
 */
package com.daldeto.urltest

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class AppPickerAdapter(
    private val allApps: List<MainActivity.LaunchableApp>,
    private val selectedPackages: MutableSet<String>
) : RecyclerView.Adapter<AppPickerAdapter.ViewHolder>() {

    /**
     * Starts as the full list; filter replaces it, and every position-based method reads it.
     */
    private var filteredApps = allApps

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val labelText: TextView = view.findViewById(R.id.appLabelText)
        val packageText: TextView = view.findViewById(R.id.appPackageText)
        val checkBox: CheckBox = view.findViewById(R.id.appCheckBox)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_dialog_app, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val app = filteredApps[position]
        holder.labelText.text = app.label
        holder.packageText.text = app.packageName
        holder.checkBox.isChecked = app.packageName in selectedPackages

        // Both the row and its checkbox run this, and it decides from the set rather than the
        // box's own state, so box and set stay in step after a rebind.
        val toggle = {
            if (app.packageName in selectedPackages) {
                selectedPackages.remove(app.packageName)
                holder.checkBox.isChecked = false
            } else {
                selectedPackages.add(app.packageName)
                holder.checkBox.isChecked = true
            }
        }

        holder.itemView.setOnClickListener { toggle() }
        holder.checkBox.setOnClickListener { toggle() }
    }

    override fun getItemCount() = filteredApps.size

    fun filter(query: String) {
        val q = query.trim().lowercase()
        // A blank or whitespace-only query restores the full list; otherwise a case-insensitive
        // substring of the label or the package name matches, so "MAPS" matches
        // "com.example.maps".
        filteredApps = if (q.isEmpty()) {
            allApps
        } else {
            allApps.filter { app ->
                app.label.lowercase().contains(q) || app.packageName.lowercase().contains(q)
            }
        }
        notifyDataSetChanged()
    }

    fun selectAll() {
        for (app in filteredApps) {
            selectedPackages.add(app.packageName)
        }
        notifyDataSetChanged()
    }

    fun clearAll() {
        for (app in filteredApps) {
            selectedPackages.remove(app.packageName)
        }
        notifyDataSetChanged()
    }
}
