package com.torrotro.xlrelease.script.security;

import java.net.URL;
import java.security.CodeSigner;
import java.security.CodeSource;

/**
 * Where user scripts come from: no location and no signers, so a policy grants them nothing by their origin.
 */
public class ScriptCodeSource extends CodeSource {

    public ScriptCodeSource() {
        super((URL) null, (CodeSigner[]) null);
    }
}
