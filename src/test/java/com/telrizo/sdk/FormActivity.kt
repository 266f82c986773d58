/*
 * Builds a screen in code that tests open through Robolectric to check the SDK's view and screen
 * tracking. onCreate creates every view, gives most of them fixed ids from the companion object
 * and nests the checkbox one level deeper inside a panel. The app's own listeners record into
 * appClicks and appCalls, which lets a test see whether they still run after the SDK attaches its
 * own. UserProfileActivity and ExcludedActivity add nothing but a different class name.
 */
package com.telrizo.sdk

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner

/** A screen built in code: a button, a text field, a spinner and a slider with the app's own listeners, and a panel holding a checkbox. */
open class FormActivity : Activity() {
    /**
     * These lateinit views are assigned only in onCreate. Reading one before the activity is set
     * up throws UninitializedPropertyAccessException.
     */
    lateinit var root: LinearLayout
    lateinit var button: Button
    lateinit var checkBox: CheckBox
    lateinit var input: EditText
    lateinit var spinner: Spinner
    lateinit var seekBar: SeekBar
    /**
     * Counts clicks that reach the button's own listener.
     */
    var appClicks = 0
    /** What the app's own focus, selection and slider listeners saw. */
    val appCalls = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        button = Button(this).apply { id = BUTTON_ID; text = "Send"; setOnClickListener { appClicks++ } }
        checkBox = CheckBox(this).apply { id = CHECKBOX_ID; text = "Subscribe" }
        // The field starts with text already in it. Focus changes are logged as "focus:true" or
        // "focus:false".
        input = EditText(this).apply { id = INPUT_ID; setText("secret 1234"); setOnFocusChangeListener { _, hasFocus -> appCalls += "focus:$hasFocus" } }
        spinner = Spinner(this).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, listOf("Small", "Medium", "Large"))
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                // Logs the chosen position, for example "selected:2" for "Large".
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) { appCalls += "selected:$position" }
                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }
        seekBar = SeekBar(this).apply {
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // Logs every progress change, whether or not the user caused it.
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) { appCalls += "progress:$progress" }
                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
        }
        // The checkbox sits inside the panel, so it is two levels below root while the other views
        // are one level below.
        val panel = LinearLayout(this).apply { id = PANEL_ID; addView(checkBox) }
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(button)
            addView(input)
            addView(spinner)
            addView(seekBar)
            addView(panel)
        }
        setContentView(root)
    }

    companion object {
        /**
         * Fixed ids for the views built in onCreate. The spinner and the slider get none.
         */
        const val BUTTON_ID = 0x1001
        const val CHECKBOX_ID = 0x1002
        const val INPUT_ID = 0x1003
        const val PANEL_ID = 0x1004
    }
}

/**
 * The same screen under another class name, for tests where behaviour depends on the activity
 * class.
 */
class UserProfileActivity : FormActivity()

class ExcludedActivity : FormActivity()
