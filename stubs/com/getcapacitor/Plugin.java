// Stand-in for Capacitor's Plugin (see README): the base class of a plugin that BridgeActivity creates.
package com.getcapacitor;

import android.content.Context;

public class Plugin {
    /**
     * Set by BridgeActivity here; Capacitor's getContext asks the bridge.
     */
    Context context;

    public Context getContext() {
        return context;
    }
}
