/*
 * Stand-in for the Xposed framework's hook types (io.github.libxposed.api): only what
 * CatalogModule calls. A Hooker runs in place of the hooked method and reaches the original
 * call through its Chain.
 */
package io.github.libxposed.api;

public interface XposedInterface {
    interface Chain {
        /** Runs the original method with the call's receiver and arguments. */
        Object proceed() throws Throwable;

        Object getArg(int index);

        Object getThisObject();
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface HookBuilder {
        void intercept(Hooker hooker);
    }
}
