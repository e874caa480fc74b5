// Stand-in for androidx.appcompat (not served here): the platform AlertDialog.Builder under AppCompat's name.
package androidx.appcompat.app

import android.content.Context

class AlertDialog {
    class Builder(context: Context) : android.app.AlertDialog.Builder(context)
}
