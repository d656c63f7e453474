package unnamed;

import android.alibaba.support.retry.IRetryValidator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The validator for each kind of retry data, found by the data's class.
 */
public class RetryValidatorRegistry {
    private static final RetryValidatorRegistry INSTANCE = new RetryValidatorRegistry();

    private final Map<Class<?>, IRetryValidator<?>> validators = new ConcurrentHashMap<>();

    public static RetryValidatorRegistry getInstance() {
        return INSTANCE;
    }

    public <T> void register(Class<T> dataClass, IRetryValidator<T> validator) {
        validators.put(dataClass, validator);
    }

    /** The validator registered for the data's class, or null (also for null data). */
    public IRetryValidator getValidator(Object data) {
        return data == null ? null : validators.get(data.getClass());
    }
}
