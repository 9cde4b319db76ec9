/*
 * Holds the settings of a generator that draws values from a database sequence: the chosen
 * sequence name, an optional schema, and whether a new sequence is to be created. Each change of
 * name or schema reruns validation. Validation checks the name against the sequences the platform
 * reports and against the known schemas, stores an error message, and notifies property-change
 * listeners so a form can show validity. Properties read at construction seed the name and schema.
 */
package com.beldetia.ijc.db.dao.data.generators;

import com.google.common.collect.ImmutableSet;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.ddl.DBSequenceInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.util.Utils;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.openide.util.NbBundle;

/**
 * Options class for SequenceValueGenerator.
 *
 */
public class SequenceValueGeneratorOptions implements DFValueGenerator.Options, DFValueGenerator.Sequence {
    private DatabasePlatform platform;
    private DFValueGenerator.Factory factory;
    private boolean createNew;
    private SchemaQualifiedName sequenceName;
    /**
     * Bare table parts of the sequences in the current schema, rebuilt by updateValidator; used
     * both to flag name clashes and to pick a free name.
     */
    private Set<? extends String> existingSequenceNames;
    /**
     * Null means the current settings are valid; otherwise holds the text to show for the first
     * failed check.
     */
    private String errorMessage;
    private String schemaName;

    private PropertyChangeSupport propSup = new PropertyChangeSupport(this);

    /**
     * Without properties the sequence name stays null, so the status computed at the end starts as
     * the missing-name error. The validator is built before updateStatus because the status check
     * reads existingSequenceNames.
     */
    public SequenceValueGeneratorOptions(DFValueGenerator.Factory factory, DatabasePlatform platform, Properties props) {
        this.factory = factory;
        this.platform = platform;
        if (props == null) {
            props = new Properties();
        }
        else {
            sequenceName = SchemaQualifiedName.valueOf(props.getProperty("sequenceName"));
            schemaName = props.getProperty("SCHEMA_NAME_OPTION");
        }
        updateValidator();
        updateStatus();
    }

    private void updateValidator() {
        List<SchemaQualifiedName> avail = getAvailableSequences();
        ImmutableSet.Builder<String> names = ImmutableSet.builder();
        for (SchemaQualifiedName sqn : avail) {
            // With no schema chosen every reported sequence is kept, since getAvailableSequences
            // already limits itself to the default schema in that case.
            if (schemaName != null && !schemaName.equalsIgnoreCase(sqn.getSchema())) {
                continue;
            }
            names.add(sqn.getTable());
        }
        existingSequenceNames = names.build();
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        this.propSup.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        this.propSup.removePropertyChangeListener(l);
    }

    @Override
    public SchemaQualifiedName getSequenceName() {
        return sequenceName;
    }

    public DatabasePlatform getPlatform() {
        return platform;
    }

    /**
     * Status is recomputed before listeners hear of the new name, so a listener reading isValid
     * sees the result for that name.
     */
    public void setSequenceName(SchemaQualifiedName sequenceName) {
        SchemaQualifiedName old = this.sequenceName;
        this.sequenceName = sequenceName;
        updateStatus();
        propSup.firePropertyChange("sequenceName", old, sequenceName);
    }

    public String getSchemaName() {
        return schemaName;
    }

    /**
     * Asks the platform for the sequences of the chosen schema, or of the default schema when none
     * is set, and drops any whose parsed schema differs, ignoring case.
     */
    public List<SchemaQualifiedName> getAvailableSequences() {
        String schema = schemaName;
        if (schema == null) {
            schema = platform.getDefaultSchemaName();
        }
        List<DBSequenceInfo> seqInfos = platform.buildSequenceInfo(schema);
        List<SchemaQualifiedName> names = new ArrayList<SchemaQualifiedName>();
        for (DBSequenceInfo info : seqInfos) {
            String sqnString = info.getSequenceName();
            SchemaQualifiedName sqn = SchemaQualifiedName.valueOf(sqnString);
            if (schema != null && !schema.equalsIgnoreCase(sqn.getSchema())) {
                continue;
            }
            names.add(sqn);
        }
        return names;
    }

    @Override
    public void setCreateNew(boolean createNew) {
        this.createNew = createNew;
    }

    @Override
    public boolean isCreateNew() {
        return this.createNew;
    }

    @Override
    public String getType() {
        return "OracleSequence";
    }

    @Override
    public Properties getProperties() {
        // Expects a sequence name to be set, unlike save, which leaves the key out when the name
        // is null.
        Properties props = new Properties();
        props.put("sequenceName", sequenceName.toString());
        return props;
    }

    @Override
    public void setBaseName(SchemaQualifiedName s) {
        // Derives the proposed name from the upper-cased base table name through a localized
        // format, keeping the base schema.
        SchemaQualifiedName sqn = new SchemaQualifiedName(s.getSchema(), NbBundle.getMessage(SequenceValueGeneratorOptions.class, "FMT_DefautlSequenceName", s.getTable().toUpperCase()));
        // When creating, the proposal is altered to avoid existing names. Otherwise it is accepted
        // only if such a sequence already exists; if not, the name is cleared to null, which makes
        // the status invalid.
        if (isCreateNew()) {
            String n = findFreeSequenceName(sqn.getTable());
            setSequenceName(new SchemaQualifiedName(sqn.getSchema(), n));
        } else {
            if (getAvailableSequences().contains(sqn)) {
                setSequenceName(sqn);
            } else {
                setSequenceName(null);
            }
        }
    }

    private String findFreeSequenceName(String name) {
        String n = Utils.normalize(name);
        n = Utils.findFreeName(n, existingSequenceNames, null, "_", false);
        return n;
    }
    /**
     * Checks run in order and the first failing one sets the message: a missing name, then, only
     * when a new sequence is to be made, a name clash (the message suggests a free alternative)
     * and a length limit. For example, with a maximum of 30, a 31-character name is rejected.
     */
    private void updateStatus() {
        SchemaQualifiedName sn = getSequenceName();
        this.errorMessage = null;
        if (sn == null) {
            errorMessage = NbBundle.getMessage(SequenceValueGeneratorOptions.class, "ERR_NeedSequenceName");
        } else if (isCreateNew()) {
            if (existingSequenceNames.contains(sn.getTable())) {
                errorMessage = NbBundle.getMessage(SequenceValueGeneratorOptions.class, "MSG_SequenceName_Exists", sn.getTable(), findFreeSequenceName(sn.getTable()));
            } else if (sn.getTable().length() > platform.getDBInfo().getMaxTableNameLength()) {
                errorMessage = NbBundle.getMessage(SequenceValueGeneratorOptions.class, "MSG_SequenceName_TooLong", sn.getTable(), sn.getTable().length(), platform.getDBInfo().getMaxTableNameLength());
            }
        }
        // Reached only when the earlier checks passed, which also guarantees sn is not null here.
        // The schema must equal the default schema or one of the platform's used schemas, ignoring
        // case.
        if(errorMessage == null && sn.getSchema() != null) {
            String schema = sn.getSchema();
            boolean existsSchema = false;
            if(schema.equalsIgnoreCase(this.platform.getDefaultSchemaName()))
                existsSchema = true;
            else {
                for(String otherSchema: this.platform.getUsedSchemas()) {
                    if(schema.equalsIgnoreCase(otherSchema))
                        existsSchema = true;
                }
            }
            if(!existsSchema) {
                errorMessage = NbBundle.getMessage(SequenceValueGeneratorOptions.class, "SequenceValueGeneratorOptions.msg.invalidSchema", schema);
            }

        }
        // Both old and new values are null, so PropertyChangeSupport always delivers these events;
        // listeners are expected to re-read isValid and getErrorMessage.
        propSup.firePropertyChange("valid", null, null);
        propSup.firePropertyChange("errorMessage", null, null);
    }

    public boolean isValid() {
        return errorMessage == null;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Properties save() throws IOException {
        Properties p = new Properties();
        SchemaQualifiedName seqName = getSequenceName();
        if (seqName != null) {
            p.setProperty("sequenceName", seqName.toString());
        }
        return p;
    }

    public void removeAllPropertyChangeListener() {
        // Swapping in a fresh support object drops every registered listener at once.
        this.propSup = new PropertyChangeSupport(this);
    }

    @Override
    public DFValueGenerator.Factory getFactory() {
        return this.factory;
    }

    @Override
    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
        // The existing name is moved into the new schema first, and its status check runs against
        // the old validator set. The validator is therefore rebuilt and the status recomputed
        // again afterwards.
        if (sequenceName != null) {
            setSequenceName(new SchemaQualifiedName(schemaName, sequenceName.getTable()));
        }
        updateValidator();
        updateStatus();
    }
}
