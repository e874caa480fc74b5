// Stand-in for com.google.android.material (not served here): the platform Button.
package com.google.android.material.button

import android.content.Context
import android.util.AttributeSet
import android.widget.Button

class MaterialButton(context: Context, attrs: AttributeSet?) : Button(context, attrs)
