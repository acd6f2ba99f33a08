// Stand-in of the platform's PluginProxy: the extensions registered for an extension point. They are
// listed in "kdextplugins.properties" files on the class path, one a line: point=class name[,class name];
// with none registered, calls run nothing.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.host.Host;
import kd.bos.host.Registry;

public class PluginProxy<T> {
    public static final String REGISTRY = "kdextplugins.properties";
    private final List<T> plugins = new ArrayList<>();

    public static <T> PluginProxy<T> create(Class<T> type, String point) {
        PluginProxy<T> proxy = new PluginProxy<>();
        for (String list : Registry.values(REGISTRY, point)) {
            for (String cls : list.split(",")) {
                if (!cls.trim().isEmpty()) {
                    proxy.plugins.add(type.cast(Host.newInstance(cls.trim())));
                }
            }
        }
        return proxy;
    }

    /** Calls each extension in turn; gives their results. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
