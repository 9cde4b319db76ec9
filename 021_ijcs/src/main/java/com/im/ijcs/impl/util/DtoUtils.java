/*
 * Rows read from the schema tables pass through these static helpers on their way to info objects.
 * The implementation type of a row selects its info class from a fixed table. Relationship rows
 * are unmarshalled from their XML and may then be given a default join table schema. Custom item
 * rows are copied column by column into the builder of the wanted kind. Nothing here touches the
 * database or keeps state.
 */
package com.im.ijcs.impl.util;

import com.beldetia.dif.pivot.api.dto.PivotEntityInfo;
import com.beldetia.dif.pivot.api.dto.PivotFieldInfo;
import com.beldetia.dif.ws.impl.entity.dto.WSEntityInfo;
import com.beldetia.dif.ws.impl.entity.dto.WSFieldInfo;
import com.beldetia.ijc.db.dao.schema.api.IjcCustomItemsDto;
import com.beldetia.ijc.db.dao.schema.api.IjcSchemaDto;
import com.im.df.impl.db.field.extension.ExtensionFieldInfo;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.EntityInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.RelationshipInfo;
import com.im.ijcs.api.ddl.dto.UserItemInfo;

import java.util.Map;

/**
 * Turns stored schema rows into their info objects.
 */
public final class DtoUtils {

    private static final String PREFIX = "IJC_Default_Implementation_v1_";

    /**
     * Info classes of the implementation types (the field kind part before '#') that are not
     * plain database entities and fields.
     */
    private static final Map<String, Class<?>> INFO_CLASSES = Map.of(
            PREFIX + "PivotEntity", PivotEntityInfo.class,
            PREFIX + "WSEntity", WSEntityInfo.class,
            PREFIX + "PivotField", PivotFieldInfo.class,
            PREFIX + "WSField", WSFieldInfo.class,
            PREFIX + "ExtensionField", ExtensionFieldInfo.class);

    private DtoUtils() {
    }

    /**
     * The info class that reads items of the implementation type: a pivot, web service or
     * extension class where the type names one, otherwise {@link EntityInfo} for entities and
     * {@link FieldInfo} for fields.
     *
     * @param kind {@code AbstractEntityInfo.class} or {@code AbstractFieldInfo.class}
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<? extends T> getInfo(Class<T> kind, String implType) {
        // Keeps the part before the first '#', e.g. PREFIX + "PivotField#x" gives PREFIX +
        // "PivotField"; a type with no '#' is kept whole.
        String type = implType == null ? null : implType.split("#", 2)[0];
        // The null check is needed because a Map.of map throws NullPointerException on get(null).
        Class<?> cls = type == null ? null : INFO_CLASSES.get(type);
        // A table class that is not a subtype of kind is ignored, and the defaults below apply.
        if (cls != null && kind.isAssignableFrom(cls)) {
            return (Class<? extends T>) cls;
        }
        if (kind == AbstractEntityInfo.class) {
            return (Class<? extends T>) EntityInfo.class;
        }
        if (kind == AbstractFieldInfo.class) {
            return (Class<? extends T>) FieldInfo.class;
        }
        // Reached only when no table class fits and kind is neither of the two abstract info
        // classes.
        throw new IllegalArgumentException("No info of " + kind.getName() + " for " + implType);
    }

    /** The relationship stored in the row, or null when its XML cannot be read. */
    public static RelationshipInfo getRelationship(IjcSchemaDto dto) {
        String xml = dto.getData();
        // A row without data gives null without calling the unmarshaller.
        return xml == null ? null : InfoUtils.unmarshall(xml, RelationshipInfo.class);
    }

    /**
     * The relationship with its join table's schema set to the default schema where the join
     * table names none; the relationship itself when nothing is to be set.
     */
    public static RelationshipInfo fixSchemaNameForRelationship(RelationshipInfo rel, String defaultSchema) {
        RelationshipInfo.JoinTableDTO jt = rel.getJoinTable();
        // The same instance is returned when there is no join table, the join table already names
        // a schema, or no default is given.
        if (jt == null || jt.getSchemaName() != null || defaultSchema == null) {
            return rel;
        }
        // Built anew because the DTOs have no setters; the constructors copy the column and
        // attribute lists, so the result shares no lists with the input.
        RelationshipInfo.JoinTableDTO fixed = new RelationshipInfo.JoinTableDTO(defaultSchema, jt.getName(),
                jt.getSrcColumns(), jt.getDstColumns());
        return new RelationshipInfo(rel.getImplType(), rel.getName(), rel.getId(), rel.getRelationshipType(),
                rel.getSrcEntityId(), rel.getSrcFieldId(), rel.getDstEntityId(), rel.getDstFieldId(),
                rel.getDescription(), rel.getSrcName(), rel.getDstName(), fixed, rel.getXAttributes());
    }

    /** Builds the custom item from the values of its IJC_CUSTOM_ITEMS row. */
    public static <T extends UserItemInfo> T buildUserItemFromDTO(IjcCustomItemsDto dto, UserItemInfo.Builder<T> builder) {
        // The concrete type comes from the builder passed in, e.g. ListInfo.builder() gives a
        // ListInfo. Name, description and contents are optional in the row and become null when
        // absent. Size is set for every kind.
        return builder.schemaId(dto.getSchemaId())
                .genericType(dto.getGenericType())
                .id(dto.getId())
                .name(dto.getName().orNull())
                .description(dto.getDescription().orNull())
                .parentItemId(dto.getParentId())
                .implType(dto.getImplType())
                .owner(dto.getOwnerName())
                .sharing(dto.getSharing())
                .data(dto.getContents().orNull())
                .size(dto.getSize())
                .build();
    }
}
