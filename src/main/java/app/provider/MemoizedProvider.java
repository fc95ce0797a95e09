/*
 * Caches the first result of a wrapped Provider: the first get runs it under this object's lock,
 * and later calls read the volatile value without locking. UNINITIALIZED marks the empty state,
 * and checkNotReentrant rejects a different result already stored by a recursive call.
 */
package app.provider;

import javax.inject.Provider;

public final class MemoizedProvider implements Provider {
    public static final Object UNINITIALIZED = new Object();

    public volatile Object value = UNINITIALIZED;
    public volatile Provider provider;

    public MemoizedProvider(Provider provider) {
        this.provider = provider;
    }

    @Override
    public Object get() {
        Object result = value;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                // Read again under the lock, because another thread may have stored the value
                // between the first check and acquiring the lock.
                result = value;
                if (result == UNINITIALIZED) {
                    result = provider.get();
                    value = checkNotReentrant(value, result);
                    // Once value is set, this branch never runs again, so the wrapped provider is
                    // dropped.
                    provider = null;
                }
            }
        }
        return result;
    }

    /**
     * Fails when a recursive call of the provider has already stored a different result.
     */
    public static Object checkNotReentrant(Object currentValue, Object newValue) {
        if (currentValue != UNINITIALIZED && currentValue != newValue) {
            throw new IllegalStateException(
                    "Scoped provider was invoked recursively returning "
                            + "different results: "
                            + currentValue
                            + " & "
                            + newValue
                            + ". This is likely "
                            + "due to a circular dependency.");
        }
        return newValue;
    }
}
