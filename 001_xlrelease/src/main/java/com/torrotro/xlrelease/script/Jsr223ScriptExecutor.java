/*
 * Runs the scripts held by a context through a JSR-223 ScriptEngine, choosing between a restricted
 * and an unrestricted engine and, when policy checks apply, wrapping each evaluation in an
 * AccessControlContext. evalScript drives the flow: it builds the access context once, selects the
 * engine and sets the static setSandboxed switch, then calls evaluate for each script in order.
 * evaluate temporarily strips the binding-wrapping attributes for unwrapped scripts and hands the
 * source to the subclass's evalScriptPrivileged, which can use doPrivileged to run the engine
 * under that context. The context has one protection domain whose permissions are a built-in
 * minimal set plus whatever the ScriptPermissionsProvider returns. The sandbox switch is reset to
 * false in a finally block after every run.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.script.jython.SandboxAwarePackageManager;
import com.torrotro.xlrelease.script.security.ScriptCodeSource;
import com.torrotro.xlrelease.script.security.ScriptPermissions;

import java.io.File;
import java.io.FilePermission;
import java.net.NetPermission;
import java.nio.file.Paths;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.security.SecurityPermission;
import java.security.UnresolvedPermission;
import java.util.Enumeration;
import java.util.PropertyPermission;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply only evalScriptPrivileged; engine choice, sandbox setup and permission
 * building all live here and are shared by every subclass.
 */
public abstract class Jsr223ScriptExecutor implements ScriptExecutor {

    /**
     * The logger is bound to this class rather than getClass(), so subclass messages appear under
     * this category too.
     */
    protected final Logger logger = LoggerFactory.getLogger(Jsr223ScriptExecutor.class);

    /**
     * Both engines are created once in the constructor and reused by every evalScript call;
     * isRestricted decides which one a run gets.
     */
    protected ScriptEngine unrestrictedEngine;
    protected ScriptEngine restrictedEngine;

    /**
     * Queried on each sandboxed getAccessControlContext call, so the extra permissions are not
     * cached between evaluations.
     */
    protected ScriptPermissionsProvider scriptPermissionsProvider;
    protected XlrConfig xlrConfig;

    /**
     * Asks the factory for two engines, passing false for the unrestricted one and true for the
     * restricted one.
     */
    public Jsr223ScriptExecutor(Jsr223EngineFactory engineFactory, ScriptPermissionsProvider scriptPermissionsProvider, XlrConfig xlrConfig) {
        unrestrictedEngine = engineFactory.getScriptEngine(false);
        restrictedEngine = engineFactory.getScriptEngine(true);

        this.scriptPermissionsProvider = scriptPermissionsProvider;
        this.xlrConfig = xlrConfig;
    }

    @Override
    public Object evalScript(XlrScriptContext xlrScriptContext) throws Exception {
        Object result = null;

        try {
            boolean checkPolicyPermissions = xlrScriptContext.shouldCheckPolicyPermissions();

            // The context is built once and shared by all scripts of this run; it is null either
            // when checks are off or when getAccessControlContext finds the sandbox disabled.
            AccessControlContext acc = checkPolicyPermissions ? getAccessControlContext() : null;

            // Selecting the engine also sets the sandbox switch, which is why the finally block
            // below must always run after this point.
            final ScriptEngine engine = configureSandboxAndGetEngine(checkPolicyPermissions);

            for (XlrScript script : xlrScriptContext.getScripts()) {
                try {
                    // A script that opts out of permission checks gets a null context, but it
                    // still runs on the engine chosen for the whole run.
                    result = evaluate(engine, xlrScriptContext, script, script.checkPermissions() ? acc : null);
                }
                catch (ScriptException ex) {
                    logger.warn("Exception while executing script {} '{}'", xlrScriptContext.getExecutionId(), script.name(), ex);
                    throw ex;
                }
                catch (Exception ex) { // catches also runtime exceptions
                    logger.warn("Failed script {} '{}'", xlrScriptContext.getExecutionId(), script.name(), ex);
                    // Wrapping gives callers a ScriptException for any failure raised inside the
                    // script loop, with the original cause kept.
                    throw new ScriptException(ex);
                }
            }
        }
        finally {
            // Writes false rather than a saved previous value, so every run leaves the switch off
            // whatever its state was on entry.
            SandboxAwarePackageManager.setSandboxed(false);
        }
        return result;
    }

    /**
     * Saves the two binding attributes before the script runs and writes them back in the finally
     * block, even when they were null and whether or not they were removed, so one unwrapped
     * script cannot change what the next script in the loop sees.
     */
    private Object evaluate(ScriptEngine engine, XlrScriptContext xlrScriptContext, XlrScript script, AccessControlContext acc) throws Exception {
        Object originalBindingsToWrap = xlrScriptContext.getAttribute(XlrScriptContext.CONTEXT_BINDINGS_TO_WRAP, ScriptContext.ENGINE_SCOPE);
        Object originalBindingsToUnWrap = xlrScriptContext.getAttribute(XlrScriptContext.CONTEXT_BINDINGS_TO_UNWRAP, ScriptContext.ENGINE_SCOPE);

        try {
            if (!script.wrap()) {
                // Unwrapped scripts run without the binding wrapping attributes; they are restored afterwards
                xlrScriptContext.removeAttribute(XlrScriptContext.CONTEXT_BINDINGS_TO_WRAP, ScriptContext.ENGINE_SCOPE);
                xlrScriptContext.removeAttribute(XlrScriptContext.CONTEXT_BINDINGS_TO_UNWRAP, ScriptContext.ENGINE_SCOPE);
            }
            logger.trace("Evaluating script {}: {}", xlrScriptContext.getExecutionId(), script.name());
            // The source is read per script, just before evaluation.
            String scriptContent = script.scriptSource().scriptContent();
            Object result = evalScriptPrivileged(engine, scriptContent, xlrScriptContext, acc);

            logger.trace("Evaluated script {}", xlrScriptContext.getExecutionId());
            return result;
        }
        finally {
            xlrScriptContext.setAttribute(XlrScriptContext.CONTEXT_BINDINGS_TO_WRAP, originalBindingsToWrap, ScriptContext.ENGINE_SCOPE);
            xlrScriptContext.setAttribute(XlrScriptContext.CONTEXT_BINDINGS_TO_UNWRAP, originalBindingsToUnWrap, ScriptContext.ENGINE_SCOPE);
        }
    }

    /**
     * Each subclass decides how to evaluate; doPrivileged below is the helper it can delegate to
     * when the context must be enforced.
     */
    protected abstract Object evalScriptPrivileged(ScriptEngine engine, String scriptContent, ScriptContext scriptContext, AccessControlContext acc)
            throws Exception;

    /**
     * Runs engine.eval inside AccessController.doPrivileged; with a non-null acc, permission
     * checks made by the script are limited to what acc's domain grants, and with null no extra
     * restriction is added beyond the caller's own domains.
     */
    protected Object doPrivileged(final ScriptEngine engine, final String script, final ScriptContext scriptContext, final AccessControlContext acc) throws Exception {
        try {
            // The line separator is logged first so the script body starts on its own line in the
            // trace output.
            logger.trace("Content of the script is: {}{}", System.getProperty("line.separator"), script);
            return AccessController.doPrivileged((PrivilegedExceptionAction<Object>) () -> {
                return engine.eval(Strings.defaultIfEmpty(script, "").intern(), scriptContext);
            }, acc);
        }
        catch (PrivilegedActionException exceptionWrapper) {
            // Rethrow the exception thrown by the script itself
            logger.debug("PrivilegedActionException: ", exceptionWrapper);
            // PrivilegedActionException only wraps checked exceptions, so this unwraps them;
            // runtime exceptions from the script pass through doPrivileged unchanged.
            throw exceptionWrapper.getException();
        }
    }

    /**
     * Returns null when the sandbox is disabled in config. It does not check for an installed
     * SecurityManager, so a context can be built while isRestricted still picks the unrestricted
     * engine.
     */
    protected AccessControlContext getAccessControlContext() {
        if (xlrConfig.isScriptSandboxEnabled()) {

            // A fresh domain is made on every call, combining the script code source with the
            // merged permission set.
            ProtectionDomain domain = new ProtectionDomain(new ScriptCodeSource(), extendsMinimalPermissionsWith(scriptPermissionsProvider.getScriptPermissions()));

            return new AccessControlContext(new ProtectionDomain[] { domain });
        }
        return null;
    }

    /**
     * Builds the built-in set first and appends the provider's permissions last. Permissions only
     * accumulate, so provider entries can add grants but never remove built-in ones; a null
     * collection leaves just the built-in set.
     */
    private Permissions extendsMinimalPermissionsWith(PermissionCollection permissions) {
        Permissions minimalPermissions = createMinimalPermissions();
        addSandboxPermissions(minimalPermissions);

        addInternalAccessPermissions(minimalPermissions);
        addJythonLibrariesReadPermissions(minimalPermissions);
        addGroovyLibrariesReadPermissions(minimalPermissions);
        addJsonModule(minimalPermissions);
        addJsonSmartLibraryPermissions(minimalPermissions);
        addOvertherePermissions(minimalPermissions);
        addWorkDirPermissions(minimalPermissions);
        addJavaHomeSecurityLibPermissions(minimalPermissions);
        addCiUtilsPermissions(minimalPermissions);

        if (permissions != null) {
            Enumeration<Permission> permissionEnumeration = permissions.elements();
            while (permissionEnumeration.hasMoreElements()) {
                // Each provider entry goes through resolvePermissionIfNecessary before it is
                // added, so unresolved entries of the script RuntimePermission type become real
                // instances.
                Permission permission = resolvePermissionIfNecessary(permissionEnumeration.nextElement());
                minimalPermissions.add(permission);
            }
        }

        return minimalPermissions;
    }

    /**
     * The base set: three system property reads plus class-loader, protection-domain and
     * provider-insertion rights, and access to one internal calendar package. Subclasses can
     * override it to change the starting set.
     */
    protected Permissions createMinimalPermissions() {
        Permissions minimalPermissions = new Permissions();

        minimalPermissions.add(new PropertyPermission("user.dir", "read"));
        minimalPermissions.add(new PropertyPermission("line.separator", "read"));
        minimalPermissions.add(new PropertyPermission("file.encoding", "read"));

        minimalPermissions.add(new RuntimePermission("createClassLoader"));
        minimalPermissions.add(new RuntimePermission("getProtectionDomain"));
        minimalPermissions.add(new RuntimePermission("getClassLoader"));
        minimalPermissions.add(new SecurityPermission("insertProvider.BC"));

        minimalPermissions.add(new RuntimePermission("accessClassInPackage.sun.util.calendar"));

        return minimalPermissions;
    }

    /**
     * Grants script access to application API, domain, DSL, risk and dashboard packages. Most
     * packages appear twice, once bare and once with '.*'; a new package added here should follow
     * the same pairing.
     */
    private void addAPIPermissions(Permissions minimalPermissions) {
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.xlrelease"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.xlrelease.api"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.xlrelease.api.*"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.deployit.security.Permissions"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.xlrelease.domain"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.xlrelease.domain.*"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.xlrelease.dsl"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.xlrelease.dsl.*"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.deployit.plugin.api"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.deployit.plugin.api.*"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.xlrelease.risk.api"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.xlrelease.risk.api.*"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.xlrelease.risk.domain"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.xlrelease.risk.domain.*"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.xlrelease.risk.configuration"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.xlrelease.risk.configuration.*"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.xlrelease.repository.PhaseVersion"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.xlrelease.views.ImportResult"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.xlrelease.plugins.dashboard.domain"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.xlrelease.plugins.dashboard.domain.*"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("javax.ws.*"));
    }

    /**
     * java.lang is granted class by class, so a java.lang type missing from this list needs its
     * own line, while java.text, java.time, java.net, java.math, java.util, java.sql,
     * java.lang.ref and java.io are opened with '.*' entries.
     */
    protected void addJavaPrimitivesPermissions(Permissions minimalPermissions) {
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.ArithmeticException"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.ArrayIndexOutOfBoundsException"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.Boolean"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.Byte"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.Character"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.CharSequence"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.Cloneable"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.Comparable"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.Double"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.Enum"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.Error"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.Exception"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.Float"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.FunctionalInterface"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.IllegalAccessException"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.IllegalArgumentException"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.IllegalStateException"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.IndexOutOfBoundsException"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.Integer"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.InterruptedException"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.Iterable"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.Long"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.Math"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.NullPointerException"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.Number"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.NumberFormatException"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.Object"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.Runnable"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.RuntimeException"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.Short"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.String"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.StringBuffer"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.StringBuilder"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.SecurityException"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.System"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.Throwable"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.Void"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.text"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.text.*"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.time"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.time.*"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.net"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.net.*"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.math"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.math.*"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.util"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.util.*"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.sql"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.sql.*"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.ref"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.lang.ref.*"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.io"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("java.io.*"));
    }

    /**
     * Groups the class-access grants for the API, the JDK types, the scripting language runtimes,
     * logging and a few third-party packages, then adds the defineClass runtime right.
     */
    private void addSandboxPermissions(Permissions minimalPermissions) {
        addAPIPermissions(minimalPermissions);
        addJavaPrimitivesPermissions(minimalPermissions);

        minimalPermissions.add(ScriptPermissions.grantedClassAccess("groovy.lang.*"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("org.codehaus.groovy.*"));

        minimalPermissions.add(ScriptPermissions.grantedClassAccess("scala.*"));

        minimalPermissions.add(ScriptPermissions.grantedClassAccess("org.slf4j.*"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("ch.qos.logback.*"));

        minimalPermissions.add(ScriptPermissions.grantedClassAccess("default.*"));

        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.xlrelease.plugin"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.xlrelease.plugin.webhook"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.xlrelease.plugin.webhook.*"));

        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.xhaus"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.xhaus.jyson"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.xhaus.jyson.*"));

        minimalPermissions.add(ScriptPermissions.grantedClassAccess("org.springframework.data"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("org.springframework.data.domain.Sort"));

        minimalPermissions.add(new RuntimePermission("defineClass"));
    }

    /**
     * Grants the auth permissions for modifying principals and public credentials, reading user
     * information, and access to three internal security and reflection packages.
     */
    protected void addInternalAccessPermissions(Permissions minimalPermissions) {
        minimalPermissions.add(new javax.security.auth.AuthPermission("modifyPrincipals"));
        minimalPermissions.add(new javax.security.auth.AuthPermission("modifyPublicCredentials"));
        minimalPermissions.add(new RuntimePermission("accessUserInformation"));

        minimalPermissions.add(new RuntimePermission("accessClassInPackage.sun.security.util"));
        minimalPermissions.add(new RuntimePermission("accessClassInPackage.sun.security.x509"));
        minimalPermissions.add(new RuntimePermission("accessClassInPackage.sun.reflect"));
    }

    /**
     * Allows code to specify a URL stream handler and to read the jcifs.properties system
     * property.
     */
    private void addOvertherePermissions(Permissions minimalPermissions) {
        minimalPermissions.add(new NetPermission("specifyStreamHandler"));
        minimalPermissions.add(new PropertyPermission("jcifs.properties", "read"));
    }

    /**
     * Grants read access to every classpath entry containing "jython-standalone", plus the OS name
     * and architecture properties and two Jython module classes.
     */
    protected void addJythonLibrariesReadPermissions(Permissions minimalPermissions) {
        addReadPermissionOnJar("jython-standalone", minimalPermissions);

        minimalPermissions.add(new PropertyPermission("os.name", "read"));
        minimalPermissions.add(new PropertyPermission("os.arch", "read"));

        minimalPermissions.add(ScriptPermissions.grantedClassAccess("org.python.modules._hashlib"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("org.python.modules.time.Time"));
    }

    protected void addGroovyLibrariesReadPermissions(Permissions minimalPermissions) {
        addReadPermissionOnJar("groovy", minimalPermissions);
    }

    /**
     * Opens the Python json and encodings modules and their Jython backing classes, plus two
     * system property reads.
     */
    protected void addJsonModule(Permissions minimalPermissions) {
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("json"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("json.scanner"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("_json.make_scanner"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("_json.make_encoder"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("_json.scanstring"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("_json.encode_basestring_ascii"));

        minimalPermissions.add(ScriptPermissions.grantedClassAccess("encodings"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("encodings.hex"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("encodings.hex_codec.*"));

        minimalPermissions.add(ScriptPermissions.grantedClassAccess("org.python.modules.binascii"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("org.python.modules._json._json"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("org.python.modules.struct"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("org.python.modules.struct.*"));
        minimalPermissions.add(new PropertyPermission("sun.arch.data.model", "read"));

        minimalPermissions.add(new PropertyPermission("guava.concurrent.generate_cancellation_cause", "read"));
    }

    /**
     * Opens the plugin reflection package and its Type class.
     */
    protected void addCiUtilsPermissions(Permissions minimalPermissions) {
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.deployit.plugin.api.reflect"));
        minimalPermissions.add(ScriptPermissions.grantedClassAccess("com.torrotro.deployit.plugin.api.reflect.Type"));
    }

    /**
     * Read access to json-smart classpath entries plus the JSON_SMART_SIMPLE property.
     */
    protected void addJsonSmartLibraryPermissions(Permissions minimalPermissions) {
        addReadPermissionOnJar("json-smart", minimalPermissions);
        minimalPermissions.add(new PropertyPermission("JSON_SMART_SIMPLE", "read"));
    }

    /**
     * With user.dir /opt/app and a workDir of "work", the grant is delete on /opt/app/work/-,
     * where the trailing "-" covers all files and directories below that path recursively. Only
     * delete is granted here.
     */
    private void addWorkDirPermissions(Permissions minimalPermissions) {
        String userDir = System.getProperty("user.dir");
        String workdirPath = Paths.get(userDir, xlrConfig.repository().workDir()).toString();
        minimalPermissions.add(new FilePermission(workdirPath + File.separator + "-", "delete"));
    }

    /**
     * With java.home /usr/lib/jvm/jre this yields read on /usr/lib/jvm/jre/lib/security/-, every
     * file under that directory.
     */
    protected void addJavaHomeSecurityLibPermissions(Permissions minimalPermissions) {
        String javaHome = System.getProperty("java.home");
        String javaHomePath = Paths.get(javaHome).toString();
        String libSecurityPath = Stream.of(javaHomePath, "lib", "security", "-").collect(Collectors.joining(File.separator));
        minimalPermissions.add(new FilePermission(libSecurityPath, "read"));
    }

    /**
     * Grants read on each classpath entry whose text contains jarName anywhere; zero matches add
     * nothing. With classpath "/a/x.jar:/lib/groovy-3.jar:/lib/groovy-json.jar" and ":" as
     * separator, jarName "groovy" matches the last two entries, each granted as a separate
     * FilePermission.
     */
    protected void addReadPermissionOnJar(String jarName, Permissions minimalPermissions) {

        String classPath = System.getProperty("java.class.path");
        String classPathSeparator = System.getProperty("path.separator");

        // The pattern is a run of non-separator characters, then jarName, then more non-separator
        // characters, so each match is bounded by separators and never spans two entries.
        Pattern pattern = Pattern.compile("([^" + classPathSeparator + "]*" + jarName + "[^" + classPathSeparator + "]*)");

        Matcher matcher = pattern.matcher(classPath);

        while (matcher.find()) {
            String group = matcher.group();
            minimalPermissions.add(new FilePermission(group, "read"));
            logger.debug("Minimal permission added on: {}", group);
        }
    }

    /**
     * Only an UnresolvedPermission whose type name is the script security RuntimePermission class
     * is rebuilt from its name and actions; every other permission, resolved or not, is returned
     * unchanged.
     */
    protected Permission resolvePermissionIfNecessary(Permission permission) {
        if (permission instanceof UnresolvedPermission) {
            UnresolvedPermission unresolvedPermission = (UnresolvedPermission) permission;

            if (com.torrotro.xlrelease.script.security.RuntimePermission.class.getName().equals(unresolvedPermission.getUnresolvedType())) {
                return new com.torrotro.xlrelease.script.security.RuntimePermission(unresolvedPermission.getUnresolvedName(), unresolvedPermission.getUnresolvedActions());
            }
        }
        return permission;
    }

    /**
     * Sets the sandbox switch before returning the engine; evalScript's finally block turns it off
     * again.
     */
    protected ScriptEngine configureSandboxAndGetEngine(boolean checkPolicyPermissions) {
        SandboxAwarePackageManager.setSandboxed(isRestricted(checkPolicyPermissions));

        if (isRestricted(checkPolicyPermissions)) {
            return restrictedEngine;
        }
        else {
            return unrestrictedEngine;
        }
    }

    /**
     * All three must hold: the caller asked for policy checks, the config enables the sandbox, and
     * a SecurityManager is installed; if any is false, the unrestricted engine is used and the
     * switch stays off.
     */
    protected boolean isRestricted(boolean checkPolicyPermissions) {
        return checkPolicyPermissions && xlrConfig.isScriptSandboxEnabled() && System.getSecurityManager() != null;
    }
}
