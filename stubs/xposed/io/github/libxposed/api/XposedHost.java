/*
 * Stand-in for the Xposed framework's host side, which no registry serves. It loads the modules
 * that META-INF/xposed/java_init.list names, tells them of a package that loads, and runs a call
 * of a hooked method through the module's interceptor, whose chain invokes the original by
 * reflection.
 */
package io.github.libxposed.api;

import android.content.pm.ApplicationInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class XposedHost {
    final Map<Method, XposedInterface.Hooker> hooks = new HashMap<>();
    private final List<XposedModule> modules = new ArrayList<>();

    /** Creates every module class that java_init.list on the class path names, one a line. */
    public XposedHost() throws IOException, ReflectiveOperationException {
        ClassLoader loader = XposedHost.class.getClassLoader();
        try (var list = loader.getResourceAsStream("META-INF/xposed/java_init.list")) {
            if (list == null) throw new IOException("No META-INF/xposed/java_init.list");
            var reader = new BufferedReader(new InputStreamReader(list, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.isBlank()) continue;
                var module = (XposedModule) Class.forName(line.trim(), true, loader)
                        .getDeclaredConstructor().newInstance();
                module.host = this;
                modules.add(module);
            }
        }
    }

    public void packageReady(String packageName, ApplicationInfo info, ClassLoader loader) {
        var param = new XposedModuleInterface.PackageReadyParam() {
            public String getPackageName() {
                return packageName;
            }

            public ApplicationInfo getApplicationInfo() {
                return info;
            }

            public ClassLoader getClassLoader() {
                return loader;
            }
        };
        for (var module : modules) module.onPackageReady(param);
    }

    /** Calls method on self as the hooked app would, through its interceptor when it has one. */
    public Object call(Method method, Object self, Object... args) throws Throwable {
        XposedInterface.Chain chain = new XposedInterface.Chain() {
            public Object proceed() throws Throwable {
                try {
                    method.setAccessible(true);
                    return method.invoke(self, args);
                } catch (InvocationTargetException failure) {
                    throw failure.getCause();
                }
            }

            public Object getArg(int index) {
                return args[index];
            }

            public Object getThisObject() {
                return self;
            }
        };
        var hooker = hooks.get(method);
        return hooker == null ? chain.proceed() : hooker.intercept(chain);
    }
}
