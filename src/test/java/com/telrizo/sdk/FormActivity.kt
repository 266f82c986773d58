package com.telrizo.sdk

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout

/** A screen built in code: a button, a checkbox and a text field with ids set in code. */
open class FormActivity : Activity() {
    lateinit var button: Button
    lateinit var checkBox: CheckBox
    lateinit var input: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        button = Button(this).apply { id = BUTTON_ID; text = "Send" }
        checkBox = CheckBox(this).apply { id = CHECKBOX_ID; text = "Subscribe" }
        input = EditText(this).apply { id = INPUT_ID; setText("secret 1234") }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(button)
            addView(checkBox)
            addView(input)
        })
    }

    companion object {
        const val BUTTON_ID = 0x1001
        const val CHECKBOX_ID = 0x1002
        const val INPUT_ID = 0x1003
    }
}
