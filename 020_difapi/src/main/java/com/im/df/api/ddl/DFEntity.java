package com.im.df.api.ddl;

public interface DFEntity extends DFItem {

    String PROP_FIELDS = "fields";

    DFSchema getSchema();

    DFContainer<DFField> getFields();

    DFContainer<DFList> getLists();

    DFField getIdField();

    @Override
    DFItem.Handle<DFEntity> getHandle();
}
