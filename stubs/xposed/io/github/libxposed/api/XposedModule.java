/*
 * Stand-in for the Xposed framework's module base class (io.github.libxposed.api), which no
 * registry serves: only what CatalogModule calls. The framework creates the module with its
 * no-argument constructor, calls onPackageReady for each package that loads, and hook(method)
 * registers an interceptor that XposedHost runs in place of the method.
 */
package io.github.libxposed.api;

import java.lang.reflect.Method;

public abstract class XposedModule implements XposedModuleInterface {
    /** The framework that loaded this module; set by XposedHost. */
    XposedHost host;

    public XposedInterface.HookBuilder hook(Method method) {
        return hooker -> host.hooks.put(method, hooker);
    }
}
