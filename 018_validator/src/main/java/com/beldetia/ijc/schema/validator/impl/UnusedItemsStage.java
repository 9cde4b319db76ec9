/*
 * Reports schema items that nothing uses: datatrees with no view, entities outside every datatree,
 * datatree entities that no view touches, and datatrees built only from entities whose database
 * table or view is missing. execute copies a two-element input list (schema DTO, then
 * integrity-check result) into fields that the inner step classes read, so those fields must be
 * set before runSteps. The first three steps are added only when warnAboutUnusedItems is true, and
 * UnusedEntityClusters is always added last. The warning steps report WARNING entries, while the
 * cluster step reports one FAILURE entry per datatree it matches.
 */
package com.beldetia.ijc.schema.validator.impl;

import com.beldetia.ijc.commons.datarequest.api.FieldReference;
import com.beldetia.ijc.db.dao.schema.api.IjcItemInventoryDto;
import com.beldetia.ijc.form.api.util.WidgetUtils;
import com.beldetia.ijc.schema.validator.api.AbstractStage;
import com.beldetia.ijc.schema.validator.api.AbstractStep;
import com.beldetia.ijc.schema.validator.api.ElementResult;
import com.beldetia.ijc.schema.validator.api.Stage;
import com.beldetia.ijc.schema.validator.api.StageResult;
import com.beldetia.ijc.schema.validator.api.StepResult;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.DataTreeInfo;
import com.im.ijcs.api.ddl.dto.ItemPersistentInfo;
import com.im.ijcs.api.ddl.dto.ListInfo;
import com.im.ijcs.api.ddl.dto.QueryInfo;
import com.im.ijcs.api.ddl.dto.RelationshipInfo;
import com.im.ijcs.api.ddl.dto.ScriptInfo;
import com.im.ijcs.api.ddl.dto.ViewConfigInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class UnusedItemsStage extends AbstractStage<List<?>> {
    /**
     * Fixed at construction; it decides which steps initSteps adds, and duplicate passes it on so
     * the copy gets the same step set.
     */
    private final boolean warnAboutUnusedItems;
    /**
     * Set only by execute and null until then; every step reads it, so a step run outside execute
     * has no schema to inspect.
     */
    private XMLMetadataStage.SchemaDto schemaDto;
    /**
     * Integrity-check output from the previous stage; only UnusedEntityClusters reads it, for the
     * tableOrViewExists flags.
     */
    private SchemaIntegrityStage.SchemaValidationResult schemaValidation;

    public UnusedItemsStage(String name, boolean warnAboutUnusedItems) {
        super(name);
        this.warnAboutUnusedItems = warnAboutUnusedItems;
        initSteps(warnAboutUnusedItems);
    }

    @Override
    public Stage duplicate() {
        // Builds a new instance instead of copying this one, so the copy gets its own step objects
        // and its own schema fields.
        return new UnusedItemsStage(getName(), warnAboutUnusedItems);
    }

    /**
     * Steps are added in the order they run; the warning steps go first, and the cluster check is
     * added in both branches.
     */
    private void initSteps(boolean warnAboutUnusedItems) {
        if (warnAboutUnusedItems) {
            addStep(new DatatreeWithoutView("Datatree without view", false));
            addStep(new EntityWithoutDatatree("Entity without datatree", false));
            addStep(new EntityInDatatreeNotUsedInView("Entity in datatree not used in view", false));
        }
        addStep(new UnusedEntityClusters("Unused entity clusters", false));
    }

    @Override
    public StageResult execute() {
        // The input must hold the SchemaDto at index 0 and the SchemaValidationResult at index 1;
        // any other layout fails here with a cast or index exception.
        List<?> params = getInput();
        this.schemaDto = (XMLMetadataStage.SchemaDto) params.get(0);
        this.schemaValidation = (SchemaIntegrityStage.SchemaValidationResult) params.get(1);
        List<StepResult> results = new ArrayList<>();
        ElementResult.Type type = runSteps(results);
        // The message is built from the last collected result, which assumes runSteps added at
        // least one; an empty list throws IndexOutOfBoundsException.
        StepResult lastResult = results.get(results.size() - 1);
        String message = getResultMessage(type, lastResult, "All items are valid",
                "Some items are not valid");
        // The schema DTO is passed on unchanged as this stage's output.
        return new SimpleStageResult(type, message, List.of(schemaDto), results);
    }

    /**
     * Warns for each datatree whose id is not the parent item id of any view.
     */
    private class DatatreeWithoutView extends AbstractStep<Void> {

        public DatatreeWithoutView(String name, boolean critical) {
            super(name, critical);
        }

        @Override
        public StepResult execute() {
            List<XMLMetadataStage.IjcSchemaDtoInfo<DataTreeInfo>> datatrees = schemaDto.datatrees;
            // With no datatrees or no views, the step returns a single failure instead of one
            // warning per datatree.
            if (datatrees.isEmpty()) {
                return SimpleStepResult.failResult("No datatrees to validate", schemaDto);
            }
            List<XMLMetadataStage.IjcCustomItemsDtoInfo<ViewConfigInfo>> views = schemaDto.views;
            if (views.isEmpty()) {
                return SimpleStepResult.failResult("No views to validate", schemaDto);
            }
            // Parent ids go into a set so each datatree needs one lookup. Example: views whose
            // parents are D1, D1 and D3 give {D1, D3}, and datatrees D1, D2 and D3 produce one
            // warning, for D2.
            Set<String> datatreesWithView = new HashSet<>();
            for (XMLMetadataStage.IjcCustomItemsDtoInfo<ViewConfigInfo> dtoInfo : views) {
                String datatreeId = dtoInfo.info.getParentItemId();
                datatreesWithView.add(datatreeId);
            }
            ListStepResult listResult = new ListStepResult();
            // Progress is reported once per datatree, whether or not it gets a warning.
            setChecksTotal(datatrees.size());
            int check = 0;
            for (XMLMetadataStage.IjcSchemaDtoInfo<DataTreeInfo> dtoInfo : datatrees) {
                check++;
                DataTreeInfo datatree = dtoInfo.info;
                if (!datatreesWithView.contains(datatree.getId())) {
                    listResult.addResult(ElementResult.Type.WARNING,
                            "No views found for datatree '"
                                    + datatree.getName() + "', id " + datatree.getId());
                }
                finishedCheck(check);
            }
            return listResult;
        }
    }

    /**
     * Warns for each entity that no datatree reaches through its root, its child-vertex
     * relationships, or the calculated custom fields on those entities.
     */
    private class EntityWithoutDatatree extends AbstractStep<Void> {

        public EntityWithoutDatatree(String name, boolean critical) {
            super(name, critical);
        }

        @Override
        public StepResult execute() {
            List<XMLMetadataStage.IjcSchemaDtoInfo<AbstractEntityInfo<?, ?>>> entities = schemaDto.entities;
            if (entities.isEmpty()) {
                return SimpleStepResult.failResult("No entities to validate", schemaDto);
            }
            List<XMLMetadataStage.IjcSchemaDtoInfo<DataTreeInfo>> datatrees = schemaDto.datatrees;
            if (datatrees.isEmpty()) {
                return SimpleStepResult.failResult("No datatrees to validate", schemaDto);
            }
            List<XMLMetadataStage.IjcSchemaDtoInfo<RelationshipInfo>> rels = schemaDto.relationships;
            // With no relationships the step succeeds without checking any entity, even though
            // datatree roots alone could still leave entities unused.
            if (rels.isEmpty()) {
                return SimpleStepResult.successResult("No relationships to validate", schemaDto);
            }
            List<RelationshipInfo> relationships = rels.stream().map(r -> r.info).toList();
            Set<String> entityIds = new LinkedHashSet<>();
            for (XMLMetadataStage.IjcSchemaDtoInfo<DataTreeInfo> dtoInfo : datatrees) {
                DataTreeInfo datatree = dtoInfo.info;
                // The union over all datatrees; an entity counts as used if any one datatree
                // reaches it. A custom field type that is neither calculated nor an extension
                // throws IllegalStateException here.
                entityIds.addAll(ValidatorUtils.collectEntityIds(datatree, relationships, schemaDto.customFields));
            }
            ListStepResult listResult = new ListStepResult();
            setChecksTotal(entities.size());
            int check = 0;
            for (XMLMetadataStage.IjcSchemaDtoInfo<AbstractEntityInfo<?, ?>> dtoInfo : entities) {
                check++;
                AbstractEntityInfo<?, ?> entity = dtoInfo.info;
                // Example: datatrees reach {E1, E2} and the entities are E1, E2 and E3, so only E3
                // gets a warning.
                if (!entityIds.contains(entity.getId())) {
                    listResult.addResult(ElementResult.Type.WARNING,
                        "No datatree uses entity '"
                                + entity.getName() + "', id " + entity.getId());
                }
                finishedCheck(check);
            }
            return listResult;
        }
    }

    /**
     * Collects the entities of every datatree, subtracts the entities whose fields appear in that
     * datatree's views, and warns for what remains across all datatrees.
     */
    private class EntityInDatatreeNotUsedInView extends AbstractStep<Void> {

        public EntityInDatatreeNotUsedInView(String name, boolean critical) {
            super(name, critical);
        }

        @Override
        public StepResult execute() {
            List<XMLMetadataStage.IjcSchemaDtoInfo<AbstractEntityInfo<?, ?>>> entities = schemaDto.entities;
            if (entities.isEmpty()) {
                return SimpleStepResult.failResult("No entities to validate", schemaDto);
            }
            List<XMLMetadataStage.IjcSchemaDtoInfo<DataTreeInfo>> datatrees = schemaDto.datatrees;
            if (datatrees.isEmpty()) {
                return SimpleStepResult.failResult("No datatrees to validate", schemaDto);
            }
            List<XMLMetadataStage.IjcSchemaDtoInfo<RelationshipInfo>> rels = schemaDto.relationships;
            if (rels.isEmpty()) {
                return SimpleStepResult.successResult("No relationships to validate", schemaDto);
            }
            List<RelationshipInfo> relationships = rels.stream().map(r -> r.info).toList();
            ListStepResult listResult = new ListStepResult();
            // Progress here counts datatrees, not entities.
            setChecksTotal(datatrees.size());
            int check = 0;
            Set<String> allDatatreeEntities = new LinkedHashSet<>();
            Set<String> allViewEntities = new LinkedHashSet<>();
            for (XMLMetadataStage.IjcSchemaDtoInfo<DataTreeInfo> dtoInfo : datatrees) {
                check++;
                DataTreeInfo datatree = dtoInfo.info;
                String datatreeId = datatree.getId();
                Set<String> datatreeEntities = ValidatorUtils.collectEntityIds(datatree, relationships,
                        schemaDto.customFields);
                allDatatreeEntities.addAll(datatreeEntities);
                // Only views parented by this datatree that carry a non-null view object are
                // scanned; a view whose object is null contributes no fields.
                List<XMLMetadataStage.IjcCustomItemsDtoInfo<ViewConfigInfo>> dtViews = schemaDto.views.stream()
                        .filter(vdi -> datatreeId.equals(vdi.info.getParentItemId()) && vdi.view != null)
                        .toList();
                Set<FieldReference> viewFields = new LinkedHashSet<>();
                for (XMLMetadataStage.IjcCustomItemsDtoInfo<ViewConfigInfo> dtView : dtViews) {
                    Set<FieldReference> usedFields = WidgetUtils.findUsedFields(dtView.view);
                    viewFields.addAll(usedFields);
                }
                Set<String> viewEntities = new LinkedHashSet<>();
                // Each field found in a widget counts its owning entity as used by a view.
                for (FieldReference viewField : viewFields) {
                    viewEntities.add(viewField.getEntityId());
                }
                // Calculated custom fields on view entities add both ends of each relationship
                // they use, so an entity reached only through such a field also counts as used.
                List<XMLMetadataStage.IjcCustomItemsDtoInfo<AbstractFieldInfo<?>>> viewCustomFields = new ArrayList<>();
                for (XMLMetadataStage.IjcCustomItemsDtoInfo<AbstractFieldInfo<?>> customField : schemaDto.customFields) {
                    if (viewEntities.contains(customField.dto.getParentId())) {
                        viewCustomFields.add(customField);
                    }
                }
                Set<String> referencedEntityIds = ValidatorUtils.collectEntityIds(viewCustomFields, relationships);
                viewEntities.addAll(referencedEntityIds);
                allViewEntities.addAll(viewEntities);
                finishedCheck(check);
            }
            // The subtraction happens only after all datatrees are processed, so an entity shown
            // in a view of any datatree is never reported, even if the views of another datatree
            // that contains it do not use it. Example: datatree entities {E1, E2, E3} minus view
            // entities {E1, E3} leaves E2.
            allDatatreeEntities.removeAll(allViewEntities);
            if (!allDatatreeEntities.isEmpty()) {
                List<AbstractEntityInfo<?, ?>> entityInfos = entities.stream()
                        .map(e -> e.info)
                        .collect(Collectors.toList());
                for (String entityId : allDatatreeEntities) {
                    AbstractEntityInfo<?, ?> entity =
                            XMLMetadataStage.findItem(entityInfos, entityId);
                    // An id with no matching entity in the schema produces no warning.
                    if (entity != null) {
                        listResult.addResult(ElementResult.Type.WARNING,
                                "Datatree entity '" + entity.getName() + "', id " + entity.getId()
                                        + " isn't used in any view");
                    }
                }
            }
            return listResult;
        }
    }

    /**
     * Finds datatrees whose root and every child-vertex relationship lead only to entities flagged
     * as having no database table or view. For each such datatree it reports one FAILURE that
     * lists those entities and relationships, plus any views, queries, lists and scripts parented
     * by the datatree and a count of its datatree sorts.
     */
    private class UnusedEntityClusters extends AbstractStep<Void> {

        public UnusedEntityClusters(String name, boolean critical) {
            super(name, critical);
        }

        @Override
        public StepResult execute() {
            if (schemaValidation.entities == null) {
                return SimpleStepResult.failResult("No entities to validate", schemaValidation);
            }
            List<XMLMetadataStage.IjcSchemaDtoInfo<DataTreeInfo>> datatreeDtoInfos = schemaDto.datatrees;
            if (datatreeDtoInfos.isEmpty()) {
                return SimpleStepResult.failResult("No datatrees to validate", schemaDto);
            }
            // Only an explicit false counts; entities whose tableOrViewExists is null are treated
            // as not missing.
            List<String> entityIds = schemaValidation.entities.stream()
                    .filter(ev -> ev.tableOrViewExists != null && !ev.tableOrViewExists)
                    .map(ev -> ev.id)
                    .toList();
            if (entityIds.isEmpty()) {
                return SimpleStepResult.successResult("All entities are correct", schemaValidation);
            }
            List<RelationshipInfo> relationships = new ArrayList<>();
            for (XMLMetadataStage.IjcSchemaDtoInfo<RelationshipInfo> rel : schemaDto.relationships) {
                RelationshipInfo relInfo = rel.info;
                // A relationship is kept only when both of its ends lack a table, so any vertex
                // that crosses to an entity with a table drops out of the filtered list.
                if (entityIds.contains(relInfo.getSrcEntityId())
                        && entityIds.contains(relInfo.getDstEntityId())) {
                    relationships.add(relInfo);
                }
            }
            List<DataTreeInfo> datatrees = new ArrayList<>();
            for (XMLMetadataStage.IjcSchemaDtoInfo<DataTreeInfo> dtoInfo : datatreeDtoInfos) {
                DataTreeInfo datatree = dtoInfo.info;
                String rootEntityId = datatree.getEntityId();
                if (!entityIds.contains(rootEntityId)) {
                    // root node must be unused
                    continue;
                }
                List<DataTreeInfo.ChildVertexDTO> childVertices = datatree.getChildVertices();
                // Example: root E1 lacks a table and its child vertex uses R1 from E1 to E2, where
                // E2 has a table. R1 was filtered out, the lookup fails, and the datatree is not
                // reported.
                if (verifyChildVertices(childVertices, relationships)) {
                    datatrees.add(datatree);
                }
            }
            if (datatrees.isEmpty()) {
                return SimpleStepResult.successResult("All datatrees are correct", schemaValidation);
            }
            List<AbstractEntityInfo<?, ?>> entities = schemaDto.entities.stream()
                    .map(dto -> dto.info)
                    .collect(Collectors.toList());
            ListStepResult listResult = new ListStepResult();
            for (DataTreeInfo datatree : datatrees) {
                String datatreeId = datatree.getId();
                StringBuilder sb = new StringBuilder("Datatree '")
                        .append(datatree.getName()).append("', id ").append(datatreeId);
                // Resolved against the filtered relationships; because verifyChildVertices already
                // found every vertex relationship there, all the listed entities lack a table.
                Set<String> datatreeEntityIds = ValidatorUtils.collectVertexEntityIds(datatree, relationships);
                sb.append("\n    has only entities without DB table/view [");
                // Ids with no matching entity are dropped from the list rather than printed.
                sb.append(listItems(datatreeEntityIds, id -> XMLMetadataStage.findItem(entities, id)));
                sb.append("]");
                Set<String> relIds = ValidatorUtils.collectRelationshipIds(datatree.getChildVertices());
                if (!relIds.isEmpty()) {
                    sb.append("\n    with relationships [");
                    sb.append(listItems(relIds, id -> XMLMetadataStage.findItem(relationships, id)));
                    sb.append("]");
                }
                // Each section is appended only when something matches this datatree, so the
                // message lists only the kinds of dependent items that exist.
                if (!schemaDto.views.isEmpty()) {
                    List<ViewConfigInfo> views = schemaDto.views.stream()
                            .map(v -> v.info)
                            .filter(vi -> datatreeId.equals(vi.getParentItemId()))
                            .toList();
                    if (!views.isEmpty()) {
                        sb.append("\n    with views [");
                        sb.append(listItems(views));
                        sb.append("]");
                    }
                }
                if (!schemaDto.queries.isEmpty()) {
                    List<QueryInfo> queries = schemaDto.queries.stream()
                            .map(q -> q.info)
                            .filter(qi -> datatreeId.equals(qi.getParentItemId()))
                            .toList();
                    if (!queries.isEmpty()) {
                        sb.append("\n    with queries [");
                        sb.append(listItems(queries));
                        sb.append("]");
                    }
                }
                if (!schemaDto.lists.isEmpty()) {
                    List<ListInfo> lists = schemaDto.lists.stream()
                            .map(l -> l.info)
                            .filter(li -> datatreeId.equals(li.getParentItemId()))
                            .toList();
                    if (!lists.isEmpty()) {
                        sb.append("\n    with lists [");
                        sb.append(listItems(lists));
                        sb.append("]");
                    }
                }
                if (!schemaDto.scripts.isEmpty()) {
                    List<ScriptInfo> scripts = schemaDto.scripts.stream()
                            .map(s -> s.info)
                            .filter(si -> datatreeId.equals(si.getParentItemId()))
                            .toList();
                    if (!scripts.isEmpty()) {
                        sb.append("\n    with scripts [");
                        sb.append(listItems(scripts));
                        sb.append("]");
                    }
                }
                if (!schemaDto.datatreeSorts.isEmpty()) {
                    List<IjcItemInventoryDto> datatreeSorts = schemaDto.datatreeSorts.stream()
                            .map(ds -> ds.dto)
                            .filter(dto -> datatreeId.equals(dto.getItemId()))
                            .toList();
                    if (!datatreeSorts.isEmpty()) {
                        // Sorts are matched on getItemId rather than on a parent item id, and only
                        // their count is printed.
                        sb.append("\n    with ").append(datatreeSorts.size()).append(" datatree sort(s)");
                    }
                }
                listResult.addResult(ElementResult.Type.FAILURE, sb.toString());
            }
            return listResult;
        }

        /**
         * Resolves each id through the given lookup, drops ids that resolve to null, then formats
         * the rest.
         */
        private static String listItems(Collection<String> ids,
                                        Function<String, ? extends ItemPersistentInfo> idToItem) {
            List<? extends ItemPersistentInfo> items = ids.stream()
                    .map(idToItem)
                    .filter(item -> item != null)
                    .toList();
            return listItems(items);
        }

        /**
         * Example: items A with id 1 and B with id 2 give "'A', id 1 | 'B', id 2"; an empty
         * collection gives an empty string.
         */
        private static String listItems(Collection<? extends ItemPersistentInfo> itemInfos) {
            List<String> lst = itemInfos.stream()
                    .map(item -> "'" + item.getName() + "', id " + item.getId())
                    .toList();
            return String.join(" | ", lst);
        }

        /**
         * Depth-first walk that returns false at the first vertex at any depth whose relationship
         * id is not in the list; a datatree with no child vertices passes.
         */
        private static boolean verifyChildVertices(List<DataTreeInfo.ChildVertexDTO> childVertices,
                                                   List<RelationshipInfo> relationships) {
            if (childVertices.isEmpty()) {
                return true;
            }
            for (DataTreeInfo.ChildVertexDTO vertex : childVertices) {
                RelationshipInfo rel = XMLMetadataStage.findItem(relationships, vertex.getRelationshipId());
                if (rel == null) {
                    return false;
                }
                if (!verifyChildVertices(vertex.getChildVertices(), relationships)) {
                    return false;
                }
            }
            return true;
        }
    }
}
