package com.torrotro.xlrelease.script.jython;

import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.script.Jsr223EngineFactory;
import com.torrotro.xlrelease.script.Jsr223ScriptExecutor;
import com.torrotro.xlrelease.script.ScriptPermissionsProvider;

import java.security.AccessControlContext;
import java.util.List;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.python.antlr.ast.Expr;
import org.python.antlr.ast.Module;
import org.python.antlr.base.stmt;
import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.ParserFacade;
import org.python.core.PyException;
import org.springframework.stereotype.Component;

@Component
public class JythonScriptExecutor extends Jsr223ScriptExecutor {

    public JythonScriptExecutor(Jsr223EngineFactory engineFactory, ScriptPermissionsProvider scriptPermissionsProvider, XlrConfig xlrConfig) {
        super(engineFactory, scriptPermissionsProvider, xlrConfig);
    }

    @Override
    protected Object evalScriptPrivileged(ScriptEngine engine, String scriptContent, ScriptContext scriptContext, AccessControlContext acc) throws Exception {
        try {
            // Jython's engine returns a value only for a script that is a single expression, so a last expression
            // statement is evaluated apart; its line breaks are kept so that errors name its line.
            int lastExpressionStart = lastExpressionStart(scriptContent);
            if (lastExpressionStart > 0) {
                String statements = scriptContent.substring(0, lastExpressionStart);
                doPrivileged(engine, statements, scriptContext, acc);
                return doPrivileged(engine, statements.replaceAll("[^\n]", "") + scriptContent.substring(lastExpressionStart), scriptContext, acc);
            }
            return doPrivileged(engine, scriptContent, scriptContext, acc);
        } catch (ScriptException e) {
            // A Java exception that the script raises itself (e.g. RestartPhasesException) comes without the cause
            // Jython gives the ones thrown by Java code; it is linked the same way, so callers find it as root cause.
            if (e.getCause() instanceof PyException && e.getCause().getCause() == null) {
                Object raised = ((PyException) e.getCause()).value.__tojava__(Throwable.class);
                if (raised instanceof Throwable) {
                    e.getCause().initCause((Throwable) raised);
                }
            }
            throw e;
        }
    }

    private static int lastExpressionStart(String scriptContent) {
        try {
            List<stmt> statements = ((Module) ParserFacade.parse(scriptContent, CompileMode.exec, "<script>", new CompilerFlags())).getInternalBody();
            stmt last = statements.isEmpty() ? null : statements.get(statements.size() - 1);
            return last instanceof Expr ? last.getCharStartIndex() : 0;
        } catch (PyException e) {
            // The engine reports the syntax error itself
            return 0;
        }
    }
}
