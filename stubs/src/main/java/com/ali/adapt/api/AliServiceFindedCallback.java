package com.ali.adapt.api;

/**
 * Stand-in for the adapter layer's asynchronous service-lookup callback type: the app only passes
 * one on to AliServiceFinder and calls nothing on it.
 */
public interface AliServiceFindedCallback<T> {
}
