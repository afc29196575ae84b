package com.torrotro.xlrelease.script.jython;

import com.torrotro.xlrelease.script.security.ScriptPermissions;

import java.security.AccessControlException;
import java.security.AccessController;

import org.python.core.PyObject;
import org.python.core.PySystemState;
import org.python.core.packagecache.SysPackageManager;

/**
 * Jython's package manager with a flag per thread: while a sandboxed script runs on the thread, the Java packages and
 * classes that its permissions do not grant (ScriptPermissions.grantedClassAccess) stay out of its imports. The
 * permissions themselves are enforced by the security manager; this only keeps what a script may not use out of
 * its sight.
 */
public class SandboxAwarePackageManager extends SysPackageManager {

    private static final ThreadLocal<Boolean> sandboxed = ThreadLocal.withInitial(() -> false);

    private SandboxAwarePackageManager() {
        // Classes are found through the class loader, without a package cache, as Jython does by default when it
        // runs from its standalone jar.
        super(null, PySystemState.registry);
    }

    public static void setSandboxed(boolean sandboxedScript) {
        if (sandboxedScript) {
            sandboxed.set(true);
        } else {
            sandboxed.remove();
        }
    }

    /**
     * Must run before the first interpreter is made: Java packages that scripts import keep the manager they were
     * found by.
     */
    public static synchronized void install() {
        PySystemState.initialize();
        if (!(PySystemState.packageManager instanceof SandboxAwarePackageManager)) {
            PySystemState.packageManager = new SandboxAwarePackageManager();
        }
    }

    @Override
    public Class findClass(String pkg, String name, String reason) {
        return isVisible(qualifiedName(pkg, name)) ? super.findClass(pkg, name, reason) : null;
    }

    @Override
    public boolean packageExists(String pkg, String name) {
        return isVisible(qualifiedName(pkg, name)) && super.packageExists(pkg, name);
    }

    @Override
    public PyObject lookupName(String name) {
        return isVisible(name) ? super.lookupName(name) : null;
    }

    private static String qualifiedName(String pkg, String name) {
        return pkg == null || pkg.isEmpty() ? name : pkg + "." + name;
    }

    private static boolean isVisible(String name) {
        if (!sandboxed.get()) {
            return true;
        }
        try {
            AccessController.checkPermission(ScriptPermissions.grantedClassAccess(name));
            return true;
        } catch (AccessControlException e) {
            return false;
        }
    }
}
