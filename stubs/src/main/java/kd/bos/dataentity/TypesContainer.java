// Stand-in for the host platform's type container: creates instances of classes by reflection.
package kd.bos.dataentity;

public class TypesContainer {

    public static <T> T createInstance(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + type.getName(), e);
        }
    }
}
