/*
 * Array adapter for strings that picks each row's background by its position, so the rows read as
 * one rounded block.
 */
package global.nature.remo.widget

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import global.nature.remo.R

class CustomArrayAdapter(context: Context, resource: Int, objects: ArrayList<String>) : ArrayAdapter<String>(context, resource, objects) {

    // 任意のリストへバインドしたい内容を保持
    val stringArrayList = objects

    @SuppressLint("SetTextI18n")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val styledView = super.getView(position, convertView, parent) as TextView

        // Branches are tried in order. With ten items, row 0 gets the rounded top, row 9 the
        // rounded bottom and rows 1 to 8 the squared shape. A one-item list gets only the top
        // shape, because position 0 matches first.
        when(position) {
            0 -> {
                styledView.setBackgroundResource(R.drawable.background_rounded_top_component)
            }
            stringArrayList.count() - 1 -> {
                styledView.setBackgroundResource(R.drawable.background_rounded_bottom_component)
            }
            else -> {
                styledView.setBackgroundResource(R.drawable.background_squared_component)
            }
        }
        return styledView
    }
}
