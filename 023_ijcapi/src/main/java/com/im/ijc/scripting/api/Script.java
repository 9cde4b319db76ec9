/*
 * Checks Groovy source without running it. parse stops compilation after the conversion phase,
 * validate goes on through class generation, and both return absent on success or the compiler's
 * message on failure. Each check builds its own class loader and compilation unit, so calls share
 * no state.
 */
package com.im.ijc.scripting.api;

import com.google.common.base.Optional;

import groovy.lang.GroovyClassLoader;

import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.Phases;

/**
 * A Groovy script of the program (schema, data tree, button and hook scripts), checked without
 * running it.
 */
public final class Script {

    private final String content;
    private final String name;

    private Script(String content, String name) {
        this.content = content;
        this.name = name;
    }

    /**
     * @param content the source; null reads as an empty script
     * @param name the name shown in compiler messages
     */
    public static Script newInstance(String content, String name) {
        return new Script(content == null ? "" : content, name);
    }

    /** Compiles the script fully; the compiler's messages when it fails. */
    public Optional<String> validate() {
        return compile(Phases.CLASS_GENERATION);
    }

    /** Only parses the script; the parser's messages when its syntax is wrong. */
    public Optional<String> parse() {
        return compile(Phases.CONVERSION);
    }

    private Optional<String> compile(int phase) {
        // The loader is a child of this class's loader, so scripts can resolve the classes it
        // sees. The try-with-resources closes the loader after each check, and its close may throw
        // the IOException caught below.
        try (GroovyClassLoader loader = new GroovyClassLoader(Script.class.getClassLoader())) {
            CompilationUnit unit = new CompilationUnit(CompilerConfiguration.DEFAULT, null, loader);
            unit.addSource(scriptName(), content);
            unit.compile(phase);
            return Optional.absent();
        } catch (CompilationFailedException ex) {
            return Optional.of(ex.getMessage());
        } catch (java.io.IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** A file name the compiler accepts for the script class. */
    private String scriptName() {
        // Example: name "my-hook 2" becomes "Script_my_hook_2.groovy", and a null name gives
        // "Script_.groovy". The prefix keeps the class name from starting with a digit.
        String base = name == null ? "" : name.replaceAll("[^A-Za-z0-9_]", "_");
        return "Script_" + base + ".groovy";
    }
}
