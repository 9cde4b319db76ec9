package com.beldetia.ijc.db.dao.schema.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * POJO representing a schema item.
 */
public final class IjcSchemaDto {

    /**
     * Mutable bean. The no-arg constructor leaves every field null until it is set.
     */
    private String parentId;
    private String data;
    private String schemaId;
    private String itemId;
    private String genericType;
    private String implType;

    public IjcSchemaDto() {
    }

    public IjcSchemaDto(final String schemaId, final String itemId, final String genericType,
            final String implType, final String parentId, final String data) {
        this.schemaId = schemaId;
        this.itemId = itemId;
        this.genericType = genericType;
        this.implType = implType;
        this.parentId = parentId;
        this.data = data;
    }

    /**
     * Groups items by parentId, and each list keeps the input order. For example, parents A, B, A
     * give {A=[first, third], B=[second]}. A null parentId becomes a null key, which HashMap
     * permits. An empty list gives an empty map, and a null list throws NullPointerException.
     */
    public static Map<String, List<IjcSchemaDto>> createMapByParentId(final List<IjcSchemaDto> items) {
        final Iterator<IjcSchemaDto> it = items.iterator();
        final Map<String, List<IjcSchemaDto>> map = new HashMap<>();
        while (it.hasNext()) {
            final IjcSchemaDto item = it.next();
            List<IjcSchemaDto> itemList = map.get(item.getParentId());
            if (itemList == null) {
                itemList = new ArrayList<>();
                map.put(item.getParentId(), itemList);
            }
            itemList.add(item);
        }

        return map;
    }

    /**
     * Returns the parentId.
     *
     * @return the parentId
     */
    public String getParentId() {
        return parentId;
    }

    /**
     * @param parentId the parentId to set
     */
    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /**
     * @return the schemaId
     */
    public String getSchemaId() {
        return schemaId;
    }

    /**
     * @param schemaId the schemaId to set
     */
    public void setSchemaId(String schemaId) {
        this.schemaId = schemaId;
    }

    /**
     * @return the itemId
     */
    public String getItemId() {
        return itemId;
    }

    /**
     * @param itemId the itemId to set
     */
    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    /**
     * @return the genericType
     */
    public String getGenericType() {
        return genericType;
    }

    /**
     * @param genericType the genericType to set
     */
    public void setGenericType(String genericType) {
        this.genericType = genericType;
    }

    /**
     * @return the implType
     */
    public String getImplType() {
        return implType;
    }

    /**
     * @param implType the implType to set
     */
    public void setImplType(String implType) {
        this.implType = implType;
    }

    /**
     * @return the data
     */
    public String getData() {
        return data;
    }

    /**
     * @param data the data to set
     */
    public void setData(String data) {
        this.data = data;
    }

}
