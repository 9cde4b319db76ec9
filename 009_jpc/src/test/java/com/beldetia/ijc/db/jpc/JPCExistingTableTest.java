/*
 * Promotes an existing table with a MOLECULE column into a JPC entity once for the class. The
 * tests then check how the scan classifies tables, reading rows, rebuilding from the stored
 * description, the server's molecule types and standardizer, and dissimilarity computed by the
 * server. Setup creates two tables, mols with a molecule column and two rows and plain without
 * one, so the scan can be contrasted. The tests share the static db and entity. Method order is
 * not fixed, and promotedEntityReadsRowsAndIsRebuilt replaces entity with the rebuilt one, so the
 * later tests may run against either.
 */
package com.beldetia.ijc.db.jpc;

import beldetia.struc.Molecule;

import com.beldetia.dif.db.api.entity.DBEntityAbstractImpl;
import com.beldetia.ijc.db.jpc.dif.JPCEntity;
import com.beldetia.ijc.db.jpc.dif.JPCExistingEntityNT;
import com.beldetia.ijc.db.jpc.dif.JPCExistingEntityNTO;
import com.beldetia.ijc.db.jpc.dif.JPCUtils;
import com.beldetia.ijc.db.jpc.tsi.JPCTableSetInfo;
import com.im.commons.db.ddl.tablesets.StandardTableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.chem.DissimilarityCalculator;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.ijcs.api.ddl.dto.EntityInfo;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openide.util.Lookup;

import static org.junit.Assert.*;

/**
 * An existing table with a molecule column on the PostgreSQL server with the cartridge stand-in:
 * claimed in the database scan, promoted to a JPC entity, rebuilt from its stored description;
 * the molecule types, the type's standardizer and the dissimilarity of molecules from the server.
 */
public class JPCExistingTableTest {

    private static JPCDb db;
    private static JPCEntity entity;

    @BeforeClass
    public static void promote() throws Exception {
        db = new JPCDb();
        // The type argument 'sample' is what the options must report as the structure column type
        // and what getMoleculeType returns later.
        db.jt.execute("CREATE TABLE mols (id SERIAL PRIMARY KEY, mol MOLECULE('sample') NOT NULL, name TEXT)");
        db.jt.execute("INSERT INTO mols (mol, name) VALUES ('CCO', 'ethanol'), ('CCCC', 'butane')");
        db.jt.execute("CREATE TABLE plain (id SERIAL PRIMARY KEY, name TEXT)");
        // newType fails the setup with an AssertionError if the schema offers no existing-entity
        // type.
        JPCExistingEntityNT nt = (JPCExistingEntityNT) JPCDb.newType(db.schema.getEntities().getNewTypes(), JPCExistingEntityNT.class);
        JPCExistingEntityNTO opts = nt.getOptions();
        // Only the table name is set; the options are expected to derive the structure column name
        // and type from it, as the next two assertions check.
        opts.setTableName(new SchemaQualifiedName("public", "mols"));
        assertEquals("mol", opts.getStructureColumnName());
        assertEquals("sample", opts.getStructureColumnType());
        // create returns a collection, and the first item is taken as the new entity.
        entity = (JPCEntity) nt.create(db.env).iterator().next();
    }

    @AfterClass
    public static void drop() throws Exception {
        // db stays null if the JPCDb constructor threw, and then there is nothing to drop.
        if (db != null) {
            db.drop();
        }
    }

    @Test
    public void scanClaimsOnlyMoleculeTables() {
        assertTrue(db.schema.getTableSetInfo("public", "mols") instanceof JPCTableSetInfo);
        assertTrue(db.schema.getTableSetInfo("public", "plain") instanceof StandardTableSetInfo);
    }

    @Test
    public void promotedEntityReadsRowsAndIsRebuilt() {
        assertEquals("sample", entity.getMoleculeType());
        assertEquals("mol", DFFields.findStructureField(entity).getName());
        // Setup inserted exactly two rows, ethanol and butane, so the provider must count 2.
        assertEquals(2, DFEntityDataProviders.find(entity).getRowCount(db.env));
        // Rebuilds the entity from its XML bean and its stored field infos, the same inputs the
        // schema holds for it. The result must again be a JPC entity over a JPC table set.
        DBEntityAbstractImpl rebuilt = db.schema.rebuildEntity((EntityInfo) entity.getXmlBean(),
                db.schema.getFieldInfos(entity.getId()), db.env);
        assertTrue(rebuilt instanceof JPCEntity);
        assertTrue(rebuilt.getTableSetInfo() instanceof JPCTableSetInfo);
        assertEquals(2, rebuilt.getFields().getItems().size());
        // Tests that run after this one then work on the rebuilt entity.
        entity = (JPCEntity) rebuilt;
    }

    @Test
    public void moleculeTypesAndStandardizerFromTheServer() {
        assertTrue(JPCUtils.availableMoleculeTypes(db.platform).contains("sample"));
        // The whole standardizer text is passed as the failure message, so a mismatch shows what
        // the server returned.
        assertTrue(entity.getStandardizerConfig(), entity.getStandardizerConfig().contains("aromatize"));
    }

    @Test
    public void dissimilarityComputedByTheServer() throws Exception {
        Molecule query = new Molecule("CCO", "smiles");
        DissimilarityCalculator calc = null;
        // Keeps the first non-null result of create across the registered calculators; once calc
        // is set, the rest are skipped. If every create returns null, calc stays null and the next
        // line throws NullPointerException.
        for (DissimilarityCalculator c : Lookup.getDefault().lookupAll(DissimilarityCalculator.class)) {
            calc = calc != null ? calc : c.create(entity, query, null, null);
        }
        // The query itself must give 0, and butane against the ethanol query must give 0.5, within
        // 1e-6.
        assertEquals(0f, calc.calculateDissimilarity(new Molecule("CCO", "smiles")), 1e-6);
        assertEquals(0.5f, calc.calculateDissimilarity(new Molecule("CCCC", "smiles")), 1e-6);
    }
}
