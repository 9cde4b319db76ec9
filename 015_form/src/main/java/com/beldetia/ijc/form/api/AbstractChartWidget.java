/*
 * Serves as the base for chart widgets. It registers the chart type id, swaps the inherited titled
 * border for an EMPTY one, and holds which datasets feed the background and foreground layers,
 * plus a positive row cap. equals, hashCode and toString extend the superclass versions with these
 * three values. Two charts are therefore equal only when both the general widget state and the
 * chart settings match.
 */
package com.beldetia.ijc.form.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public abstract class AbstractChartWidget extends AbstractWidget {

    /**
     * Defaults to NONE. The setter does no null check, so null can be stored and is then compared
     * as null in equals.
     */
    private DatasetType backgroundDatasetType = DatasetType.NONE;

    /**
     * Defaults to CURRENT_RESULTS. Like the background type, it accepts null.
     */
    private DatasetType foregroundDatasetType = DatasetType.CURRENT_RESULTS;

    /**
     * Starts at 0, a value the setter itself would reject, so the getter returns 0 until someone
     * calls setMaximumRowsLimit. BoxPlotWidget, for example, calls it with 10000 in its
     * constructor.
     */
    private int maximumRowsLimit;

    public AbstractChartWidget() {
        // The one-argument superclass constructor marks the widget as a non-container.
        super(WidgetTypeId.CHART_WIDGET.getTypeId());
        // A new Border is built for each chart, so no two charts share a border instance. It
        // replaces the TITLE_WITH_SORT default that AbstractWidget installs.
        Border emptyBorder = new Border();
        emptyBorder.setBorderType(Border.BorderType.EMPTY);
        setBorder(emptyBorder);
    }

    public DatasetType getBackgroundDatasetType() {
        return backgroundDatasetType;
    }

    public void setBackgroundDatasetType(final DatasetType backgroundDatasetType) {
        this.backgroundDatasetType = backgroundDatasetType;
    }

    public DatasetType getForegroundDatasetType() {
        return foregroundDatasetType;
    }

    public void setForegroundDatasetType(final DatasetType foregroundDatasetType) {
        this.foregroundDatasetType = foregroundDatasetType;
    }

    public int getMaximumRowsLimit() {
        return maximumRowsLimit;
    }

    public void setMaximumRowsLimit(final int maximumRowsLimit) {
        // Zero or a negative value throws IllegalArgumentException and leaves the stored limit
        // unchanged, so 1 is the smallest accepted cap.
        Preconditions.checkArgument(maximumRowsLimit > 0, "maximumRowsLimit cannot be zero or less");
        this.maximumRowsLimit = maximumRowsLimit;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AbstractChartWidget other = (AbstractChartWidget) obj;
        // super.equals already checks the class and all widget state, so the chart fields are
        // compared only after that passes.
        return super.equals(obj)
                && Objects.equal(this.backgroundDatasetType, other.backgroundDatasetType)
                && Objects.equal(this.foregroundDatasetType, other.foregroundDatasetType)
                && Objects.equal(this.maximumRowsLimit, other.maximumRowsLimit);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), backgroundDatasetType, foregroundDatasetType, maximumRowsLimit);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("backgroundDatasetType", backgroundDatasetType)
                .add("foregroundDatasetType", foregroundDatasetType)
                .add("maximumRowsLimit", maximumRowsLimit)
                .addValue(super.toString())
                .toString();
    }
}
