// Stand-in for Capacitor's PluginCall (see README): one call from the web page, its options, and its
// answer, which goes to the caller's Callback.
package com.getcapacitor;

public class PluginCall {

    /**
     * Exists only in this stub; Capacitor's PluginCall answers through the bridge's
     * MessageHandler.
     */
    public interface Callback {
        void done(boolean resolved, JSObject data, String message, String code);
    }

    private final JSObject options;
    private final Callback callback;
    private boolean keepAlive;
    private boolean settled;

    PluginCall(JSObject options, Callback callback) {
        this.options = options;
        this.callback = callback;
    }

    public String getString(String name, String defaultValue) {
        Object value = options.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = options.opt(name);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    /** A call kept alive may answer more than once; any other answers once. */
    public void setKeepAlive(Boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        answer(true, data, null, null);
    }

    public void reject(String message) {
        reject(message, null, null, null);
    }

    public void reject(String message, String code, Exception exception, JSObject data) {
        answer(false, data, message, code);
    }

    private void answer(boolean resolved, JSObject data, String message, String code) {
        if (settled && !keepAlive) return;
        settled = true;
        callback.done(resolved, data, message, code);
    }
}
