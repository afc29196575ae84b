/*
 * Assembles an XlrScriptContext for each kind of script run: script task, custom script task,
 * precondition, facet check, value provider and failure handler. The task kinds share taskContext,
 * which binds domain objects, logger, API and the three variable maps with passwords optionally
 * decrypted; plugin scripts get their configuration properties with passwords decrypted and are
 * read from the classpath. Every builder ends in withScript, which puts a generated bindings
 * script before the real one, so each context runs two scripts.
 */
package com.torrotro.xlrelease.script.builder;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.platform.script.jython.ThreadLocalWriterDecorator;
import com.torrotro.xlrelease.api.XLReleaseServiceHolder;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.PythonScript;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ResolvableScriptTask;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.facet.Facet;
import com.torrotro.xlrelease.domain.variables.ScriptValueProviderConfiguration;
import com.torrotro.xlrelease.script.ScriptVariables;
import com.torrotro.xlrelease.script.XlrScript;
import com.torrotro.xlrelease.script.XlrScriptContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static javax.script.ScriptContext.ENGINE_SCOPE;

/**
 * Builds what a script sees: release, phase, task, logger, the API services and the variable maps (the maps and
 * services bound under "_"-names, which a first script binds to their plain names: releaseVariables,
 * globalVariables, folderVariables, templateApi...), then the script itself.
 */
public class ScriptContextBuilder {

    private static final String ATTR_FACET = "facet";

    /**
     * The runtime class that Collections.unmodifiableMap returns, used by values to tell whether
     * the map it copies was read-only; the empty HashMap only serves to obtain that class.
     */
    private static final Class<?> READ_ONLY_MAP = Collections.unmodifiableMap(new HashMap<>()).getClass();

    public static XlrScriptContext scriptTaskContext(ThreadLocalWriterDecorator writer, ResolvableScriptTask task, ScriptVariables scriptVariables,
                                                     boolean decryptPasswords) {
        XlrScriptContext context = taskContext(writer, task, scriptVariables, decryptPasswords);
        return withScript(context, userScript("script", task, task.getScript()));
    }

    /**
     * The script is the next one the task scheduled, else its abort script while it is being aborted, else the
     * script of its type.
     */
    public static XlrScriptContext customScriptContext(ThreadLocalWriterDecorator writer, CustomScriptTask task) {
        XlrScriptContext context = new XlrScriptContext(task.getExecutionId());
        setWriter(context, writer);
        context.addDomainObjects(task);
        context.addScriptLogger();
        // The custom script gets the custom script API and no variable maps, so withScript binds
        // only the names it finds in this engine scope.
        context.addCustomScriptApi();

        PythonScript pythonScript = task.getPythonScript();
        // Output and transitional properties form one list: they are bound like the inputs, then
        // also registered with addPropertyBindings, which the inputs are not.
        List<PropertyDescriptor> results = new ArrayList<>(pythonScript.getOutputProperties());
        results.addAll(pythonScript.getTransitionalProperties());
        addProperties(context, pythonScript, pythonScript.getInputProperties());
        addProperties(context, pythonScript, results);
        context.addPropertyBindings(results);

        String location;
        if (task.hasNextScriptToExecute()) {
            location = task.getNextScriptPath();
        } else if (task.isAbortScriptInProgress()) {
            location = pythonScript.getAbortScriptLocation();
        } else {
            location = pythonScript.getScriptLocation();
        }
        // A null location, or one no resource matches, makes classpathScript throw
        // IllegalStateException, e.g. for an abort of a task type with no abort script location.
        return withScript(context, classpathScript(context, location));
    }

    public static XlrScriptContext preconditionScriptContext(ThreadLocalWriterDecorator writer, Task task, ScriptVariables scriptVariables, boolean decryptPasswords) {
        XlrScriptContext context = taskContext(writer, task, scriptVariables, decryptPasswords);
        return withScript(context, userScript("precondition", task, task.getPrecondition()));
    }

    public static XlrScriptContext facetCheckScriptContext(ThreadLocalWriterDecorator writer, Task task, Facet facet, ScriptVariables scriptVariables,
                                                           boolean decryptPasswords) {
        XlrScriptContext context = taskContext(writer, task, scriptVariables, decryptPasswords);
        // The facet object itself is bound under "facet", besides each of its properties under its
        // own name.
        context.setAttribute(ATTR_FACET, facet, ENGINE_SCOPE);
        addProperties(context, facet, facet.getType().getDescriptor().getPropertyDescriptors());
        return withScript(context, classpathScript(context, facet.getProperty("scriptLocation")));
    }

    /**
     * Runs on its own execution id; the caller sets the writer.
     */
    public static XlrScriptContext valueProviderScriptContext(Release release, ScriptValueProviderConfiguration valueProviderConfiguration,
                                                              ScriptVariables scriptVariables) {
        // Unlike the task contexts, this gets no domain objects and only the release variables,
        // which skip values and so reach the script as the provider returns them.
        XlrScriptContext context = new XlrScriptContext();
        context.setAttribute(XlrScriptContext.ATTR_VALUE_PROVIDER, valueProviderConfiguration, ENGINE_SCOPE);
        addProperties(context, valueProviderConfiguration, valueProviderConfiguration.getType().getDescriptor().getPropertyDescriptors());
        context.addScriptLogger();
        context.addApi();
        context.setAttribute(XlrScriptContext.ATTRIBUTE_RELEASE_VARIABLES, scriptVariables.releaseVariables(release), ENGINE_SCOPE);
        return withScript(context, classpathScript(context, valueProviderConfiguration.getScriptLocation()));
    }

    public static XlrScriptContext failureHandlerScriptContext(ThreadLocalWriterDecorator writer, Task task, ScriptVariables scriptVariables, boolean decryptPasswords) {
        XlrScriptContext context = taskContext(writer, task, scriptVariables, decryptPasswords);
        return withScript(context, userScript("failure handler", task, task.getFailureHandler()));
    }

    private static XlrScriptContext taskContext(ThreadLocalWriterDecorator writer, Task task, ScriptVariables scriptVariables, boolean decryptPasswords) {
        XlrScriptContext context = new XlrScriptContext(task.getExecutionId());
        setWriter(context, writer);
        context.addDomainObjects(task);
        context.addScriptLogger();
        context.addApi();

        Release release = task.getRelease();
        // Each map goes through values, so with decryptPasswords the script gets copies with
        // encrypted strings decrypted; otherwise it gets the maps the provider returned.
        context.setAttribute(XlrScriptContext.ATTRIBUTE_RELEASE_VARIABLES, values(scriptVariables.releaseVariables(release), decryptPasswords), ENGINE_SCOPE);
        context.setAttribute(XlrScriptContext.ATTRIBUTE_GLOBAL_VARIABLES, values(scriptVariables.globalVariables(), decryptPasswords), ENGINE_SCOPE);
        context.setAttribute(XlrScriptContext.ATTRIBUTE_FOLDER_VARIABLES, values(scriptVariables.folderVariables(release.findFolderId()), decryptPasswords),
                ENGINE_SCOPE);
        return context;
    }

    private static void setWriter(XlrScriptContext context, ThreadLocalWriterDecorator writer) {
        context.setWriter(writer);
        // Output and errors share the one writer, so both end up in the same stream.
        context.setErrorWriter(writer);
    }

    /**
     * Password values reach scripts encrypted, unless they may see them decrypted. A read-only map stays read-only.
     */
    private static Map<String, Object> values(Map<String, Object> values, boolean decryptPasswords) {
        if (!decryptPasswords) {
            return values;
        }
        PasswordEncrypter encrypter = PasswordEncrypter.getInstance();
        // A LinkedHashMap copy keeps the source's key order and leaves the encrypted values in the
        // source map as they were.
        Map<String, Object> decrypted = new LinkedHashMap<>(values);
        // Only String values that are encoded and decryptable are replaced; a number or a plain
        // string stays as it is.
        decrypted.replaceAll((key, value) -> value instanceof String && encrypter.isEncodedAndDecryptable((String) value) ? encrypter.decrypt((String) value) : value);
        // isInstance compares against the class Collections.unmodifiableMap returns, so a map made
        // that way is wrapped again after decryption.
        return READ_ONLY_MAP.isInstance(values) ? Collections.unmodifiableMap(decrypted) : decrypted;
    }

    /**
     * Password properties are stored encrypted; plugin scripts get them decrypted, as they use them to sign in
     * elsewhere.
     */
    private static void addProperties(XlrScriptContext context, ConfigurationItem ci, Collection<PropertyDescriptor> properties) {
        // context.addProperties binds each property under its name first; the loop then overwrites
        // only the String values of password properties with their decrypted form.
        context.addProperties(ci, properties);
        PasswordEncrypter encrypter = PasswordEncrypter.getInstance();
        properties.stream().filter(PropertyDescriptor::isPassword).forEach(property -> {
            Object value = context.getAttribute(property.getName(), ENGINE_SCOPE);
            if (value instanceof String) {
                context.setAttribute(property.getName(), encrypter.ensureDecrypted((String) value), ENGINE_SCOPE);
            }
        });
    }

    /**
     * Adds the script after one that binds the variable maps and API services of the context to their plain names.
     */
    private static XlrScriptContext withScript(XlrScriptContext context, XlrScript script) {
        // Each name starts with "_", which substring(1) drops: for a service whose serviceName is
        // templateApi, the bound name is "_templateApi" and the generated line is "templateApi =
        // _templateApi".
        List<String> bound = new ArrayList<>(List.of(XlrScriptContext.ATTRIBUTE_RELEASE_VARIABLES, XlrScriptContext.ATTRIBUTE_GLOBAL_VARIABLES,
                XlrScriptContext.ATTRIBUTE_FOLDER_VARIABLES));
        XLReleaseServiceHolder.getApiServices().forEach(apiService -> bound.add("_" + apiService.serviceName()));
        // Names absent from the engine scope get no line, so a value provider context, which binds
        // no global or folder maps, gets no assignments for them.
        String bindings = bound.stream()
                .filter(name -> context.getBindings(ENGINE_SCOPE).containsKey(name))
                .map(name -> name.substring(1) + " = " + name + "\n")
                .collect(Collectors.joining());
        // The bindings script runs unwrapped and without permission checks, as server code, and
        // being added first it runs before the real script.
        context.addScript(new XlrScript("bindings", new XlrScript.Source(bindings), false, false));
        context.addScript(script);
        return context;
    }

    private static XlrScript userScript(String kind, Task task, String script) {
        // User-entered scripts are wrapped and run with sandbox permissions; logs name them e.g.
        // "precondition of task <task id>".
        return new XlrScript(String.format("%s of task %s", kind, task.getId()), new XlrScript.Source(script), true, true);
    }

    private static XlrScript classpathScript(XlrScriptContext context, String location) {
        // A leading "/" is dropped because ClassLoader.getResource takes paths without one:
        // "/plugin/run.py" becomes "plugin/run.py".
        String path = location != null && location.startsWith("/") ? location.substring(1) : location;
        URL resource = path == null ? null : ScriptContextBuilder.class.getClassLoader().getResource(path);
        if (resource == null) {
            throw new IllegalStateException(String.format("Script '%s' was not found on the classpath: no plugin provides it", location));
        }
        try (InputStream content = resource.openStream()) {
            context.setScriptPathForLog(location);
            // Script files are decoded as UTF-8; plugin scripts are wrapped and permission-checked
            // just like user scripts.
            return new XlrScript(location, new XlrScript.Source(new String(content.readAllBytes(), StandardCharsets.UTF_8)), true, true);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to read script " + location, e);
        }
    }
}
