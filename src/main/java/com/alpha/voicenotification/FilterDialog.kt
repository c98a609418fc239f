/*
 * Bottom sheet with a radio group for choosing which names FilterActivity shows. Apply maps the
 * checked button to a Filter, passes it to the host's updateList and closes the sheet, while
 * Cancel only closes it. It works only when hosted by FilterActivity.
 */
package com.alpha.voicenotification

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class FilterDialog : BottomSheetDialogFragment() {

    /**
     * Set in onCreateView; apply relies on it, so it can only run after the view exists.
     */
    private lateinit var view: View

    private fun apply() {
        val group = view.findViewById<RadioGroup>(R.id.rbGroupShowFilter)
        val selected = group.checkedRadioButtonId
        // Any other id, including -1 when nothing is checked, maps to UNSELECTED.
        val filter = when (selected) {
            R.id.rbShowAll -> FilterActivity.Filter.ALL

            R.id.rbShowSelected -> FilterActivity.Filter.SELECTED

            else -> FilterActivity.Filter.UNSELECTED
        }

        (activity as FilterActivity).updateList(filter)
        dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        view = layoutInflater.inflate(
            R.layout.filter_bottomsheet,
            container, false
        )

        view.findViewById<Button>(R.id.button_apply).setOnClickListener {
            apply()
        }

        view.findViewById<Button>(R.id.button_cancel).setOnClickListener {
            dismiss()
        }

        return view
    }
}
