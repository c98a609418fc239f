/*
 * Binds a list of ContactName to rows that each hold a name and a checkbox, and saves selection
 * toggles. Each bind writes the row position into the tags of both child views. The adapter is
 * their shared click listener: it reads the position back from the tag, flips isSelected on the
 * in-memory item, writes it through TimerRepository and redraws. Tapping either the name or the
 * checkbox toggles the selection.
 */
package com.alpha.voicenotification

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.TextView
import com.alpha.voicenotification.db.ContactName
import com.alpha.voicenotification.db.TimerRepository

class NamesAdapter(private val context: Context, private val contactNames: List<ContactName>) :
    BaseAdapter(), View.OnClickListener {

    override fun getCount(): Int {
        return contactNames.size
    }

    override fun getItem(position: Int): ContactName {

        return contactNames[position]
    }

    override fun getItemId(position: Int): Long {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {
        val vi: View
        val viewHolder: ViewHolder

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // A recycled row already carries its ViewHolder in its tag, so findViewById runs only when
        // a row is first inflated.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.content_custom_list, viewGroup, false)
            viewHolder = ViewHolder()
            viewHolder.name = vi.findViewById(R.id.title)
            viewHolder.cbSelect = vi.findViewById(R.id.cbSelect)
            vi.tag = viewHolder
        } else {
            viewHolder = convertView.tag as ViewHolder
            vi = convertView
        }


        //Setup of listeners
        viewHolder.name.text = getItem(position).name
        viewHolder.name.setOnClickListener(this)

        viewHolder.cbSelect.setOnClickListener(this)

        //Setup of properties
        viewHolder.name.tag = position
        // Rewritten on every bind because a recycled view may now show a different item.
        viewHolder.cbSelect.tag = position

        viewHolder.name.text = getItem(position).name
        // Checkbox state always comes from the model, so after notifyDataSetChanged each row
        // matches isSelected.
        viewHolder.cbSelect.isChecked = getItem(position).isSelected

        return vi
    }

    private class ViewHolder {
        lateinit var name: TextView
        lateinit var cbSelect: CheckBox
    }

    override fun onClick(view: View) {
        // The tag holds the Int position set in getView and is read back through its string form.
        val position = Integer.valueOf(view.tag.toString())

        when (view.id) {
            R.id.cbSelect -> reverseSelection(getItem(position))

            R.id.title -> reverseSelection(getItem(position))
        }
    }

    private fun reverseSelection(contactName: ContactName) {
        // Mutates the ContactName held in the adapter's list, so the redraw shows the new state
        // without a reload.
        contactName.isSelected = !contactName.isSelected

        TimerRepository.updateCustomItem(contactName, context)

        notifyDataSetChanged()
    }

    fun delete(contactName: ContactName?) {
        TimerRepository.deleteCustomItem(contactName!!, context)
    }
}
