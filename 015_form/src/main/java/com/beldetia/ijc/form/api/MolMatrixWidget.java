package com.beldetia.ijc.form.api;

import com.beldetia.ijc.commons.datarequest.api.FieldReference;
import com.beldetia.ijc.form.api.renderers.Renderer;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.List;

/**
 * MolMatrixWidget presents a structure field of the records in a matrix of cells, optionally with
 * extra fields.
 */
public final class MolMatrixWidget extends AbstractSingleFieldWidgetWithRenderer {

  public static final int DEFAULT_COLUMNS_COUNT = 4;
  public static final int DEFAULT_CELL_HEIGHT = 80;

  /**
   * New widgets start with 4 columns of cells 80 high over the current results. The setters accept
   * any int.
   */
  private int cellHeight = DEFAULT_CELL_HEIGHT;
  private int columnsCount = DEFAULT_COLUMNS_COUNT;

  private DatasetType datasetType = DatasetType.CURRENT_RESULTS;

  /**
   * addExtraField appends to extraFields and extraFieldsRenderers together, and clearExtraFields
   * empties both. Through those two methods the lists stay the same length. extraFieldsIds is read
   * only by getExtraFieldId.
   */
  private final List<FieldReference> extraFields = Lists.newArrayList();
  private final List<String> extraFieldsIds = Lists.newArrayList();
  private final List<Renderer> extraFieldsRenderers = Lists.newArrayList();


  public MolMatrixWidget() {
    super(WidgetTypeId.MOL_MATRIX_WIDGET.getTypeId());
  }

  public int getCellHeight() {
    return this.cellHeight;
  }

  public void setCellHeight(final int cellHeight) {
    this.cellHeight = cellHeight;
  }

  public int getColumnsCount() {
    return this.columnsCount;
  }

  public void setColumnsCount(final int columnsCount) {
    this.columnsCount = columnsCount;
  }

  public DatasetType getDatasetType() {
    return this.datasetType;
  }

  public void setDatasetType(final DatasetType datasetType) {
    this.datasetType = datasetType;
  }

  /**
   * Gets the extra molecule field ID.
   * 
   * @return the ID of the extra molecule field
   * @deprecated use {@link #getExtraFields()}
   */
  @Deprecated
  public String getExtraFieldId() {
    // Iterables.getFirst returns null on an empty list, so this is null until an id is set.
    return Iterables.getFirst(this.extraFieldsIds, null);
  }

  /**
   * Sets the ID of the extra molecule field.
   * 
   * @param extraFieldId ID of the extra molecule field to set
   * @deprecated use {@link #addExtraField(FieldReference, Renderer)}
   */
  @Deprecated
  public void setExtraFieldId(final String extraFieldId) {
    // Replaces every stored id with this single one. A null id is stored as given.
    this.extraFieldsIds.clear();
    this.extraFieldsIds.add(extraFieldId);
  }

  /**
   * Gets the name of the extra molecule field this matrix widget will present.
   * 
   * @return the {@link FieldReference} of the extra molecule field
   * @deprecated use {@link #getExtraFields()}
   */
  @Deprecated
  public FieldReference getExtraField() {
    // Null when no extra field has been added.
    return Iterables.getFirst(this.extraFields, null);
  }

  /**
   * Sets the given molecule typed field the extra one needed to be displayed by this widget. Note,
   * that only a single value of a query column is supported.
   * 
   * @param extraField need to present alongside the first one
   */
  public void setExtraField(final FieldReference extraField) {
    // Replaces all extra fields with this one entry, null included, and leaves
    // extraFieldsRenderers unchanged. getFields drops a null entry.
    this.extraFields.clear();
    this.extraFields.add(extraField);
  }

  /**
   * Gets the extra field renderer this matrix widget will present.
   * 
   * @return the {@link Renderer} of the extra molecule field
   * @deprecated use {@link #getExtraFieldsRenderers()}
   */
  @Deprecated
  public Renderer getExtraFieldRenderer() {
    // Null when no renderer has been added.
    return Iterables.getFirst(this.extraFieldsRenderers, null);
  }

  /**
   * Sets the given renderer to the extra molecule field, which needed to be presented by this
   * widget.
   * 
   * @param extraFieldRenderer to present the extra field
   * @deprecated use {@link #addExtraField(FieldReference, Renderer)}
   */
  @Deprecated
  public void setExtraFieldRenderer(final Renderer extraFieldRenderer) {
    // Replaces all extra renderers with this single one and leaves extraFields unchanged.
    this.extraFieldsRenderers.clear();
    this.extraFieldsRenderers.add(extraFieldRenderer);
  }

  /**
   * Get the main structure renderer used to render the structures of this matrix widget.
   * 
   * @return the structure renderer of this matrix widget
   * @deprecated Use {@link #getRenderer}
   */
  @Deprecated
  public Renderer getStructureRenderer() {
    return getRenderer();
  }

  /**
   * Set the structure renderer in order to override the default settings of this matrix widget.
   * 
   * @param structureRenderer the renderer to set on this widget
   * @deprecated Use {@link #setRenderer(Renderer)}
   */
  @Deprecated
  public void setStructureRenderer(final Renderer structureRenderer) {
    setRenderer(structureRenderer);
  }

  @Override
  public List<? extends FieldReference> getFields() {
    // Order is inherited fields, then extra fields, then the field taken from each renderer, and a
    // duplicate keeps its first position. Null from any source, such as a null extractCFField
    // result, is removed at the end.
    final LinkedHashSet<FieldReference> fields = Sets.newLinkedHashSet(super.getFields());
    fields.addAll(this.extraFields);
    for (Renderer r: extraFieldsRenderers) {
      fields.add(extractCFField(r));
    }
    fields.remove(null);
    return ImmutableList.copyOf(fields);
  }

  public List<? extends FieldReference> getExtraFields() {
    // Immutable snapshot; later changes to the widget do not show in it.
    return ImmutableList.copyOf(this.extraFields);
  }

  /**
   * Add an extra molecule field to this matrix widget, which needed to be presented in addition to
   * the main structure this widget presents.
   * 
   * @param extraField the extra molecule field
   * @param extraFieldRenderer renderer for the extra field to present it in a compatible way with
   *        the main structure
   */
  public void addExtraField(final FieldReference extraField,
      final Renderer extraFieldRenderer) {
    // A pair with either side null is ignored without error, so the two lists grow only together.
    if (extraField == null || extraFieldRenderer == null) {
      return;
    }
    this.extraFields.add(extraField);
    this.extraFieldsRenderers.add(extraFieldRenderer);
  }

  /**
   * Clear extra fields and all related fields and renderers.
   */
  public void clearExtraFields() {
    this.extraFields.clear();
    this.extraFieldsRenderers.clear();
  }

  /**
   * Get the renderers of the extra fields of the matrix widget.
   * 
   * @return a list of the renderers of the extra fields
   */
  public List<? extends Renderer> getExtraFieldsRenderers() {
    return ImmutableList.copyOf(this.extraFieldsRenderers);
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }

    final MolMatrixWidget other = (MolMatrixWidget) obj;
    return super.equals(obj)
        && Objects.equal(this.cellHeight, other.cellHeight)
        && Objects.equal(this.columnsCount, other.columnsCount)
        && Objects.equal(this.datasetType, other.datasetType)
        && Objects.equal(this.extraFields, other.extraFields)
        && Objects.equal(this.extraFieldsRenderers, other.extraFieldsRenderers);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(super.hashCode(), this.cellHeight, this.columnsCount, this.datasetType,
        this.extraFields, this.extraFieldsRenderers);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("cellHeight", this.cellHeight)
        .add("columnsCount", this.columnsCount)
        .add("datasetType", this.datasetType)
        .add("extraFields", this.extraFields)
        .add("extraFieldsRenderers", this.extraFieldsRenderers)
        .addValue(super.toString())
        .toString();
  }

}
