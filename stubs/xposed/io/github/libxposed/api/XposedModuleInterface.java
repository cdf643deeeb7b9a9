/*
 * Stand-in for the Xposed framework's module callbacks (io.github.libxposed.api): only what
 * CatalogModule calls.
 */
package io.github.libxposed.api;

import android.content.pm.ApplicationInfo;

public interface XposedModuleInterface {
    /** What the framework tells a module about a package that has just loaded. */
    interface PackageReadyParam {
        String getPackageName();

        ApplicationInfo getApplicationInfo();

        ClassLoader getClassLoader();
    }

    default void onPackageReady(PackageReadyParam param) {}
}
