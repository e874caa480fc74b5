// Stand-in for androidx.appcompat (not served here): the platform Activity under AppCompat's name.
package androidx.appcompat.app

import android.app.Activity

open class AppCompatActivity : Activity()
