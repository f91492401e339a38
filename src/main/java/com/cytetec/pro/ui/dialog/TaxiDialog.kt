/*
 * Gives subclasses helpers over one inflated layout. onCreateView inflates it into root, then
 * onViewCreated calls setup, where a subclass fills in the title, message, input, buttons and
 * rows. Each helper also makes its view visible, so any part a dialog never touches keeps the
 * visibility the layout gives it.
 */
package com.cytetec.pro.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialogFragment
import com.cytetec.pro.R

/**
 * Base of the taxi screen's dialogs, on the shared layout dialog_taxi. The listeners live only in
 * fields, so a dialog the system recreates has lost them and closes at once.
 */
abstract class TaxiDialog : AppCompatDialogFragment() {
    /**
     * Set in onCreateView; every helper below reads it, so they work only from setup onward.
     */
    protected lateinit var root: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        root = inflater.inflate(R.layout.dialog_taxi, container, false)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setup()
    }

    protected abstract fun setup()

    /**
     * Looked up again on every access rather than cached.
     */
    protected val rows: LinearLayout get() = root.findViewById(R.id.ll_rows)
    protected val input: EditText get() = root.findViewById(R.id.et_input)

    protected fun title(text: String) {
        root.findViewById<TextView>(R.id.tv_title).text = text
    }

    protected fun message(text: String) {
        root.findViewById<TextView>(R.id.tv_message).apply {
            this.text = text
            visibility = View.VISIBLE
        }
    }

    /**
     * By default the field keeps its current inputType. The selection puts the cursor after the
     * prefilled text, for example at 5 for "hello".
     */
    protected fun input(text: String, hint: String, inputType: Int = input.inputType): EditText = input.apply {
        setText(text)
        setSelection(text.length)
        this.hint = hint
        this.inputType = inputType
        visibility = View.VISIBLE
    }

    protected fun button(id: Int, text: String, action: () -> Unit) {
        root.findViewById<Button>(id).apply {
            this.text = text
            visibility = View.VISIBLE
            setOnClickListener { action() }
        }
    }

    /**
     * A tappable text row; with a non-null checked value it is a check box that toggles.
     */
    protected fun addRow(text: String, checked: Boolean? = null, onClick: (View) -> Unit = {}): TextView {
        // CheckBox is a TextView subclass, so both branches return a TextView; callers that pass
        // checked cast the result back to CheckBox.
        val row = if (checked == null) TextView(requireContext()) else CheckBox(requireContext()).apply { isChecked = checked }
        val pad = resources.getDimensionPixelSize(R.dimen.space_medium_s)
        // The horizontal padding is half the vertical, for example 8 on the sides for 16 above and
        // below.
        row.setPadding(pad / 2, pad, pad / 2, pad)
        row.text = text
        row.setOnClickListener(onClick)
        rows.addView(row)
        return row
    }
}
