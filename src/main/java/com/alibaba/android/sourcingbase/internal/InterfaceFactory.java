/*
 * Returns the implementation object for an interface class. A default from SourcingBase is
 * initialised and returned on every call without caching. Otherwise the class name comes from
 * ClassPathConfig, the class is loaded and built with its no-arg constructor, and doInit runs if
 * it is a BaseInterface. The object is then cached by interface name, so later calls return the
 * same object.
 */
package com.alibaba.android.sourcingbase.internal;

import android.app.Application;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.android.sourcingbase.interfaces.BaseInterface;

import java.util.HashMap;

public class InterfaceFactory {
	private final static InterfaceFactory INSTANCE = new InterfaceFactory();
	/**
	 * Keyed by the interface's binary name. It has its own lock because callers for different
	 * interfaces hold different Class locks.
	 */
	private final HashMap<String, Object> mInterfaceMap = new HashMap<String, Object>();
	/**
	 * constructors
	 */
	private InterfaceFactory() {}

	/**
	 * singleton object
	 * @return the shared factory
	 */
	public static InterfaceFactory getInstance() {
		return INSTANCE;
	}
	
	/**
	 * get implement object by specified interface
	 * 
	 * @param interfaceName interface class
	 * @return if not implemented, null returned
	 */
	@SuppressWarnings("unchecked")
	public <T> T getInterface(Class<T> interfaceName) {
	    if (interfaceName == null) {
	        return null;
	    }
	    SourcingBase sourcingBase = SourcingBase.getInstance();
		Application context = sourcingBase.getApplicationContext();
		
		String interfaceNameStr = interfaceName.getName();
		BaseInterface baseInterface = sourcingBase.getDefaultImpl(interfaceNameStr);
        if (baseInterface != null) {
            // doInit runs on the default object each time it is returned, not once.
            baseInterface.doInit(context, this);
            return (T) baseInterface;
        }
        
		// Locking on the Class object lets only one thread build an instance for a given
		// interface, while unrelated interfaces proceed in parallel.
		synchronized (interfaceName) {
	        Object interfaceObjCached = null;
	        try {
	            synchronized (mInterfaceMap) { interfaceObjCached = mInterfaceMap.get(interfaceNameStr); }
	        } catch (ArrayIndexOutOfBoundsException e) {
	            interfaceObjCached = null;
	        }
			if (interfaceObjCached == null) {
				String className = null;
				// step 1 : get className
				Class<?> cls = null;
				try {
					className = ClassPathConfig.getPath(context, interfaceName.getName());
					// An unmapped or empty name returns null and caches nothing, so the lookup is
					// repeated on the next call.
					if (className == null || className.length() == 0) {
						return null;
					}
					
					// step 2 : get class for name, falling back to the application's class loader
					try {
						cls = Class.forName(className);
					} catch (ClassNotFoundException e) {
						// The retry uses the loader of the Application subclass, which can see
						// classes that the loader of this class cannot.
						if (context != null) {
							cls = Class.forName(className, true, context.getClass().getClassLoader());
						} else {
							throw e;
						}
					} catch (NoClassDefFoundError e) {
						if (context != null) {
							cls = Class.forName(className, true, context.getClass().getClassLoader());
						} else {
							throw e;
						}
					}
                } catch (ClassNotFoundException e) {
                }

				// step 3 : new instance (a missing class fails here and yields null)
				Object obj = null;
				try {
					obj = cls.newInstance();
					if (obj instanceof BaseInterface) {
						((BaseInterface) obj).doInit(context, this);
					}
					// Cached only after doInit returns. If doInit throws, the new object is still
					// returned but not cached, so the next call builds another one.
					synchronized (mInterfaceMap) { mInterfaceMap.put(interfaceNameStr, obj); }
				} catch (Throwable e) {
				}
				return (T) obj;
			}
			return (T) interfaceObjCached;
		}
	}
}
