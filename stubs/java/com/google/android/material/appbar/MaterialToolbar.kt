// Stand-in for com.google.android.material (not served here): the platform Toolbar.
package com.google.android.material.appbar

import android.content.Context
import android.util.AttributeSet
import android.widget.Toolbar

class MaterialToolbar(context: Context, attrs: AttributeSet?) : Toolbar(context, attrs)
