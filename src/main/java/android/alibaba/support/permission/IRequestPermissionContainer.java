package android.alibaba.support.permission;

import android.alibaba.support.base.listener.OnPermissionResultListener;
import android.view.Window;

/**
 * A screen that asks for runtime permissions for its content, showing why while it asks.
 * Each check returns true when everything asked for is already granted.
 */
public interface IRequestPermissionContainer {

    boolean checkPermission(OnPermissionResultListener listener, String... permissions);

    boolean checkPermission(OnPermissionResultListener listener, boolean isShowRationaleDialog, String... permissions);

    boolean checkLocationPermission(OnPermissionResultListener listener);

    boolean checkLocationPermission(Window window, OnPermissionResultListener listener);

    boolean checkPermissionForWindow(Window window, OnPermissionResultListener listener, String... permissions);

    boolean checkPermissionForWindow(Window window, OnPermissionResultListener listener, boolean isShowRationaleDialog, String... permissions);

    boolean checkPermissionForWindow(Window window, OnPermissionResultListener listener, boolean isShowRationaleDialog, boolean isReadMorePhoto, String... permissions);
}
