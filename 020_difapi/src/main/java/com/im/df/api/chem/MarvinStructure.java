package com.im.df.api.chem;

import beldetia.struc.Molecule;

import java.util.Objects;

/**
 * A structure given as encoded molecule text (SMILES, molfile...).
 */
public class MarvinStructure implements Structure {

    private final String encodedMol;

    public MarvinStructure(String encodedMol) {
        this.encodedMol = encodedMol;
    }

    @Override
    public String getEncodedMol() {
        return encodedMol;
    }

    /**
     * The structure as a toolkit molecule, its text read as a molfile when it has more than one
     * line, else as SMILES.
     */
    public Molecule getNative() {
        return new Molecule(encodedMol, encodedMol.trim().indexOf('\n') >= 0 ? "mol" : "smiles");
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof MarvinStructure && Objects.equals(encodedMol, ((MarvinStructure) obj).encodedMol);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(encodedMol);
    }

    @Override
    public String toString() {
        return encodedMol;
    }
}
