/*
 * Shows a searchable country list in a picker sheet and reports the tapped country code through
 * onSelected. The init block builds the option list once, then showOptions rebuilds the adapter
 * rows when the sheet opens and after every edit of the search field. With a blank query the rows
 * are a popular header, the popular countries, an all-countries header and the remaining
 * countries; otherwise the options are filtered by code or name. Header rows carry an empty code,
 * so the adapter disables them and draws them with their own layout, and the click handler ignores
 * them. The checked row always follows the selectedCode given at construction.
 */
package com.galnetra.android.home.settings.commerce

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.galnetra.android.app.R
import com.alibaba.intl.android.picture.widget.LoadableImageView
import unnamed.FontManager
import unnamed.RadioRowBinder

internal class CountryPickerSheet(
    context: Context,
    selectedCode: String,
    onSelected: (String) -> Unit,
) : BaseCommercePickerSheet(context, R.layout.dialog_commerce_country, R.string.setting_deliver_to, true) {
    init {
        val popoverView = contentView
        popoverView.fillAvailableHeight = true
        val options = CountryOptions.getCountryOptions(popoverView.resources)
        // Lets popularCountries codes be turned into options; mapNotNull in showOptions drops any
        // popular code that has no option.
        val optionsByCode = options.associateBy { it.code }
        val optionsView = popoverView.findViewById<ListView>(R.id.commerce_options)
        val searchInput = popoverView.findViewById<EditText>(R.id.commerce_search)
        optionsView.emptyView = popoverView.findViewById(R.id.commerce_empty)
        val adapter = CountryAdapter(selectedCode)
        optionsView.adapter = adapter
        // Renders once before the watcher is attached, so rows exist even if the user never types.
        showOptions(popoverView, optionsByCode, options, adapter, optionsView, selectedCode, searchInput.text.toString().trim())
        searchInput.addTextChangedListener(SearchWatcher(popoverView, optionsByCode, options, adapter, optionsView, selectedCode))
        // Only the search action is consumed: it hides the keyboard and clears focus; other
        // actions return false so default handling runs.
        searchInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchInput.clearFocus()
                val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.hideSoftInputFromWindow(searchInput.windowToken, 0)
                true
            } else {
                false
            }
        }
        optionsView.setOnItemClickListener { _, _, position, _ ->
            val code = adapter.getItem(position).code
            if (code.isEmpty()) {
                return@setOnItemClickListener
            }
            onSelected(code)
            // After the callback, if the sheet is still open, the check mark is reset to the row
            // of the original selectedCode, undoing any check the click left on the tapped row.
            if (isShowing) {
                optionsView.clearChoices()
                val position = adapter.rows.indexOfFirst { it.code == selectedCode }
                if (position >= 0) {
                    optionsView.setItemChecked(position, true)
                }
            }
        }
    }

    /**
     * Reruns showOptions with the trimmed text after each edit; the other two callbacks do
     * nothing.
     */
    private class SearchWatcher(
        private val popoverView: CommercePickerLayoutView,
        private val optionsByCode: Map<String, CountryOptions.Option>,
        private val options: List<CountryOptions.Option>,
        private val adapter: CountryAdapter,
        private val optionsView: ListView,
        private val selectedCode: String,
    ) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

        override fun afterTextChanged(s: Editable?) {
            showOptions(popoverView, optionsByCode, options, adapter, optionsView, selectedCode, s.toString().trim())
        }
    }

    class CountryAdapter(
        private val selectedCode: String,
    ) : BaseAdapter() {
        /**
         * Replaced wholesale by showOptions, which then calls notifyDataSetChanged itself.
         */
        var rows: List<CountryOptions.Option> = emptyList()

        override fun getCount(): Int = rows.size

        override fun getItem(position: Int): CountryOptions.Option = rows[position]

        override fun getItemId(position: Int): Long = position.toLong()

        /**
         * False because header rows are disabled through isEnabled.
         */
        override fun areAllItemsEnabled(): Boolean = false

        // Rows with an empty code are section headers.
        override fun isEnabled(position: Int): Boolean = getItem(position).code.isNotEmpty()

        /**
         * Two view types keep recycling apart, so a header TextView is never reused for a country
         * row or the reverse; country rows are type 1 and headers type 0.
         */
        override fun getViewTypeCount(): Int = 2

        override fun getItemViewType(position: Int): Int = if (isEnabled(position)) 1 else 0

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val option = getItem(position)
            if (isEnabled(position)) {
                val view = convertView ?: LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_commerce_country, parent, false)
                view.findViewById<LoadableImageView>(R.id.iv_deliver_to_flag)
                    .load(CountryOptions.getFlagUrl(option.code))
                view.findViewById<TextView>(R.id.commerce_country_code).let {
                    it.text = option.code
                    it.typeface = FontManager.getBoldTypeface()
                }
                view.findViewById<TextView>(R.id.commerce_country_name).text = option.name
                // The radio state comes from selectedCode, not from the ListView check state.
                RadioRowBinder.bindRadioRowSelection(view, option.code == selectedCode)
                return view
            }

            // The section layout's root must be a TextView, or the cast below fails.
            val view = convertView ?: LayoutInflater.from(parent.context)
                .inflate(R.layout.item_commerce_section, parent, false)
            (view as TextView).text = option.name
            return view
        }
    }

    companion object {
        /**
         * Fills the adapter from the query and re-checks the selected row; it is shared by the
         * initial render and the search watcher.
         */
        private fun showOptions(
            popoverView: CommercePickerLayoutView,
            optionsByCode: Map<String, CountryOptions.Option>,
            options: List<CountryOptions.Option>,
            adapter: CountryAdapter,
            optionsView: ListView,
            selectedCode: String,
            query: String,
        ) {
            val rows = mutableListOf<CountryOptions.Option>()
            if (query.isBlank()) {
                rows.add(CountryOptions.Option("", popoverView.resources.getString(R.string.commerce_popular_countries)))
                rows.addAll(CountryOptions.popularCountries.mapNotNull(optionsByCode::get))
                rows.add(CountryOptions.Option("", popoverView.resources.getString(R.string.commerce_all_countries)))
                // filterNot keeps the options order and stops popular countries from appearing
                // twice in the blank-query list.
                rows.addAll(options.filterNot { CountryOptions.popularCountries.contains(it.code) })
            } else {
                // Search mode has no headers and matches substrings ignoring case, so "de" matches
                // the code "DE" and any name containing "de". An empty result shows the
                // commerce_empty view.
                rows.addAll(options.filter { it.code.contains(query, ignoreCase = true) || it.name.contains(query, ignoreCase = true) })
            }

            adapter.rows = rows
            adapter.notifyDataSetChanged()
            // Row indices change between renders, so the old check is cleared first. If the filter
            // removed selectedCode, nothing is checked.
            optionsView.clearChoices()
            val selectedIndex = rows.indexOfFirst { it.code == selectedCode }
            if (selectedIndex >= 0) {
                optionsView.setItemChecked(selectedIndex, true)
            }
        }
    }
}
