/*
 * Groups the context, activity and helper objects used to build views for one page, and wires the
 * helpers together in the constructor. Every instance shares one static GlobalRegistry, which the
 * constructor passes to the installer, the component tree and the component registry; only a
 * non-sub context also gets a ViewCreator. Callers reach the helpers through getters and register
 * services by class. destroy only drops the context references, while release also tears down and
 * nulls the main helpers, after which createView, createViewBase and the attach methods throw
 * NullPointerException.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;

import com.tmall.wireless.vaf.virtualview.core.IContainer;
import com.tmall.wireless.vaf.virtualview.core.ViewBase;
import com.tmall.wireless.vaf.virtualview.imageloader.VvImageLoader;

public class PageContext {

  public static final String TAG = "PageContext_TMTEST";

  /**
   * Static, so each construction overwrites the value for all instances.
   */
  public static int touchSlop;
  /**
   * Shared by every instance, so view ids put or removed through one context are seen by all.
   */
  public static GlobalRegistry globalRegistry = new GlobalRegistry();
  public Context context;
  public Activity activity;
  public ViewCreator viewCreator;
  public ComponentRegistry componentRegistry = new ComponentRegistry();
  public ViewTree viewTree = new ViewTree();
  public ResourceCache resourceCache = new ResourceCache();
  public EventDispatcher eventDispatcher = new EventDispatcher();
  public ComponentTree componentTree = new ComponentTree();
  public ActionRouter actionRouter = new ActionRouter();
  public StateHolder stateHolder = new StateHolder();
  public ExtensionHolder extensionHolder = new ExtensionHolder();
  public ServiceLocator serviceLocator = new ServiceLocator();
  public ViewFactory viewFactory = new ViewFactory();

  public VvImageLoader imageLoader;

  /**
   * Keeps the application context in context and the activity separately; getContext then prefers
   * the activity.
   */
  public PageContext(Activity activity) {
    this(activity.getApplicationContext(), false);
    this.activity = activity;
  }

  public PageContext(Context context) {
    this(context, false);
  }

  public PageContext(Context context, boolean isSubContext) {
    this.context = context;
    RegistryInstaller.d(globalRegistry);
    viewTree.l(this);
    componentTree.k(globalRegistry);
    componentRegistry.e(componentTree);
    componentRegistry.f(globalRegistry);
    componentRegistry.d();
    // A sub-context gets no ViewCreator, so getViewCreator returns null and createView and
    // attachContainer throw NullPointerException.
    if (!isSubContext) {
      viewCreator = new ViewCreator();
      viewCreator.h(this);
    }
    imageLoader = VvImageLoader.a(context);
    try {
      touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    } catch (Exception e) {
      touchSlop = 8;
    }
  }

  public <S> void putService(@NonNull Class<S> clazz, @NonNull S service) {
    serviceLocator.b(clazz, service);
  }

  public void setActivity(Activity activity) {
    this.activity = activity;
  }

  public final void setImageLoaderAdapter(VvImageLoader.IImageLoaderAdapter adapter) {
    imageLoader.c(adapter);
  }

  /**
   * Clears the context references only; the helpers stay, unlike release.
   */
  public void destroy() {
    this.context = null;
    this.activity = null;
    ResourceReleaser.a();
  }

  public View createView(String type) {
    return this.viewCreator.c(type);
  }

  public ViewBase createViewBase(String type) {
    return this.viewTree.c(type);
  }

  public final Context getContext() {
    // Returns the activity when one is set, else the stored context, which the Activity
    // constructor sets to the application context.
    return activity != null ? activity : context;
  }

  public final Context getActivityContext() {
    return activity;
  }

  public final Context getApplicationContext() {
    // Uses context, so after destroy, release or setContext(null) this throws
    // NullPointerException.
    return context.getApplicationContext();
  }

  public final ResourceCache getResourceCache() {
    return resourceCache;
  }

  public ViewFactory getViewFactory() {
    return viewFactory;
  }

  public ExtensionHolder getExtensionHolder() {
    return extensionHolder;
  }

  public final EventDispatcher getEventDispatcher() {
    return eventDispatcher;
  }

  public final ViewCreator getViewCreator() {
    return viewCreator;
  }

  @Deprecated
  public final Context getBaseContext() {
    return context;
  }

  public final Activity getActivity() {
    return activity;
  }

  public final ActionRouter getActionRouter() {
    return actionRouter;
  }

  public final ComponentRegistry getComponentRegistry() {
    return componentRegistry;
  }

  public final VvImageLoader getImageLoader() {
    return imageLoader;
  }

  public final ComponentTree getComponentTree() {
    return componentTree;
  }

  public <S> S getService(@NonNull Class<S> clazz) {
    return serviceLocator.a(clazz);
  }

  public final GlobalRegistry getGlobalRegistry() {
    return globalRegistry;
  }

  public StateHolder getStateHolder() {
    return stateHolder;
  }

  public final ViewTree getViewTree() {
    return viewTree;
  }

  public void setContext(Context context) {
    this.context = context;
  }

  public void release() {
    this.context = null;
    this.activity = null;
    ResourceReleaser.a();
    // The null checks let release run twice; a second call clears the references again but skips
    // the helper teardown.
    if (componentRegistry != null) {
      componentRegistry.a();
      componentRegistry = null;
    }
    if (componentTree != null) {
      componentTree.b();
      componentTree = null;
    }
    if (viewTree != null) {
      viewTree.a();
      viewTree = null;
    }
    if (viewCreator != null) {
      viewCreator.a();
      viewCreator = null;
    }
  }

  public void putViewId(int viewId) {
    // Negative ids are ignored, so -1 never reaches the registry.
    if (viewId > -1) {
      globalRegistry.c(viewId);
    }
  }

  public void removeViewId(int viewId) {
    if (viewId > -1) {
      globalRegistry.e(viewId);
    }
  }

  public void attachContainer(IContainer container) {
    viewCreator.f(container, false);
  }

  public void attachView(ViewBase viewBase) {
    viewTree.k(viewBase);
  }
}
