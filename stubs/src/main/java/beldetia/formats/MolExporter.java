package beldetia.formats;

import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the chemistry toolkit's molecule exporter: a molecule is written back only in the
 * format it holds; converting between formats is chemistry and fails with an IOException. The
 * options after a format's ':' are ignored; SMILES text is also valid CXSMILES and (CX)SMARTS of
 * the same structure, so a SMILES molecule is written as such unchanged.
 */
public final class MolExporter {

    private static final List<String> SMILES_FORMATS = Arrays.asList("smiles", "cxsmiles", "smarts", "cxsmarts");

    private MolExporter() {
    }

    public static String exportToFormat(Molecule mol, String format) throws IOException {
        String name = format.split(":", 2)[0].toLowerCase(Locale.US);
        String held = mol.getFormat() == null ? null : mol.getFormat().toLowerCase(Locale.US);
        if (name.equals(held) || ("smiles".equals(held) && SMILES_FORMATS.contains(name))) {
            return mol.getSource();
        }
        throw new IOException("Cannot export a " + mol.getFormat() + " molecule as " + format);
    }
}
