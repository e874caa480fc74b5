// Stand-in for com.google.android.material (not served here): the platform Switch.
package com.google.android.material.materialswitch

import android.content.Context
import android.util.AttributeSet
import android.widget.Switch

class MaterialSwitch(context: Context, attrs: AttributeSet?) : Switch(context, attrs)
