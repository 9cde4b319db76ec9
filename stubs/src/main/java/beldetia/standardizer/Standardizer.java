/*
 * Stand-in for the chemistry toolkit's standardizer (not available here). A molecule of the
 * stand-in toolkit is only its text, so standardizing leaves it as it is; a missing molecule is
 * refused as the callers expect.
 */
package beldetia.standardizer;

import beldetia.struc.Molecule;

public class Standardizer {

    public void standardize(Molecule molecule) {
        if (molecule == null) {
            throw new IllegalArgumentException("No molecule to standardize");
        }
    }
}
