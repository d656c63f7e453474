package unnamed;

import java.lang.reflect.Constructor;

/**
 * Creates an instance of a class through its no-argument constructor, private ones included.
 */
public class InstanceAllocator {

    private static final InstanceAllocator INSTANCE = new InstanceAllocator();

    public static InstanceAllocator getInstance() {
        return INSTANCE;
    }

    public <T> T newInstance(Class<T> cls) throws Exception {
        Constructor<T> constructor = cls.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }
}
