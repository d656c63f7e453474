package com.ali.adapt.api;

/**
 * Stand-in for the adapter layer's service finder: looks up the implementation registered for a
 * service interface, at once or through a callback (unnamed.ServiceLocator forwards to it).
 */
public interface AliServiceFinder {

    <T> T findServiceImpl(Class<T> key);

    <T> void findServiceImpl(Class<T> key, AliServiceFindedCallback<T> callback);
}
