// Stand-in for the ToolDroid dialog library class that MainActivity creates. Its real content is
// unknown; this one only accepts the activity and shows nothing.
package io.tooldroid.dialog;

import android.app.Activity;

public class ToolDroidDialog$101 {

    public ToolDroidDialog$101(Activity activity) {
    }
}
