// Stand-in for the host platform's extension points: extensions registered under a key replace the default
// implementation.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

public class PluginProxy<T> {
    private static final Map<String, List<Object>> EXTENSIONS = new ConcurrentHashMap<>();

    private final T defaultImpl;
    private final List<T> extensions = new ArrayList<>();

    private PluginProxy(T defaultImpl, List<T> extensions) {
        this.defaultImpl = defaultImpl;
        this.extensions.addAll(extensions);
    }

    /** Adds an extension under the key (a host method for tests and runs). */
    public static void register(String extKey, Object impl) {
        EXTENSIONS.computeIfAbsent(extKey, k -> new ArrayList<>()).add(impl);
    }

    /** Forgets every registered extension. */
    public static void clear() {
        EXTENSIONS.clear();
    }

    /** The extensions of the key of the type (those the filter keeps, if given), with the default. */
    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String extKey, Predicate<T> filter) {
        List<T> found = new ArrayList<>();
        for (Object impl : EXTENSIONS.getOrDefault(extKey, new ArrayList<>())) {
            if (type.isInstance(impl) && (filter == null || filter.test(type.cast(impl)))) {
                found.add(type.cast(impl));
            }
        }
        return new PluginProxy<>(defaultImpl, found);
    }

    /** The function's results on each extension, or on the default when there is none. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T impl : extensions.isEmpty() ? Collections.singletonList(defaultImpl) : extensions) {
            results.add(call.apply(impl));
        }
        return results;
    }

    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        return callReplace(call);
    }
}
