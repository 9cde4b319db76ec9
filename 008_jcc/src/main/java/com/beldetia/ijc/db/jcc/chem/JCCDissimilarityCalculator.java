/*
 * Scores structure dissimilarity by having the database compute similarity. The constructor
 * exports the query molecule to SMILES once and builds a SQL call to the search function named
 * after the entity's molecule type. calculateDissimilarity exports each target to SMILES, runs
 * that call with both strings bound, and returns one minus the similarity. A failure during
 * construction sets the broken flag, after which every score is 1, the largest dissimilarity.
 */
package com.beldetia.ijc.db.jcc.chem;

import beldetia.descriptors.MDGeneratorException;
import beldetia.formats.MolExporter;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;

import com.beldetia.ijc.db.jcc.dif.JCCEntity;
import com.im.df.api.chem.DissimilarityCalculator;
import com.im.df.api.ddl.DFEntity;

import java.io.IOException;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A dissimilarity calculator that sends the matching down to the
 * database.
 */
public class JCCDissimilarityCalculator implements DissimilarityCalculator {
    
    private static final Logger LOG = Logger.getLogger(JCCDissimilarityCalculator.class.getName());

    private static final String QUERY_FORMAT = "smiles";

    /**
     * Set by the constructor when the query cannot be exported or the molecule type is missing; it
     * makes every later score 1 without touching the database.
     */
    private boolean broken = false;
    
    private String sqlTemplate;
    private String querySmiles;
    private JdbcTemplate jdbcTemplate;
    
    /**
     * Leaves every field unset, so such an instance is only fit for calling create.
     */
    public JCCDissimilarityCalculator() {
        // empty
    }
    
    /**
     * Main constructor
     * 
     * @param targetEntity  the target entity
     * @param query         the query molecule
     */
    public JCCDissimilarityCalculator(JCCEntity targetEntity, Molecule query) {
        
        String querySmiles;
        try {
            querySmiles = MolExporter.exportToFormat(query, QUERY_FORMAT);
        } catch (IOException ex) {
            LOG.log(Level.INFO, "Could not convert query molecule to string", ex);
            broken = true;
            return;
        }
        
        String moleculeType = targetEntity.getMoleculeType();
        // A null or blank type would give a malformed function name, so the calculator is marked
        // broken instead; getMoleculeType can return null when the entity's MOLECULE_TYPE
        // attribute has a null value.
        if (moleculeType == null || moleculeType.isBlank()) {
            LOG.log(Level.INFO, "Molecule type is null/empty for JCC entity ''{0}''", targetEntity.getName());
            broken = true;
            return;
        }

        // query and target structures are passed as bind parameters
        sqlTemplate = "SELECT CHORAL_OWNER." + moleculeType.toLowerCase(Locale.US) + "_search(?, ?, 'SIMILARITY') FROM DUAL";
        // For a molecule type "Sample", the template reads SELECT CHORAL_OWNER.sample_search(?, ?,
        // 'SIMILARITY') FROM DUAL.
        this.querySmiles = querySmiles;
        
        jdbcTemplate = targetEntity.getSchemaImpl().getDatabasePlatform().getJdbcTemplate();
    }

    @Override
    public DissimilarityCalculator create(DFEntity targetEntity, Molecule query, JChemSearchOptions options, Standardizer standardizer) {
        // Returns null for any entity that is not a JCCEntity; options and standardizer are
        // ignored.
        if (!(targetEntity instanceof JCCEntity)) {
            return null;
        }
        return new JCCDissimilarityCalculator((JCCEntity)targetEntity, query);
    }

    @Override
    public float calculateDissimilarity(Molecule target) throws MDGeneratorException {
        
        if (broken) {
            return 1f;
        }
        
        String targetSmiles;
        try {
            targetSmiles = MolExporter.exportToFormat(target, QUERY_FORMAT);
        } catch (IOException ex) {
            return 1f;
        }
        
        try {
            Float similarity = jdbcTemplate.queryForObject(sqlTemplate, Float.class, querySmiles, targetSmiles);
            // A similarity of 0.8 gives 0.2; a null result counts as no similarity and gives 1.
            return similarity == null ? 1f : 1f - similarity;
        } catch (DataAccessException e) {
            return 1f;
        }
    }

}
