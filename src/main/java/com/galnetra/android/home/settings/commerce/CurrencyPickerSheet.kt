/*
 * Lists each code in CountryOptions.currencyCodes with a name for the configuration locale and
 * reports the tapped code through onSelected. There is no search and no header row, so adapter
 * positions match the options list and the checked index is computed once at construction.
 */
package com.galnetra.android.home.settings.commerce

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import com.galnetra.android.app.R
import unnamed.RadioRowBinder

internal class CurrencyPickerSheet(
    context: Context,
    selectedCode: String,
    onSelected: (String) -> Unit,
) : BaseCommercePickerSheet(context, R.layout.dialog_commerce_currency, R.string.setting_currency_label) {
    init {
        val popoverView = contentView
        val locale = popoverView.resources.configuration.locale
        val options = CountryOptions.currencyCodes.map {
            CountryOptions.Option(it, CountryOptions.getCurrencyName(it, locale))
        }
        val optionsView = popoverView.findViewById<ListView>(R.id.commerce_options)
        val adapter = CurrencyAdapter(options, selectedCode)
        optionsView.adapter = adapter
        // This is -1 when selectedCode is not a listed currency, and then no row is checked.
        val selectedIndex = options.indexOfFirst { it.code == selectedCode }
        if (selectedIndex >= 0) {
            optionsView.setItemChecked(selectedIndex, true)
        }
        optionsView.setOnItemClickListener { _, _, position, _ ->
            onSelected(adapter.getItem(position).code)
            // If the sheet is still open after the callback, the check mark goes back to the
            // original row rather than staying on the tapped one.
            if (isShowing) {
                optionsView.clearChoices()
                if (selectedIndex >= 0) {
                    optionsView.setItemChecked(selectedIndex, true)
                }
            }
        }
    }

    class CurrencyAdapter(
        private val options: List<CountryOptions.Option>,
        private val selectedCode: String,
    ) : BaseAdapter() {
        override fun getCount(): Int = options.size

        override fun getItem(position: Int): CountryOptions.Option = options[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val option = getItem(position)
            val view = convertView ?: LayoutInflater.from(parent.context)
                .inflate(R.layout.item_commerce_currency, parent, false)
            view.findViewById<TextView>(R.id.commerce_currency_code).text = option.code
            view.findViewById<TextView>(R.id.commerce_currency_name).text = option.name
            // The radio state is bound from selectedCode, so it matches the original selection,
            // not the last tap.
            RadioRowBinder.bindRadioRowSelection(view, option.code == selectedCode)
            return view
        }
    }
}
