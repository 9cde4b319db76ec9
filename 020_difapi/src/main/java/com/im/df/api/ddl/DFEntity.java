/*
 * Contract of an entity: its schema, its fields and saved lists, and the field that serves as its
 * id.
 */
package com.im.df.api.ddl;

public interface DFEntity extends DFItem {

    DFSchema getSchema();

    DFContainer<DFField> getFields();

    DFContainer<DFList> getLists();

    DFField getIdField();

    @Override
    DFItem.Handle<DFEntity> getHandle();
}
