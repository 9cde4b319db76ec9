/*
 * Contract with two steps. A provider instance acts as a factory whose create binds the target
 * entity, query molecule, search options and standardizer. The calculator it returns then scores
 * each target molecule against that bound query.
 */
package com.im.df.api.chem;

import beldetia.descriptors.MDGeneratorException;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;

import com.im.df.api.ddl.DFEntity;

/**
 * Dissimilarity of molecules to a query, as a structure entity's database computes it. Providers
 * are found through Lookup; {@link #create} gives null for entities a provider doesn't serve.
 */
public interface DissimilarityCalculator {

    DissimilarityCalculator create(DFEntity targetEntity, Molecule query, JChemSearchOptions options, Standardizer standardizer);

    /**
     * 0 for the most similar, 1 for the most dissimilar.
     */
    float calculateDissimilarity(Molecule target) throws MDGeneratorException;
}
