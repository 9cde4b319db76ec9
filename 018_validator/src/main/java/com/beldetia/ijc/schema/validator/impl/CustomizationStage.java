/*
 * Validates the user customizations stored with a schema: the schema init script, Groovy scripts
 * attached to the schema or its datatrees, button scripts and script hooks inside views, extension
 * field handlers, whether view sharing matches the sharing of the fields a view shows, and the
 * owners of custom items. The stage's execute takes a SchemaDto from its input and keeps it in a
 * field, and every inner step class reads that shared field. So the steps are only meaningful once
 * execute has run. Each step returns a StepResult, and the stage's overall type and message are
 * built from the collected results.
 */
package com.beldetia.ijc.schema.validator.impl;

import com.beldetia.ijc.commons.datarequest.api.FieldReference;
import com.beldetia.ijc.db.dao.schema.api.IjcUserDto;
import com.beldetia.ijc.form.api.AbstractWidget;
import com.beldetia.ijc.form.api.ButtonWidget;
import com.beldetia.ijc.form.api.View;
import com.beldetia.ijc.form.api.util.WidgetUtils;
import com.beldetia.ijc.form.api.util.WidgetsCollection;
import com.beldetia.ijc.schema.validator.api.AbstractStage;
import com.beldetia.ijc.schema.validator.api.AbstractStep;
import com.beldetia.ijc.schema.validator.api.ElementResult;
import com.beldetia.ijc.schema.validator.api.ElementResult.Type;
import com.beldetia.ijc.schema.validator.api.Stage;
import com.beldetia.ijc.schema.validator.api.StageResult;
import com.beldetia.ijc.schema.validator.api.StepResult;
import com.beldetia.ijc.schema.validator.impl.XMLMetadataStage.IjcCustomItemsDtoInfo;
import com.beldetia.ijc.schema.validator.impl.XMLMetadataStage.SchemaDto;
import com.google.common.base.Optional;
import com.im.commons.sharing.DFSharing;
import com.im.df.impl.db.field.extension.ExtensionField;
import com.im.df.impl.db.field.extension.ExtensionFieldHandler;
import com.im.df.impl.db.field.extension.ExtensionFieldInfo;
import com.im.ijc.scripting.api.Script;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.DataTreeInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.ListInfo;
import com.im.ijcs.api.ddl.dto.PropInfo;
import com.im.ijcs.api.ddl.dto.QueryInfo;
import com.im.ijcs.api.ddl.dto.SchemaInfo;
import com.im.ijcs.api.ddl.dto.ScriptInfo;
import com.im.ijcs.api.ddl.dto.ScriptXml;
import com.im.ijcs.api.ddl.dto.ViewConfigInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Stage over a raw input list whose first element must be the SchemaDto to check. Its seven steps
 * are registered in the constructor, each with critical set to false.
 */
public class CustomizationStage extends AbstractStage<List<?>> {

    private static final Logger LOG = Logger.getLogger(CustomizationStage.class.getName());

    /**
     * Shared state for all inner steps: null until execute assigns it from the input, then read
     * through the enclosing instance by every step.
     */
    private SchemaDto schemaDto;

    public CustomizationStage(String name) {
        super(name);
        initSteps();
    }

    @Override
    public Stage duplicate() {
        // Builds a fresh stage with the same name and newly registered steps; schemaDto is not
        // carried over, since the next execute assigns it again.
        return new CustomizationStage(getName());
    }

    private void initSteps() {
        addStep(new GroovyScriptSchemaInit("Groovy script for schema init", false));
        addStep(new GroovyScriptsSchemaDatatree("Groovy scripts for schema/datatree", false));
        addStep(new GroovyScriptsButton("Groovy scripts for button widgets", false));
        addStep(new GroovyScriptHooks("Groovy scripts for widget hooks", false));
        addStep(new ExtensionFieldHandlers("Extension field handlers", false));
        addStep(new ViewSharing("View sharing", false));
        addStep(new CustomItemOwner("Custom item owner", false));
    }

    @Override
    public StageResult execute() {
        List<?> params = getInput();
        // An empty input list throws IndexOutOfBoundsException here, and any first element that is
        // not a SchemaDto throws ClassCastException.
        schemaDto = (SchemaDto)params.get(0);

        List<StepResult> results = new ArrayList<>();
        
        ElementResult.Type type = runSteps(results);

        // Relies on runSteps having added at least one result; with an empty list this index would
        // be -1.
        StepResult lastResult = results.get(results.size() - 1);
        String message = getResultMessage(type, lastResult,
                "Customizations are valid", "Customizations are not valid");
        // The stage result carries the same schemaDto as its value together with every step
        // result.
        return new SimpleStageResult(type, message, schemaDto, results);
    }

    /**
     * Compiles the schema-level init script stored as an x-attribute of the schema info, or
     * succeeds when there is none.
     */
    private class GroovyScriptSchemaInit extends AbstractStep<Void> {

        public GroovyScriptSchemaInit(String name, boolean critical) {
            super(name, critical);
        }

        @Override
        public StepResult execute() {
            String content = null;
            List<PropInfo> xattr = schemaDto.schema.info.getXAttributes();
            for (PropInfo propInfo : xattr) {
                // The first attribute with this name wins because of the break, so any later
                // duplicate is never checked.
                if ("XATTR_SCHEMA_INIT_SCRIPT".equals(propInfo.getName())) {
                    content = propInfo.getValue();
                    break;
                }
            }
            // Only a missing attribute counts as "no script"; a present but empty value is still
            // passed to Script for validation.
            if (content == null) {
                return SimpleStepResult.successResult("No script to validate", schemaDto);
            } else {
                Script source = Script.newInstance(content, "Schema init");
                Optional<String> errors = source.validate();
                if (errors.isPresent()) {
                    return SimpleStepResult.failResult("Schema init script failed to compile: " + errors.get(), schemaDto);
                } else {
                    return SimpleStepResult.successResult("Schema init script is valid", schemaDto);
                }
            }
        }
    }

    /**
     * Checks every stored script item: its XML must unmarshal, declare the Groovy mime type, have
     * content, and point to the schema or a known datatree as parent, before the source is parsed.
     */
    private class GroovyScriptsSchemaDatatree extends AbstractStep<Void> {

        public GroovyScriptsSchemaDatatree(String name, boolean critical) {
            super(name, critical);
        }

        @Override
        public StepResult execute() {
            // With no scripts the step succeeds at once, so no progress total is set.
            if (schemaDto.scripts.isEmpty()) {
                return SimpleStepResult.successResult("No scripts to validate", schemaDto);
            }

            // Datatree infos are pulled out once so findItem can resolve each script's parent id
            // against them.
            List<DataTreeInfo> datatrees = schemaDto.datatrees.stream()
                    .map(tree -> tree.info)
                    .collect(Collectors.toList());

            ListStepResult listResult = new ListStepResult();

            // Progress runs from 1 to the number of scripts, and every early continue below calls
            // finishedCheck first so each script is still counted.
            setChecksTotal(schemaDto.scripts.size());

            int check = 0;
            for (IjcCustomItemsDtoInfo<ScriptInfo> script : schemaDto.scripts) {
                check++;

                String config = script.info.getConfig();
                // A null result means the config could not be read as ScriptXml; the raw config is
                // put into the message for diagnosis.
                ScriptXml scriptXml = InfoUtils.unmarshall(config, ScriptXml.class);
                if (scriptXml == null) {
                    listResult.addResult(Type.FAILURE,
                            "Could not read script '" + script.info.getName() + "', id " + script.info.getId() + " from xml:\n" + config);
                    finishedCheck(check);
                    continue;
                }
                String mimeType = scriptXml.getMimeType();
                // Only the exact mime type "text/ijc-groovy" is accepted; a null mime type also
                // fails here and is printed as "null".
                if (!"text/ijc-groovy".equals(mimeType)) {
                    listResult.addResult(Type.FAILURE,
                            "Only Groovy scripts supported, got " + mimeType + " mime type for script '" + script.info.getName() + "', id " + script.info.getId());
                    finishedCheck(check);
                    continue;
                }
                String content = scriptXml.getContent();
                if (content == null || content.isEmpty()) {
                    listResult.addResult(Type.FAILURE,
                            "No source to compile in script '" + script.info.getName() + "', id " + script.info.getId());
                    finishedCheck(check);
                    continue;
                }

                // getParentItemId must not be null, because equals is called on it; the schema id
                // is tried first, then the datatree list.
                String parentId = script.info.getParentItemId();
                String parent = null;
                SchemaInfo schemaInfo = schemaDto.schema.info;
                if (parentId.equals(schemaInfo.getId())) {
                    parent = "schema '" + schemaInfo.getName() + "', id " + schemaInfo.getId();
                } else {
                    DataTreeInfo dtInfo = XMLMetadataStage.findItem(datatrees, parentId);
                    if (dtInfo != null) {
                        parent = "datatree '" + dtInfo.getName() + "', id " + dtInfo.getId();
                    }
                }
                // A parent that matches neither the schema nor any datatree is reported, and the
                // source is not compiled.
                if (parent == null) {
                    listResult.addResult(Type.FAILURE,
                            "No parent id " + parentId + " found for script '" + script.info.getName() + "', id " + script.info.getId());
                    finishedCheck(check);
                    continue;
                }

                Script source = Script.newInstance(content, script.info.getName());
                // This step calls parse, while the other script steps in this stage call validate.
                Optional<String> errors = source.parse();
                if (errors.isPresent()) {
                    listResult.addResult(Type.FAILURE,
                        "Script '" + script.info.getName() + "', id " + script.info.getId() + " for " + parent + " failed to compile: " + errors.get());
                }

                finishedCheck(check);
            }
            
            return listResult;
        }
    }

    /**
     * Compiles the script of every ButtonWidget found in each view, reporting failures with the
     * view and, if any, its datatree.
     */
    private class GroovyScriptsButton extends AbstractStep<Void> {

        public GroovyScriptsButton(String name, boolean critical) {
            super(name, critical);
        }

        @Override
        public StepResult execute() {
            // Unlike the script and extension-field steps, an empty view list is reported as a
            // failure result, not a success.
            if (schemaDto.views.isEmpty()) {
                return SimpleStepResult.failResult("No views and button widgets to validate", schemaDto);
            }

            List<DataTreeInfo> datatrees = schemaDto.datatrees.stream()
                    .map(tree -> tree.info)
                    .collect(Collectors.toList());

            ListStepResult listResult = new ListStepResult();

            // One progress check per view, whatever the number of buttons it holds.
            setChecksTotal(schemaDto.views.size());

            int check = 0;
            for (IjcCustomItemsDtoInfo<ViewConfigInfo> dtoInfo : schemaDto.views) {
                check++;
                ViewConfigInfo viewInfo = dtoInfo.info;
                View view = dtoInfo.view;
                List<ButtonWidget> buttons = WidgetUtils.findWidgetsOfType(view, ButtonWidget.class);
                for (ButtonWidget button : buttons) {
                    String script = button.getScript();
                    String buttonName = button.getName();
                    // Falls back to the button text so the message has a label when the widget has
                    // no name.
                    if (buttonName == null || buttonName.isEmpty()) {
                        buttonName = button.getText();
                    }
                    Script source = Script.newInstance(script, buttonName);
                    Optional<String> errors = source.validate();
                    if (errors.isPresent()) {
                        // The datatree suffix is only looked up when a compile error has to be
                        // reported.
                        String dt = inDatatree(datatrees, viewInfo.getParentItemId());
                        listResult.addResult(Type.FAILURE,
                            "Script for button '" + buttonName + "' in view '" + viewInfo.getName() + "', id " + viewInfo.getId() +
                                dt + " failed to compile: " + errors.get());
                    }
                }
                finishedCheck(check);
            }
            
            return listResult;
        }
    }
    /**
     * Returns a " in datatree ..." suffix for messages, or an empty string when the id matches no
     * datatree, for example when the view sits directly under the schema.
     */
    private static String inDatatree(List<DataTreeInfo> datatrees, String datatreeId) {
        DataTreeInfo datatree = XMLMetadataStage.findItem(datatrees, datatreeId);
        if (datatree != null) {
            return " in datatree '" + datatree.getName() + "', id " + datatree.getId();
        }
        return "";
    }

    /**
     * Validates, for each view, its default script hooks and then every per-id hook in its script
     * hook map, naming the widget the hook belongs to when reporting errors.
     */
    private class GroovyScriptHooks extends AbstractStep<Void> {

        public GroovyScriptHooks(String name, boolean critical) {
            super(name, critical);
        }

        @Override
        public StepResult execute() {
            // An empty view list gives a failure result, as in the button step.
            if (schemaDto.views.isEmpty()) {
                return SimpleStepResult.failResult("No views to validate", schemaDto);
            }

            List<DataTreeInfo> datatrees = schemaDto.datatrees.stream()
                    .map(tree -> tree.info)
                    .collect(Collectors.toList());
            ListStepResult listResult = new ListStepResult();
            setChecksTotal(schemaDto.views.size());
            int check = 0;
            for (IjcCustomItemsDtoInfo<ViewConfigInfo> viewDto : schemaDto.views) {
                check++;
                String content = viewDto.view.getDefaultScriptHooks();
                // A view without default hooks skips straight to its per-id hooks.
                if (content != null) {
                    Script source = Script.newInstance(content, viewDto.info.getName());
                    Optional<String> errors = source.validate();
                    if (errors.isPresent()) {
                        String dt = inDatatree(datatrees, viewDto.info.getParentItemId());
                        listResult.addResult(Type.FAILURE,
                                "Default script hooks for view '" + viewDto.info.getName() + "', id " + viewDto.info.getId() + dt +
                                " failed to compile: " + errors.get());
                    }
                }
                // Each map key identifies what the hooks belong to: a key equal to the view's own
                // id means the view itself, so no widget label is added.
                for (Map.Entry<String, String> entry : viewDto.view.getScriptHooks().entrySet()) {
                    String id = entry.getKey();
                    content   = entry.getValue();
                    Script source = Script.newInstance(content, "Script hook");
                    Optional<String> errors = source.validate();
                    if (errors.isPresent()) {
                        String widgetName = "";
                        // Otherwise the view's widgets are searched for that id; a match on a
                        // ButtonWidget with id "b1" yields " for ButtonWidget id b1", and no match
                        // leaves the label empty.
                        if (!id.equals(viewDto.info.getId())) {
                            Collection<? extends AbstractWidget> widgets = WidgetsCollection.from(viewDto.view);
                            for (AbstractWidget widget : widgets) {
                                if (id.equals(widget.getId())) {
                                    String clsName = widget.getClass().getSimpleName();
                                    widgetName = " for " + clsName + " id " + widget.getId();
                                    break;
                                }
                            }
                        }
                        String dt = inDatatree(datatrees, viewDto.info.getParentItemId());
                        listResult.addResult(Type.FAILURE,
                            "Script hooks" + widgetName + " in view '" + viewDto.info.getName() + "', id " + viewDto.info.getId() + dt +
                                " failed to compile: " + errors.get());
                    }
                }
                finishedCheck(check);
            }
            return listResult;
        }
    }

    /**
     * Checks that the handler class named by each extension custom field can be found.
     */
    private class ExtensionFieldHandlers extends AbstractStep<Void> {

        public ExtensionFieldHandlers(String name, boolean critical) {
            super(name, critical);
        }

        @Override
        public StepResult execute() {
            // Fields are first selected by ValidatorUtils.isExtension; only those that are also
            // ExtensionFieldInfo instances are checked below, the rest are merely counted.
            List<IjcCustomItemsDtoInfo<AbstractFieldInfo<?>>> extFields = schemaDto.customFields.stream()
                    .filter(cf -> ValidatorUtils.isExtension(cf.info))
                    .collect(Collectors.toList());

            if (extFields.isEmpty()) {
                return SimpleStepResult.successResult("No Extension fields to validate", schemaDto);
            }

            ListStepResult listResult = new ListStepResult();

            setChecksTotal(extFields.size());

            int check = 0;
            for (IjcCustomItemsDtoInfo<AbstractFieldInfo<?>> fieldDto : extFields) {
                check++;
                
                if (fieldDto.info instanceof ExtensionFieldInfo) {
                    ExtensionFieldInfo efi = (ExtensionFieldInfo)fieldDto.info;

                    String handlerClass = efi.getHandlerClass();
                    ExtensionFieldHandler handler = null;
                    // Lookup failures are caught per field, so one broken handler neither stops
                    // the loop nor hides later fields; the exception is also logged at INFO with
                    // its stack trace.
                    try {
                        handler = ExtensionField.findExtensionFieldHandler(handlerClass);
                    } catch (Exception ex) {
                        String msg = "Error finding handler " + handlerClass +
                                " for field '" + efi.getName() + "', id " + efi.getId() +
                                "\n    Exception: " + ex.getClass().getName() + " - " + ex.getMessage();
                        listResult.addResult(Type.FAILURE, msg);
                        LOG.log(Level.INFO, msg, ex);
                        finishedCheck(check);
                        continue;
                    }
                    // A lookup that returns null without throwing is reported separately from a
                    // lookup that threw.
                    if (handler == null) {
                        listResult.addResult(Type.FAILURE, "Could not find extension field handler " +
                                handlerClass + " for field '" + efi.getName() + "', id " + efi.getId());
                    }
                }
                finishedCheck(check);
            }

            return listResult;
        }
    }

    /**
     * Compares each view's sharing with the sharing of the custom fields it uses, flagging fields
     * whose privileges do not cover the view's privileges.
     */
    private class ViewSharing extends AbstractStep<Void> {

        public ViewSharing(String name, boolean critical) {
            super(name, critical);
        }

        @Override
        public StepResult execute() {
            List<IjcCustomItemsDtoInfo<ViewConfigInfo>> views = schemaDto.views;
            if (views.isEmpty()) {
                return SimpleStepResult.failResult("No views to validate", schemaDto);
            }

            List<DataTreeInfo> datatrees = schemaDto.datatrees.stream()
                    .map(dto -> dto.info)
                    .collect(Collectors.toList());

            // Only the schema's custom fields are gathered, so bound fields that are not custom
            // fields are never compared.
            List<AbstractFieldInfo<?>> customFields = schemaDto.customFields.stream()
                    .map(dto -> dto.info)
                    .collect(Collectors.toList());

            ListStepResult listResult = new ListStepResult();

            setChecksTotal(views.size());

            int check = 0;
            for (IjcCustomItemsDtoInfo<ViewConfigInfo> dtoInfo : views) {
                check++;
                ViewConfigInfo viewInfo = dtoInfo.info;
                View view = dtoInfo.view;
                String parentId = viewInfo.getParentItemId();
                DataTreeInfo dti = XMLMetadataStage.findItem(datatrees, parentId);
                String dt = (dti == null) ? "" : " for datatree '" + dti.getName() + "', id " + dti.getId();
                // A view with sharing code 99 is reported as a failure and its fields are not
                // checked.
                int code = viewInfo.getSharing();
                if (99 == code) {
                    listResult.addResult(Type.FAILURE,
                        "View '" + viewInfo.getName() + "', id " + viewInfo.getId() + dt +
                                " has invalid sharing code " + code);
                    finishedCheck(check);
                    continue;
                }
                DFSharing viewSharing = DFSharing.resolveFromCode(code);
                // Every field referenced by the view's widgets is collected; ids that match no
                // custom field are skipped below.
                Set<FieldReference> boundFields = WidgetUtils.findUsedFields(view);
                for (FieldReference boundField : boundFields) {
                    String fieldId = boundField.getFieldId();
                    AbstractFieldInfo<?> field = XMLMetadataStage.findItem(customFields, fieldId);
                    if (field == null) {
                        continue;
                    }
                    code = field.getSharing();
                    // A field whose sharing code is 99 is skipped without a report, unlike a view
                    // with that code.
                    if (99 == code) {
                        continue;
                    }
                    DFSharing fieldSharing = DFSharing.resolveFromCode(code);
                    // The field must hold every privilege the view holds: if the view's privileges
                    // are {P, Q} and the field's are only {P}, a failure is added for that field.
                    if (!fieldSharing.getPrivileges().containsAll(viewSharing.getPrivileges())) {
                        listResult.addResult(Type.FAILURE, "View '" + viewInfo.getName() + "', id " + viewInfo.getId() +
                            dt + " contains field '" + field.getName() + "', id " + field.getId() +
                            " which is not shared. It may be seen by other users as unbound.");
                    }
                }
                finishedCheck(check);
            }
            
            return listResult;
        }
    }

    /**
     * Checks that every script, view, custom field, list and query has an owner that is one of the
     * schema's users.
     */
    private class CustomItemOwner extends AbstractStep<Void> {

        public CustomItemOwner(String name, boolean critical) {
            super(name, critical);
        }

        @Override
        public StepResult execute() {
            // An insertion-ordered set, so duplicate usernames collapse into one entry.
            Set<String> users = new LinkedHashSet<>();
            for (IjcUserDto dto : schemaDto.users) {
                users.add(dto.getUsername());
            }
            // the validator's own user is also accepted as an owner
            users.add("SchemaValidatorAdmin");
            
            // This step sets no progress total, so it reports no per-item checks.
            ListStepResult listResult = new ListStepResult();

            // A null owner fails these checks unless some user has a null username, since the set
            // membership test accepts null.
            for (IjcCustomItemsDtoInfo<ScriptInfo> script : schemaDto.scripts) {
                String owner = script.info.getOwner();
                if (!users.contains(owner)) {
                    listResult.addResult(Type.FAILURE,
                            "Script '" + script.info.getName() + "', id " + script.info.getId() +
                            " has invalid user owner '" + owner + "'");
                }
            }
            for (IjcCustomItemsDtoInfo<ViewConfigInfo> view : schemaDto.views) {
                String owner = view.info.getOwner();
                if (!users.contains(owner)) {
                    listResult.addResult(Type.FAILURE,
                            "View '" + view.info.getName() + "', id " + view.info.getId() +
                            " has invalid user owner '" + owner + "'");
                }
            }
            for (IjcCustomItemsDtoInfo<AbstractFieldInfo<?>> field : schemaDto.customFields) {
                String owner = field.info.getOwner();
                if (!users.contains(owner)) {
                    listResult.addResult(Type.FAILURE,
                            "Custom field '" + field.info.getName() + "', id " + field.info.getId() +
                            " has invalid user owner '" + owner + "'");
                }
            }
            for (IjcCustomItemsDtoInfo<ListInfo> list : schemaDto.lists) {
                String owner = list.info.getOwner();
                if (!users.contains(owner)) {
                    listResult.addResult(Type.FAILURE,
                            "List '" + list.info.getName() + "', id " + list.info.getId() +
                            " has invalid user owner '" + owner + "'");
                }
            }
            for (IjcCustomItemsDtoInfo<QueryInfo> query : schemaDto.queries) {
                String owner = query.info.getOwner();
                if (!users.contains(owner)) {
                    listResult.addResult(Type.FAILURE,
                            "Query '" + query.info.getName() + "', id " + query.info.getId() +
                            " has invalid user owner '" + owner + "'");
                }
            }
            
            return listResult;
        }
    }
}
