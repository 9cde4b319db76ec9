/*
 * Static helpers that gather the entity ids and relationship ids a datatree reaches, for the
 * unused-item checks. A datatree's entities are its root, both ends of each relationship named by
 * its child vertices at any depth, and the entities that calculated custom fields on those
 * entities reach. Relationship ids are resolved against the list the caller supplies, and ids not
 * found there add nothing. Results are LinkedHashSets, which keep first-seen order and drop
 * duplicates.
 */
package com.beldetia.ijc.schema.validator.impl;

import com.im.df.api.friend.db.DBImplConstants;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.DataTreeInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;
import com.im.ijcs.api.ddl.dto.RelationshipInfo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ValidatorUtils {

    private ValidatorUtils() {}

    /**
     * Exact string comparison on the implementation type, so a null type returns false instead of
     * throwing.
     */
    public static boolean isExtension(AbstractFieldInfo<?> fi) {
        String type = fi.getImplType();
        return "IJC_Default_Implementation_v1_ExtensionField".equals(type);
    }

    /**
     * Custom fields are scanned once, using only the vertex entities; entities added through
     * calculated fields do not bring in their own custom fields.
     */
    public static Set<String> collectEntityIds(DataTreeInfo datatree,
                                               List<RelationshipInfo> relationships,
                                               List<XMLMetadataStage.IjcCustomItemsDtoInfo<AbstractFieldInfo<?>>> customFields) {
        Set<String> entityIds = collectVertexEntityIds(datatree, relationships);
        List<XMLMetadataStage.IjcCustomItemsDtoInfo<AbstractFieldInfo<?>>> entityCustomFields = new ArrayList<>();
        for (XMLMetadataStage.IjcCustomItemsDtoInfo<AbstractFieldInfo<?>> field : customFields) {
            if (entityIds.contains(field.dto.getParentId())) {
                entityCustomFields.add(field);
            }
        }
        Set<String> referencedEntityIds = collectEntityIds(entityCustomFields, relationships);
        entityIds.addAll(referencedEntityIds);
        return entityIds;
    }

    /**
     * Each field must be calculated or an extension: extension fields add nothing, and any other
     * type throws IllegalStateException, which stops the calling step.
     */
    public static Set<String> collectEntityIds(List<XMLMetadataStage.IjcCustomItemsDtoInfo<AbstractFieldInfo<?>>> customFields,
                                               List<RelationshipInfo> relationships) {
        Set<String> entityIds = new LinkedHashSet<>();
        for (XMLMetadataStage.IjcCustomItemsDtoInfo<AbstractFieldInfo<?>> customField : customFields) {
            if (DBImplConstants.isCalculatedField(customField.info.getImplType())) {
                Set<String> calcEntities = calcFieldEntities(customField.info, relationships);
                entityIds.addAll(calcEntities);
            } else if (!ValidatorUtils.isExtension(customField.info)) {
                String type = customField.info.getImplType();
                throw new IllegalStateException("Custom field type not supported: " + type);
            }
        }
        return entityIds;
    }

    /**
     * Only FieldInfo instances contribute, through the relationship ids of their
     * calculated-template arguments; other field classes and arguments without a relationship id
     * add nothing.
     */
    private static Set<String> calcFieldEntities(AbstractFieldInfo<?> info, List<RelationshipInfo> relationships) {
        Set<String> entityIds = new LinkedHashSet<>();
        if (info instanceof FieldInfo fi) {
            FieldInfo.CalculatedTemplateInfo template = fi.getCalculatedTemplate();
            List<FieldInfo.CalcFieldArgInfo> args = template.getCalcFieldArgInfos();
            for (FieldInfo.CalcFieldArgInfo arg : args) {
                String relId = arg.getRelationshipId();
                if (relId != null) {
                    RelationshipInfo relationship = XMLMetadataStage.findItem(relationships, relId);
                    if (relationship != null) {
                        entityIds.add(relationship.getSrcEntityId());
                        entityIds.add(relationship.getDstEntityId());
                    }
                }
            }
        }
        return entityIds;
    }

    public static Set<String> collectVertexEntityIds(DataTreeInfo datatree,
                                               List<RelationshipInfo> relationships) {
        Set<String> entityIds = new LinkedHashSet<>();
        // The root entity is always included, even when the datatree has no child vertices.
        entityIds.add(datatree.getEntityId());
        entityIds.addAll(collectVertexEntityIds(datatree.getChildVertices(), relationships));
        return entityIds;
    }

    private static Set<String> collectVertexEntityIds(List<DataTreeInfo.ChildVertexDTO> childVertices,
                                                      List<RelationshipInfo> relationships) {
        // Ids are gathered from every depth first, then each relationship that is found adds both
        // its source and destination entities.
        Set<String> relIds = collectRelationshipIds(childVertices);
        Set<String> entityIds = new LinkedHashSet<>();
        for (String relId : relIds) {
            RelationshipInfo relationship = XMLMetadataStage.findItem(relationships, relId);
            if (relationship != null) {
                entityIds.add(relationship.getSrcEntityId());
                entityIds.add(relationship.getDstEntityId());
            }
        }
        return entityIds;
    }

    /**
     * Pre-order walk. Example: vertex R1 with child R2, then vertex R3, gives [R1, R2, R3], and a
     * relationship repeated at another depth appears once.
     */
    public static Set<String> collectRelationshipIds(List<DataTreeInfo.ChildVertexDTO> childVertices) {
        Set<String> relIds = new LinkedHashSet<>();
        for (DataTreeInfo.ChildVertexDTO vertex : childVertices) {
            relIds.add(vertex.getRelationshipId());
            relIds.addAll(collectRelationshipIds(vertex.getChildVertices()));
        }
        return relIds;
    }
}
