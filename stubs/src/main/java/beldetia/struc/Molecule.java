/*
 * Only stores the given text and format, and its getters return them unchanged.
 */
package beldetia.struc;

/**
 * Stand-in for the chemistry toolkit's molecule: holds a structure only as the text it was given,
 * in the format it was given (no chemistry).
 */
public class Molecule {

    private final String source;
    private final String format;

    public Molecule(String source, String format) {
        this.source = source;
        this.format = format;
    }

    public String getSource() {
        return source;
    }

    public String getFormat() {
        return format;
    }
}
