/*
 * Stand-in for the chemistry toolkit's descriptor generator exception (not available here): only
 * what the callers use.
 */
package beldetia.descriptors;

public class MDGeneratorException extends Exception {

    public MDGeneratorException(String message) {
        super(message);
    }
}
