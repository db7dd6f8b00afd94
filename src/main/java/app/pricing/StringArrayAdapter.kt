package app.pricing

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import ru.s8.price.R

/**
 * Language picker rows from R.array.language_items. The item id is the position.
 */
class StringArrayAdapter(
    private val context: Context,
    private val textColor: Int
) : BaseAdapter() {

    private fun obtainTextView(
        view: View?,
        parent: ViewGroup,
        isDropDown: Boolean
    ): TextView {
        // A recycled view that is not a TextView is replaced with a new one.
        val textView = (view as? TextView) ?: TextView(context)

        val density = parent.resources.displayMetrics.density
        // Rows are 48 dp high with 16 dp side padding. At density 2.0 that is 96 px and 32 px.
        textView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            (48 * density).toInt()
        )
        textView.gravity = Gravity.CENTER_VERTICAL
        val paddingPx = (16 * density).toInt()
        textView.setPadding(paddingPx, 0, paddingPx, 0)
        textView.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        // The dropdown uses larger dark text on white. The closed view uses the caller's colour on
        // a transparent background.
        textView.textSize = if (isDropDown) 18f else 17f
        textView.setTextColor(
            if (isDropDown) Color.rgb(21, 17, 11) else textColor
        )
        textView.setBackgroundColor(if (isDropDown) Color.WHITE else Color.TRANSPARENT)
        // Without font padding, the text centres on its glyphs within the fixed row height.
        textView.setIncludeFontPadding(false)

        return textView
    }

    /**
     * Read once at construction, so texts follow the locale current at that moment.
     */
    private val items = context.resources.getStringArray(R.array.language_items)

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): Any = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val textView = obtainTextView(convertView, parent, isDropDown = false)
        textView.text = items[position]
        return textView
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val textView = obtainTextView(convertView, parent, isDropDown = true)
        textView.text = items[position]
        return textView
    }
}
