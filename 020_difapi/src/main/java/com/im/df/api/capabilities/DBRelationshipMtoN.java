/*
 * Capability for a many-to-many link kept in a join table. It reports the table's name and schema,
 * the column lists for the source and destination sides, and the foreign key names. Renaming the
 * join table takes a DFEnvironmentRW.
 */
package com.im.df.api.capabilities;

import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFCapability;
import java.util.List;

/**
 * A many-to-many relationship stored in a join table.
 */
public interface DBRelationshipMtoN extends DFCapability {

    String getJoinTableName();

    String getJoinTableSchema();

    void setJoinTableName(String name, DFEnvironmentRW env);

    List<String> getSrcColumnNames();

    List<String> getDestColumnNames();

    SchemaQualifiedName getSourceFKName();

    SchemaQualifiedName getDestFKName();

    SchemaQualifiedName getFkName();

    boolean isPropertyEditable(String propertyName);
}
