package beldetia.formats;

import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * Stand-in for the chemistry toolkit's molecule exporter: a molecule is written back only in the
 * format it holds; converting between formats is chemistry and fails with an IOException.
 */
public final class MolExporter {

    private MolExporter() {
    }

    public static String exportToFormat(Molecule mol, String format) throws IOException {
        if (mol.getFormat() != null && mol.getFormat().equalsIgnoreCase(format)) {
            return mol.getSource();
        }
        throw new IOException("Cannot export a " + mol.getFormat() + " molecule as " + format);
    }
}
