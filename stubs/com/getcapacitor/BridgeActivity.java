// Stand-in for Capacitor's BridgeActivity (see README): creates the registered plugins and is the
// bridge's one entry for the web page's calls.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new HashMap<>();

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> c : pluginClasses) {
            try {
                Plugin plugin = c.getDeclaredConstructor().newInstance();
                plugin.context = this;
                plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void callPluginMethod(String pluginName, String methodName, JSObject options,
                                 PluginCall.Callback callback) {
        PluginCall call = new PluginCall(options, callback);
        Plugin plugin = plugins.get(pluginName);
        try {
            if (plugin == null) throw new NoSuchMethodException(pluginName);
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
            // Runs the plugin method on the calling thread, whereas Capacitor's bridge posts
            // plugin calls to its own background thread.
            method.invoke(plugin, call);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause()), null, e, null);
        } catch (ReflectiveOperationException e) {
            call.reject(pluginName + "." + methodName + " yok", "UNIMPLEMENTED", e, null);
        }
    }
}
