package android.nirvana.core.bus.route.annotation;

/**
 * Works out a route parameter from the page itself.
 */
public interface ParamConverter<S, T> {

    T convert(S source);
}
