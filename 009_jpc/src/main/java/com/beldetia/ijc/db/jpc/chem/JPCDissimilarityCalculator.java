/*
 * Scores how unlike a fixed query molecule each target molecule is by having the database evaluate
 * a similarity expression. The constructor exports the query to cxsmiles, reads the entity's
 * molecule type and bakes both into an SQL template with one remaining %s slot;
 * calculateDissimilarity standardizes a target, exports it, fills that slot, runs the query and
 * inverts the result. A failure during construction sets the broken flag, and from then on every
 * call returns 1, the most dissimilar value. The no-argument instance acts as a factory: create
 * builds configured instances for JPC entities.
 */
package com.beldetia.ijc.db.jpc.chem;

import beldetia.descriptors.MDGeneratorException;
import beldetia.formats.MolExporter;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;

import com.beldetia.ijc.db.jpc.dif.JPCEntity;
import com.im.commons.progress.DFStatusDisplayer;
import com.im.df.api.chem.DissimilarityCalculator;
import com.im.df.api.ddl.DFEntity;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Minimal-effort JPC-enabled dissimilarity calculator.
 */
public class JPCDissimilarityCalculator implements DissimilarityCalculator {

    private static final Logger LOG = Logger.getLogger(JPCDissimilarityCalculator.class.getName());
    private static final String QUERY_FORMAT = "cxsmiles";
    /**
     * Set once by the constructor when the query or molecule type cannot be prepared; once true,
     * the template and JDBC fields stay unset and calculateDissimilarity short-circuits.
     */
    private boolean broken = false;
    private Standardizer standardizer;
    private String sqlTemplate;
    private JdbcTemplate jdbcTemplate;

    public JPCDissimilarityCalculator() {
    }

    public JPCDissimilarityCalculator(
            JPCEntity targetEntity,
            Molecule query,
            Standardizer szr
    ) {
        String querySmiles;
        try {
            // The same format is used for targets, so both sides of the SQL expression are
            // cxsmiles text.
            querySmiles = MolExporter.exportToFormat(query, QUERY_FORMAT);
        } catch (IOException ex) {
            LOG.log(Level.INFO, "Could not convert query molecule to string", ex);
            broken = true;
            return;
        }

        // Without a molecule type the cast in the SQL cannot be written, so construction stops
        // here and marks the instance broken.
        String moleculeType = targetEntity.getMoleculeType();
        if (moleculeType == null) {
            LOG.log(Level.INFO, "Molecule type is null for JPC entity '{0}'", targetEntity.getName());
            broken = true;
            return;
        }
        this.standardizer = szr;
        // Quotes are doubled for the SQL literals and '%' is doubled because the template goes through String.format
        this.sqlTemplate = "SELECT '%s' |~| '" + querySmiles.replace("'", "''").replace("%", "%%")
                + "'::Molecule('" + moleculeType.replace("'", "''").replace("%", "%%") + "')";

        // Resolved once and reused for every target, one query per calculateDissimilarity call.
        jdbcTemplate = targetEntity.getSchemaImpl().getDatabasePlatform().getJdbcTemplate();
    }

    @Override
    public DissimilarityCalculator create(DFEntity targetEntity, Molecule query, JChemSearchOptions options, Standardizer standardizer) {
        // Only JPC entities are handled; any other entity yields null. The search options argument
        // is not used.
        if (!(targetEntity instanceof JPCEntity)) {
            return null;
        }
        DissimilarityCalculator out = new JPCDissimilarityCalculator((JPCEntity) targetEntity, query, standardizer);
        return out;
    }

    @Override
    public float calculateDissimilarity(Molecule target) throws MDGeneratorException {

        // A broken calculator treats every target as completely dissimilar rather than throwing.
        if (broken) {
            return 1f;
        }

        if (standardizer != null) {
            try {
                // Standardizes the target in place before export. An IllegalArgumentException is
                // reported in the status bar and log, and the unstandardized molecule is still
                // scored.
                standardizer.standardize(target);
            } catch (IllegalArgumentException ex) {
                final String msg = NbBundle.getMessage(JPCDissimilarityCalculator.class, "MSG_StandardizerError");
                DFStatusDisplayer.getDefault().setStatusText(msg);
                LOG.log(Level.INFO, msg, ex);
            }
        }

        final String targetSmiles;
        try {
            targetSmiles = MolExporter.exportToFormat(target, QUERY_FORMAT);
        } catch (IOException ex) {
            // A target that cannot be exported counts as fully dissimilar.
            return 1;
        }

        // JPC Tan-Sim works in the range 0 - 1 where 1 is most similar
        // We want to invert this to match JChem's dissimilarity idiom
        // of 0 is most similar
        final String sql = String.format(sqlTemplate, targetSmiles.replace("'", "''"));

        try {
            // The value is inverted, e.g. a similarity of 0.8 returns 0.2, and a null result is
            // treated as similarity 0, giving 1.
            final Float similarity = jdbcTemplate.queryForObject(sql, Float.class);
            return similarity == null ? 1 : 1 - similarity;
        } catch (DataAccessException e) {
            // Any database error also yields 1, so one bad row does not abort the calling search.
            return 1;
        }
    }
}
