package com.telrizo.sdk

import android.app.Activity
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner

/** A screen built in code: a button with the app's own click listener, a text field, a spinner, and a panel holding a checkbox. */
open class FormActivity : Activity() {
    lateinit var root: LinearLayout
    lateinit var button: Button
    lateinit var checkBox: CheckBox
    lateinit var input: EditText
    lateinit var spinner: Spinner
    var appClicks = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        button = Button(this).apply { id = BUTTON_ID; text = "Send"; setOnClickListener { appClicks++ } }
        checkBox = CheckBox(this).apply { id = CHECKBOX_ID; text = "Subscribe" }
        input = EditText(this).apply { id = INPUT_ID; setText("secret 1234") }
        spinner = Spinner(this).apply { adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, listOf("Small", "Medium", "Large")) }
        val panel = LinearLayout(this).apply { id = PANEL_ID; addView(checkBox) }
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(button)
            addView(input)
            addView(spinner)
            addView(panel)
        }
        setContentView(root)
    }

    companion object {
        const val BUTTON_ID = 0x1001
        const val CHECKBOX_ID = 0x1002
        const val INPUT_ID = 0x1003
        const val PANEL_ID = 0x1004
    }
}

class UserProfileActivity : FormActivity()

class ExcludedActivity : FormActivity()
