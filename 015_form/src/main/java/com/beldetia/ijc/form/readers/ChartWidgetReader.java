/*
 * Turns a chart widget element into one of four chart widgets. The choice rests on the name of the
 * settings element and, for box plots, also on its beanClassName attribute. Each chart kind has a
 * method that fills dataset types, row limits, axes and bound fields, with defaults for absent
 * attributes, and readCommonProperties then adds the shared widget properties. Radar charts are
 * built from four parallel lists (fields, names, origins and maxima) that are paired by index. Any
 * other settings element raises an AssertionError.
 */
package com.beldetia.ijc.form.readers;

import com.beldetia.ijc.commons.datarequest.api.FieldReference;
import com.beldetia.ijc.form.api.AbstractWidget;
import com.beldetia.ijc.form.api.BoxPlotWidget;
import com.beldetia.ijc.form.api.DatasetType;
import com.beldetia.ijc.form.api.HistogramWidget;
import com.beldetia.ijc.form.api.RadarChartWidget;
import com.beldetia.ijc.form.api.ScatterPlotWidget;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.List;

import org.dom4j.Element;

final class ChartWidgetReader extends AbstractWidgetReader {

  @Override
  AbstractWidget read(final Element widgetEl, final int formVersion) {
    final Element settingsEl = IjcReaderUtils.getSettingsElement(widgetEl);
    final String settingsName = settingsEl.getName();
    final String beanClassName = settingsEl.attributeValue("beanClassName");
    final AbstractWidget widget;
    // A histogramSettings element yields a HistogramWidget whatever its beanClassName. A
    // simple-bean element counts as a box plot only when its class name matches exactly.
    if (settingsName.equals("scatterPlotSettings")) {
      widget = readScatterPlot(new ScatterPlotWidget(), settingsEl);
    } else if (settingsName.equals("histogramSettings")) {
      widget = readHistogram(new HistogramWidget(), settingsEl);
    } else if (settingsName.equals("radarChartSettings")) {
      widget = readRadar(new RadarChartWidget(), settingsEl);
    } else if (settingsName.equals("simple-bean") && (Objects.equal(beanClassName,
        "com.im.ijc.widgets.chart.boxplot.BoxPlotSettings"))) {
      widget = readBoxPlot(new BoxPlotWidget(), settingsEl);
    } else {
      // Fails the whole read instead of returning null or a partial widget.
      throw new AssertionError("Unknown chart type: <" + settingsName + ">, " + beanClassName);
    }

    // Shared properties are read from the same settings element the chart method used.
    readCommonProperties(widget, widgetEl, settingsEl, formVersion);
    return widget;
  }

  @SuppressWarnings("deprecation")
  private AbstractWidget readScatterPlot(final ScatterPlotWidget chartWidget, final Element el) {

    // Absent dataset types default to background ALL and foreground CURRENT_RESULTS. Box plots and
    // radar charts default the background to NONE instead.
    chartWidget.setBackgroundDatasetType(readDatasetType(el, "backgroundDatasetType", DatasetType.ALL));
    chartWidget.setForegroundDatasetType(readDatasetType(el, "foregroundDatasetType", DatasetType.CURRENT_RESULTS));

    // The row limit defaults to 10000 for scatter, histogram and box plot charts, and to 10 for
    // radar charts.
    chartWidget.setMaximumRowsLimit(IjcReaderUtils.pi(el, "maximumRowsLimit", 10000));

    // An axis field replaces the widget's value only when present, so otherwise the existing field
    // stays.
    final FieldReference xAxisField = IjcReaderUtils.readFieldOrNull(el.element("XField"));
    if (xAxisField != null) {
      chartWidget.setXAxisField(xAxisField);
    }
    chartWidget.setXAxisLabel(el.attributeValue("XAxisLabel"));

    chartWidget.setXAxisStart(IjcReaderUtils.pD(el, "XAxisStart"));
    chartWidget.setXAxisEnd(IjcReaderUtils.pD(el, "XAxisEnd"));
    // The XTickUnit attribute maps to the axis interval, and YTickUnit does the same further down.
    chartWidget.setXAxisInterval(IjcReaderUtils.pD(el, "XTickUnit"));

    chartWidget.setXAxisInverted(IjcReaderUtils.pb(el, "xAxisInverted"));
    chartWidget.setXAxisLogScale(IjcReaderUtils.pb(el, "xAxisLogScale"));

    final FieldReference yAxisField = IjcReaderUtils.readFieldOrNull(el.element("YField"));
    if (yAxisField != null) {
      chartWidget.setYAxisField(yAxisField);
    }
    chartWidget.setYAxisLabel(el.attributeValue("YAxisLabel"));

    chartWidget.setYAxisStart(IjcReaderUtils.pD(el, "YAxisStart"));
    chartWidget.setYAxisEnd(IjcReaderUtils.pD(el, "YAxisEnd"));
    chartWidget.setYAxisInterval(IjcReaderUtils.pD(el, "YTickUnit"));

    chartWidget.setYAxisInverted(IjcReaderUtils.pb(el, "yAxisInverted"));
    chartWidget.setYAxisLogScale(IjcReaderUtils.pb(el, "yAxisLogScale"));

    // The current widget value is the default, so an absent attribute leaves that flag unchanged.
    chartWidget.setHighlightPointsOnMouseOver(IjcReaderUtils.pb(el, "highlightPointsOnMouseOver",
        chartWidget.isHighlightPointsOnMouseOver()));
    chartWidget.setShowTooltip(IjcReaderUtils.pb(el, "showToolTip", chartWidget.isShowTooltip()));

    // A pointSizeField selects SIZE_BY_FIELD and reads its size and value ranges. Without one,
    // points use a fixed size, defaulting to 6.0.
    final FieldReference pointSizeField = IjcReaderUtils.readFieldOrNull(el.element("pointSizeField"));
    if (pointSizeField != null) {
      chartWidget.setPointSizeType(ScatterPlotWidget.PointSize.SIZE_BY_FIELD);
      chartWidget.setPointSizeField(pointSizeField);
      chartWidget.setPointSizeRangeMinimum(IjcReaderUtils.pD(el, "pointSizeRangeMinimum"));
      chartWidget.setPointSizeRangeMaximum(IjcReaderUtils.pD(el, "pointSizeRangeMaximum"));
      chartWidget.setPointSizeValueRangeMinimum(IjcReaderUtils.pD(el, "pointSizeValueRangeMinimum"));
      chartWidget.setPointSizeValueRangeMaximum(IjcReaderUtils.pD(el, "pointSizeValueRangeMaximum"));
      chartWidget.setPointSizeLogScale(IjcReaderUtils.pb(el, "pointSizeLogScale"));
      chartWidget.setPointSizeInverted(IjcReaderUtils.pb(el, "pointSizeInverted"));
    } else {
      chartWidget.setPointSizeType(ScatterPlotWidget.PointSize.FIXED_SIZE);
      chartWidget.setPointSize(IjcReaderUtils.pD(el, "pointSize", 6.0));
    }

    // The category field takes priority. If both fields are present, only category colouring is
    // set and the gradient settings are not read, and if neither is present the mode is
    // NO_COLOURING.
    final FieldReference categoryField = IjcReaderUtils.readFieldOrNull(el.element("categoryField"));
    final FieldReference gradientField = IjcReaderUtils.readFieldOrNull(el.element("gradientField"));
    if (categoryField != null) {
      chartWidget.setPointColouringType(ScatterPlotWidget.PointColouring.CATEGORY_FIELD);
      chartWidget.setCategoryField(categoryField);
    } else {
      if (gradientField != null) {
        chartWidget.setPointColouringType(ScatterPlotWidget.PointColouring.GRADIENT_BY_FIELD);
        chartWidget.setGradientField(gradientField);
        chartWidget.setGradientColorRangeFrom(IjcReaderUtils.readColorFromRootEl(el, "gradientRangeFrom"));
        chartWidget.setGradientColorRangeTo(IjcReaderUtils.readColorFromRootEl(el, "gradientRangeTo"));
        chartWidget.setGradientValueRangeFrom(IjcReaderUtils.pD(el, "gradientValueRangeFrom"));
        chartWidget.setGradientValueRangeTo(IjcReaderUtils.pD(el, "gradientValueRangeTo"));
        chartWidget.setGradientLogScale(IjcReaderUtils.pb(el, "gradientLogScale"));
      } else {
        chartWidget.setPointColouringType(ScatterPlotWidget.PointColouring.NO_COLOURING);
      }
    }

    return chartWidget;
  }

  private AbstractWidget readHistogram(final HistogramWidget chartWidget, final Element el) {

    chartWidget.setBackgroundDatasetType(readDatasetType(el, "backgroundDatasetType", DatasetType.ALL));
    chartWidget.setForegroundDatasetType(readDatasetType(el, "foregroundDatasetType", DatasetType.CURRENT_RESULTS));

    chartWidget.setXAxisLabel(el.attributeValue("XAxisLabel"));
    chartWidget.setYAxisLabel(el.attributeValue("YAxisLabel"));

    chartWidget.setMaximumRowsLimit(IjcReaderUtils.pi(el, "maximumRowsLimit", 10000));

    // null is passed as the default for an absent numberOfBins. The step attribute sets the bin
    // interval and startValue sets the first bin.
    chartWidget.setNumberOfBins(IjcReaderUtils.pi(el, "numberOfBins", null));
    chartWidget.setBinsInterval(IjcReaderUtils.pD(el, "step"));
    chartWidget.setBinsStartValue(IjcReaderUtils.pD(el, "startValue"));

    chartWidget.setYAxisStart(IjcReaderUtils.pD(el, "YAxisStart"));
    chartWidget.setYAxisEnd(IjcReaderUtils.pD(el, "YAxisEnd"));
    chartWidget.setYAxisInterval(IjcReaderUtils.pD(el, "YTickUnit"));

    chartWidget.setBoundField(IjcReaderUtils.readFieldOrNull(el.element("boundField")));
    chartWidget.setCategoryField(IjcReaderUtils.readFieldOrNull(el.element("categoryField")));

    return chartWidget;
  }

  private AbstractWidget readBoxPlot(final BoxPlotWidget chartWidget, final Element el) {

    chartWidget.setBackgroundDatasetType(readDatasetType(el, "backgroundDatasetType", DatasetType.NONE));
    chartWidget.setForegroundDatasetType(readDatasetType(el, "foregroundDatasetType", DatasetType.CURRENT_RESULTS));

    chartWidget.setCategoryAxisLabel(el.attributeValue("categoryAxisLabel"));

    chartWidget.setMaximumRowsLimit(IjcReaderUtils.pi(el, "maximumRowsLimit", 10000));

    chartWidget.setCategoryField(IjcReaderUtils.readFieldOrNull(el.element("categoryField")));
    chartWidget.setValueField(IjcReaderUtils.readFieldOrNull(el.element("valueField")));

    // A valueAxisSettings child is required, and its label, start, end and tickUnit attributes
    // fill the value axis.
    final Element valueAxisSettings = el.element("valueAxisSettings");
    chartWidget.setValueAxisLabel(valueAxisSettings.attributeValue("label"));

    chartWidget.setValueAxisStart(IjcReaderUtils.pD(valueAxisSettings, "start"));
    chartWidget.setValueAxisEnd(IjcReaderUtils.pD(valueAxisSettings, "end"));
    chartWidget.setValueAxisInterval(IjcReaderUtils.pD(valueAxisSettings, "tickUnit"));

    return chartWidget;
  }


  private AbstractWidget readRadar(final RadarChartWidget chartWidget, final Element el) {


    chartWidget.setBackgroundDatasetType(readDatasetType(el, "backgroundDatasetType", DatasetType.NONE));
    chartWidget.setForegroundDatasetType(readDatasetType(el, "foregroundDatasetType", DatasetType.CURRENT_RESULTS));

    chartWidget.setMaximumRowsLimit(IjcReaderUtils.pi(el, "maximumRowsLimit", 10));

    // Web fill and axis ticks default to true, and the line width defaults to 0.5.
    chartWidget.setFillWeb(IjcReaderUtils.pb(el, "webFilled", true));
    chartWidget.setShowAxisTicks(IjcReaderUtils.pb(el, "axisTickVisible", true));
    chartWidget.setLineWidth(IjcReaderUtils.pD(el, "lineWidth", 0.5));


    chartWidget.setLegendField(IjcReaderUtils.readFieldOrNull(el.element("legendField")));

    // These four lists are filled separately and then paired by position.
    final List<FieldReference> fields = Lists.newArrayList();
    final List<String> fieldNames = Lists.newArrayList();
    final List<Double> originValues = Lists.newArrayList();
    final List<Double> maxValues = Lists.newArrayList();

    // Each of the fields, fieldNames, origins and maxValues children must be present.
    final Element fieldsEl = el.element("fields");
    for (final Element fieldEl : fieldsEl.elements("field")) {
      fields.add(IjcReaderUtils.readField(fieldEl));
    }
    final Element fieldNamesEl = el.element("fieldNames");
    for (final Element stringEl : fieldNamesEl.elements("string")) {
      fieldNames.add(stringEl.getText());
    }

    final Element originValuesEl = el.element("origins");
    for (final Element doubleEl : originValuesEl.elements("double")) {
      // Origin and maximum texts go through parseOMValue, so unparsable or NaN entries become
      // null.
      originValues.add(parseOMValue(doubleEl.getText()));
    }

    final Element maxValuesEl = el.element("maxValues");
    for (final Element doubleEl : maxValuesEl.elements("double")) {
      maxValues.add(parseOMValue(doubleEl.getText()));
    }

    // The field count drives the pairing: the i-th field joins the i-th name, origin and maximum.
    // For example, three fields with names a, b and c give three DataFields in that order, and the
    // other lists need at least as many entries as there are fields.
    final int n = fields.size();
    for (int i = 0; i < n; i++) {
      final RadarChartWidget.DataField dataField = new RadarChartWidget.DataField(fieldNames.get(i), fields.get(i),
          originValues.get(i), maxValues.get(i));
      chartWidget.addDataField(dataField);
    }

    return chartWidget;
  }

  /**
   * Returns the default when the attribute is absent; otherwise the text is converted by
   * DatasetType.getDatasetType.
   */
  private static DatasetType readDatasetType(final Element el, final String attribute,
      final DatasetType defaultValue) {
    final String datasetTypeStr = el.attributeValue(attribute);
    if (datasetTypeStr != null) {
      return DatasetType.getDatasetType(datasetTypeStr);
    }
    return defaultValue;
  }

  /**
   * Returns the parsed value, or null when the text is not a number or parses to NaN. For example,
   * "1.5" gives 1.5, while "abc" and "NaN" both give null.
   */
  private static Double parseOMValue(final String str) {
    final Double result;
    try {
      result = Double.parseDouble(str);
      if (result.isNaN()) {
        return null;
      }
    } catch (final NumberFormatException e) {
      return null;
    }
    return result;

  }

}
