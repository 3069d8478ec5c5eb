// Host stand-in: creates the plug-in classes that metadata names.
package kd.bos.host;

public final class Plugins {
    private Plugins() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T create(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("plug-in " + className, e);
        }
    }
}
