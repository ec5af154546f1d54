/*
 * Spinner adapter that lists every InsulinBrand constant in declaration order and shows each
 * brand's title string resource. It keeps its own list instead of the ArrayAdapter storage, so
 * count and getItem are overridden to read that list. The closed view and the dropdown both use
 * one layout.
 */
package no.garvavo.diabetesdiary.diani.ui.notification.basal.addInsulin

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import no.garvavo.diabetesdiary.diani.data.notification.InsulinBrand

class InsulinBrandAdapter(context: Context, resource: Int) : ArrayAdapter<InsulinBrand>(context, resource) {

    val data = InsulinBrand.values().toList()

    override fun getCount(): Int {
        return data.size
    }

    override fun getItem(position: Int): InsulinBrand {
        return data[position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return initView(position, convertView, parent)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return initView(position, convertView, parent)
    }

    /**
     * Gives a brand's index in data, for selecting it in the spinner; every constant is in the
     * list, so a position is always found.
     */
    fun getPositionOfBrand(brand: InsulinBrand) = data.indexOf(brand)

    private fun initView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses a recycled view when one is given, otherwise inflates the platform dropdown item,
        // whose root is a TextView.
        val retView = convertView
            ?: LayoutInflater.from(context)
                .inflate(android.R.layout.simple_spinner_dropdown_item, parent, false)
        (retView as TextView).text = context.getString(data[position].title)
        return retView
    }

}
