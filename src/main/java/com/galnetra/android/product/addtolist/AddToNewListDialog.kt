package com.galnetra.android.product.addtolist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.galnetra.android.app.R

/**
 * Asks the buyer for the name of a new list; confirming with a name hands it to the confirm
 * listener and closes the dialog. The product the list is made for travels in the arguments, so a
 * dialog the system recreated without its listener creates the list from them.
 */
class AddToNewListDialog : DialogFragment() {

    private var onConfirm: ((String) -> Unit)? = null

    fun setOnConfirmListener(listener: (String) -> Unit) {
        onConfirm = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_add_to_new_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val input = view.findViewById<EditText>(R.id.add_to_new_list_name)
        view.findViewById<View>(R.id.add_to_new_list_cancel).setOnClickListener { dismiss() }
        view.findViewById<View>(R.id.add_to_new_list_confirm).setOnClickListener {
            val name = input.text.toString().trim()
            if (name.isEmpty()) return@setOnClickListener
            onConfirm?.invoke(name) ?: requireArguments().run {
                AddToListManager.createListAndAdd(
                    requireActivity(), getString("productId", ""), getString("dataSource", ""),
                    getString("conversationId", ""), getString("requestId", ""), null, null, name,
                )
            }
            dismiss()
        }
    }

    companion object {
        fun newInstance(
            productId: String,
            dataSource: String,
            conversationId: String,
            requestId: String,
        ): AddToNewListDialog = AddToNewListDialog().apply {
            arguments = Bundle().apply {
                putString("productId", productId)
                putString("dataSource", dataSource)
                putString("conversationId", conversationId)
                putString("requestId", requestId)
            }
        }
    }
}
