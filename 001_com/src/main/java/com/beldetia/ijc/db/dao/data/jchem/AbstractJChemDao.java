package com.beldetia.ijc.db.dao.data.jchem;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.dml.SQLElementFactory;
import com.im.commons.db.dml.SQLWhereClauseElement;
import com.im.commons.db.dml.SQLWhereClauseTermElement;
import com.im.commons.db.dml.TableColumn;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.JChemEntityCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.DFUpdateInfo;
import com.im.df.impl.db.dao.DBTableUtils;
import com.im.df.impl.db.dao.DFDaoSupport;
import com.im.df.impl.db.dao.RowUpdateHelper;

import java.util.Map;
import java.util.Set;

/**
 * A {@link DFEntityDao} with operations involving JChem property table.
 *
 */
public abstract class AbstractJChemDao extends DFDaoSupport {
    @VisibleForTesting
    static final String LOG_MSG_EXTRA_FIELDS = "Extra Fields: {0}";
    /**
     * Set once from the capability in the constructor.
     */
    protected final SchemaQualifiedName propertyTableName;
    protected final JChemEntityCapability jchemEntCapability;

    /**
     * @return
     *      The entity's {@link JChemEntityCapability capability}.
     */
    public final JChemEntityCapability getJchemEntCapability() {
        return this.jchemEntCapability;
    }

    /**
     * Creates a new {@link DFEntityDao}.
     *
     * @param ety
     *      The entity associated with this dao.
     *
     * @param platform
     *      The database platform.
     *
     * @param jchemEntCapability
     *      JchemEntityCapability object of {@code ety}.
     */
    protected AbstractJChemDao(DFEntity ety, DatabasePlatform platform, final JChemEntityCapability jchemEntCapability) {
        super(ety, platform);
        // A missing capability fails here, with this message, rather than on first use.
        this.jchemEntCapability = Preconditions.checkNotNull(jchemEntCapability, "Entity must have a JChemEntityCapability capability");
        this.propertyTableName = this.jchemEntCapability.getJChemPropertyTable();
    }

    /**
     * Retrieves the original data values to be updated.
     *
     * @param updateDescriptor
     *      Update description.
     *
     * @param env
     *      Progress updating environment
     *
     * @return
     *      Original values of the given fields with the associated row IDs.
     */
    protected final Map<Object, Map<String, Object>> retrieveOriginalData(final DFUpdateDescription updateDescriptor, final DFEnvironmentRW env) {
        SQLWhereClauseElement whereClause;
        if (updateDescriptor.getRowIds() == null) {
            // No row IDs given: all rows are affected
            whereClause = SQLWhereClauseTermElement.NONE;
        } else {
            // Rows are limited by an IN list over the ID field's column. get() requires the ID
            // field to map to a table column.
            final DFField idField = updateDescriptor.getEntity().getIdField();
            final SQLElementFactory sqlf = new SQLElementFactory(this.getPlatform().getDBInfo());
            whereClause = sqlf.createWhereClauseInListElement((TableColumn) DBTableUtils.tableColumnForField(idField).get(), updateDescriptor.getRowIds());
        }
        Map<String, Object> values = updateDescriptor.getValuesToUpdate();
        // Only the keys are used: they choose which columns are read and saved, while the new
        // values are ignored here.
        Set<String> fieldIDs = values.keySet();
        final RowUpdateHelper helper = new RowUpdateHelper(whereClause, fieldIDs, this);

        // Saving is switched on before execute so the current values are kept for getSavedData
        // instead of only being processed.
        helper.setSaveData(true);
        helper.execute();
        return helper.getSavedData();
    }

    /**
     * Creates an appropriate {@link DFUpdateInfo} object.
     *
     * @param cd_id
     *      An ID. A negative value indicates, that the underlying object (molecule, reaction, etc.)
     *      was duplicated.
     *
     * @return
     *      DFUpdateInfo with the given primary key and whether that object was a duplicate.
     */
    protected final DFUpdateInfo createDFUpdateInfo(final int cd_id) {
        // Example: -42 gives primary key 42 marked as a duplicate, while 42 gives 42 not marked.
        // Zero is never a duplicate. Integer.MIN_VALUE stays negative after Math.abs.
        final boolean duplicate = cd_id < 0;
        final Integer pk = new Integer(Math.abs(cd_id));
        return DFUpdateInfo.create(this.getEntity().getSchema().getHandle(), pk, duplicate);
    }

    protected SchemaQualifiedName getPropertyTableName() {
        return this.propertyTableName;
    }

}
