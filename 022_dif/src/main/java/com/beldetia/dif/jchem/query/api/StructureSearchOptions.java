/*
 * Adds two settings to the JChem search options: ordering hits by relevance (NONE unless set) and
 * the structure field searched.
 */
package com.beldetia.dif.jchem.query.api;

import beldetia.sss.search.JChemSearchOptions;

import com.im.df.api.ddl.DFField;

/**
 * Structure search options of a query on a structure field, with the order of the hits by
 * relevance.
 */
public class StructureSearchOptions extends JChemSearchOptions {

    /**
     * Whether and how hits are ordered by relevance.
     */
    public enum RelevanceOrder {
        NONE, ASC, DESC
    }

    /**
     * Both fields are volatile, so a value set on one thread is seen by another thread reading it.
     */
    private volatile RelevanceOrder relevance = RelevanceOrder.NONE;
    private volatile DFField structureField;

    public StructureSearchOptions(int searchType) {
        super(searchType);
    }

    public RelevanceOrder getRelevance() {
        return relevance;
    }

    public void setRelevance(RelevanceOrder relevance) {
        this.relevance = relevance;
    }

    public DFField getStructureField() {
        return structureField;
    }

    public void setStructureField(DFField structureField) {
        this.structureField = structureField;
    }
}
