/*
 * Wraps another ActivityLifecycleCallbacks and forwards each lifecycle event to it inside a try
 * block. Any Throwable the delegate throws goes to Logger4.logThrowable instead of reaching
 * whoever dispatched the event. Equality and hashing follow the delegate, so two wrappers around
 * one delegate count as the same entry in a list or set.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class SafeLifecycleCallbacks implements Application.ActivityLifecycleCallbacks
{
    /**
     * Must be non-null for equals and hashCode. In the forwarding methods, a null delegate throws
     * NullPointerException, which the catch then logs.
     */
    public Application.ActivityLifecycleCallbacks delegate;

    public SafeLifecycleCallbacks(Application.ActivityLifecycleCallbacks delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (!(obj instanceof SafeLifecycleCallbacks))
        {
            return false;
        }

        SafeLifecycleCallbacks eq = (SafeLifecycleCallbacks) obj;
        // Compares the wrapped delegates rather than the wrappers, matching hashCode below.
        return delegate.equals(eq.delegate);
    }

    @Override
    public int hashCode()
    {
        return delegate.hashCode();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
        // Catching Throwable swallows Errors as well as exceptions; the same pattern repeats in
        // every callback below.
        try
        {
            delegate.onActivityCreated(activity, savedInstanceState);
        } catch (Throwable e)
        {
            Logger4.logThrowable(e);
        }
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        try
        {
            delegate.onActivityStarted(activity);
        } catch (Throwable e)
        {
            Logger4.logThrowable(e);
        }
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        try
        {
            delegate.onActivityResumed(activity);
        } catch (Throwable e)
        {
            Logger4.logThrowable(e);
        }
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        try
        {
            delegate.onActivityPaused(activity);
        } catch (Throwable e)
        {
            Logger4.logThrowable(e);
        }
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        try
        {
            delegate.onActivityStopped(activity);
        } catch (Throwable e)
        {
            Logger4.logThrowable(e);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
        try
        {
            delegate.onActivitySaveInstanceState(activity, outState);
        } catch (Throwable e)
        {
            Logger4.logThrowable(e);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        try
        {
            delegate.onActivityDestroyed(activity);
        } catch (Throwable e)
        {
            Logger4.logThrowable(e);
        }
    }
}
