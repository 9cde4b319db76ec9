/*
 * Collects the literal names that the form and grid XML code refers to by constant;
 * ViewPersisterXML pairs two of them, the scene settings and grid view config names, with the
 * namespace to recognise root elements. Each field is a compile-time constant, so Java copies its
 * value into every class that uses it, and a changed value reaches those classes only when they
 * are recompiled. Several fields hold the same string, so code that tells names apart by value
 * cannot tell those fields apart.
 */
package com.beldetia.ijc.form;

/**
 * Final, with only static members, so it is used purely through qualified references such as
 * XmlConstants.FONT.
 */
public final class XmlConstants {
    /**
     * The two root names used by ViewPersisterXML are only recognised inside this namespace, so
     * its value must match what stored documents declare.
     */
    public static final String IJC_NAMESPACE = "http://informaticsmatters.com/xml/ijc/1.0";

    public static final String BACKGROUND = "background";
    public static final String FOREGROUND = "foreground";
    public static final String COLOR = "color";
    public static final String FONT = "font";
    public static final String RENDERER = "renderer";
    public static final String BORDER = "border";
    public static final String WIDGET_BORDER = "widgetBorder";
    public static final String BORDER_TYPE = "borderType";
    public static final String TITLE = "title";
    public static final String VISIBLE = "visible";
    public static final String TOOLTIP = "toolTip";
    /**
     * TOOLTIP and TOOLTIP_OLD carry different strings, so code that accepts either spelling has to
     * check both fields; they are not aliases of one value.
     */
    public static final String TOOLTIP_OLD = "toolTipField";
    public static final String LINE_TOP = "lineTop";
    public static final String LINE_LEFT = "lineLeft";
    public static final String LINE_RIGHT = "lineRight";
    public static final String LINE_BOTTOM = "lineBottom";
    /**
     * Matching on these names is exact and case-sensitive, as XML names are, so id and Id would be
     * different names.
     */
    public static final String ID = "id";
    public static final String VERSION = "version";
    public static final String ENTITY_ID = "entityId";

    public static final String FIELD = "field";

    /**
     * Its value is the local name ViewPersisterXML combines with the namespace to recognise a form
     * root; changing it changes which documents load as forms.
     */
    public static final String SCENE_SETTINGS = "scenesettings";
    public static final String WIDGETS = "widgets";
    public static final String WIDGET = "widget";
    public static final String SCENE_BACK_COLOR = "sceneBackColor";
    public static final String BORDER_SIZE = "borderSize";
    public static final String INTERNAL_BORDER_SPACING_ON = "internalBorderSpacingOn";

    // scene and panel layout settings
    public static final String LAYOUT = "layout";
    public static final String LAYOUT_TYPE = "type";
    /**
     * GRID_ROW_HEIGHT and ROW_HEIGHT both hold rowHeight, and GRID_COLUMNS_COUNT and COLUMNS_COUNT
     * both hold columnsCount; the members of each pair are interchangeable by value, and editing
     * only one makes them diverge.
     */
    public static final String GRID_ROW_HEIGHT = "rowHeight";
    public static final String GRID_COLUMNS_COUNT = "columnsCount";
    public static final String GRID_FORM_WIDTH = "formWidth";
    public static final String TABLE = "table";
    public static final String DESIGNER_HANDLE = "designerHandle";
    public static final String FACTORY_ID = "factoryId";

    // gridview
    public static final String GRID_VIEW_CONFIG = "gridviewconfig";


    public static final String CLASSIFIER = "classifier";
    public static final String BIN_SETS = "binSets";

    /**
     * DISPLAY_NAME and several names below (binset-id, default-bin-id, field-type, bin-id,
     * data-field, expressionset-id, simple-bean) use hyphens, unlike the camel case elsewhere, so
     * they must be copied literally rather than derived from a field name.
     */
    public static final String DISPLAY_NAME = "display-name";
    public static final String BINS = "bins";

    public static final String BIN = "bin";
    public static final String FORMATTER = "formatter";

    /**
     * CF_EXPRESSION_SET, CF_EXPRESSION and CF_TEMPLATE hold all-lower-case values with no
     * separators, while the plural containers EXPRESSION_SETS and BIN_SETS use lower camel case.
     */
    public static final String CF_EXPRESSION_SET = "cfexpressionset";
    public static final String EXPRESSION_SETS = "expressionSets";

    public static final String BINSET_ID = "binset-id";
    public static final String DEFAULT_BIN_ID = "default-bin-id";
    public static final String FIELD_TYPE = "field-type";

    public static final String EXPRESSIONS = "expressions";
    public static final String CF_EXPRESSION = "cfexpression";
    public static final String OPERATOR = "operator";
    public static final String BIN_ID = "bin-id";

    public static final String VALUES = "values";
    public static final String BINSET = "binset";
    /**
     * VALUE_FLOAT, VALUE_INTEGER and VALUE_STRING hold plain lower-case type words; VALUE_STRING
     * has the same value as STRING, so a lookup keyed on the string treats the two fields alike.
     */
    public static final String VALUE_FLOAT = "float";
    public static final String VALUE_INTEGER = "integer";
    public static final String VALUE_STRING = "string";
    public static final String CF_TEMPLATE = "cftemplate";

    // conditional formatting
    public static final String CONDITIONAL_FORMATTING = "conditionalFormatting";
    public static final String DATA_FIELD = "data-field";
    public static final String EXPRESSIONSET_ID = "expressionset-id";

    // text renderer
    public static final String DATE_FORMAT_STRING = "dateFormatString";
    /**
     * TEXT_RENDERER_FOR_WIDGET and TEXT_RENDERER_TYPE are distinct from RENDERER, which holds the
     * single word renderer.
     */
    public static final String TEXT_RENDERER_FOR_WIDGET = "textRendererForWidget";
    public static final String GROUPING_USED = "groupingUsed";
    public static final String HORIZONTAL_ALIGNMENT = "horizontalAlignment";
    public static final String VERTICAL_ALIGNMENT = "verticalAlignment";
    public static final String DECIMAL_FORMAT_INFO = "decimalFormatInfo";
    public static final String FRACTION_DIGITS = "fractionDigits";
    public static final String MINIMUM_FRACTION_DIGITS = "minimumFractionDigits";
    public static final String SIGNIFICANT_FIGURES = "significantFigures";
    public static final String USE_EXPONENTIAL_NOTATION = "useExponentialNotation";
    public static final String USE_STANDARD_SIGNIFICANT_FIGURES = "useStandardSignificantFigures";
    public static final String TEXT_RENDERER_TYPE = "textRendererType";

    //struct renderer
    public static final String ABSOLUTE_LABEL_VISIBLE = "absoluteLabelVisible";
    public static final String ATOM_MAPPING_VISIBLE = "atomMappingVisible";
    public static final String ATOM_NUMBERS_VISIBLE = "atomNumbersVisible";
    public static final String ATOM_SIZE = "atomSize";
    public static final String BALL_RADIUS = "ballRadius";
    public static final String BOND_LENGTH_VISIBLE = "bondLengthVisible";
    public static final String BOND_SPACING = "bondSpacing";
    public static final String CHIRALITY_SUPPORT = "chiralitySupport";
    public static final String COLOR_SCHEME = "colorScheme";
    /**
     * Same value as GRID_COLUMNS_COUNT, declared again in this group; ROWS_COUNT has no twin.
     */
    public static final String COLUMNS_COUNT = "columnsCount";
    public static final String DISPLAY2D = "display2D";
    public static final String DISPLAY_STANDARDIZED_STRUCUTURE = "displayStandardizedStrucuture";
    public static final String DOWN_WEDGE = "downWedge";
    public static final String EZ_VISIBLE = "ezVisible";
    public static final String GRINV_VISIBLE = "grinvVisible";
    public static final String SGROUP_DATA_FORMATTED = "sgroupDataFormatted";
    public static final String HIGHLIGHT_ALIGN = "highlightAlign";
    public static final String IMPLICIT_H = "implicitH";
    public static final String LONE_PAIRS_VISIBLE = "lonePairsVisible";
    public static final String PREFERRED_HEIGHT = "preferredHeight";
    public static final String RENDERING2D = "rendering2D";
    public static final String RENDERING3D = "rendering3D";
    public static final String ROWS_COUNT = "rowsCount";
    public static final String SHOW_WHICH_R_GROUPS = "showWhichRGroups";
    public static final String STICK_THICKNESS = "stickThickness";
    public static final String WIRE_THICKNESS = "wireThickness";
    public static final String MOUSE_MODE = "mouseMode";
    public static final String AUTO_SCALE = "autoScale";

    //implicit fields
    public static final String NAME = "name";
    /**
     * BOUND_FIELDS holds boundFields and BOUND_FIELD holds boundField; they differ only by the
     * trailing s, so a slip between them silently selects the other name.
     */
    public static final String BOUND_FIELDS = "boundFields";
    public static final String SETTINGS = "settings";
    public static final String POSITION = "position";
    /**
     * X and Y hold lower-case single letters, unlike X_FIELD and Y_FIELD, whose values start with
     * a capital letter.
     */
    public static final String X = "x";
    public static final String Y = "y";
    public static final String HEIGHT = "height";
    public static final String WIDTH = "width";
    public static final String WIDGET_SETTINGS_WITH_RENDERER = "widgetSettingsWithRenderer";
    public static final String SIMPLE_BEAN = "simple-bean";
    public static final String BEAN_CLASS_NAME = "beanClassName";
    public static final String GROUPS = "groups";
    public static final String GROUP = "group";
    public static final String GROUP_NAME = "groupName";
    public static final String BACKGROUND_COLOR = "backgroundColor";
    public static final String BORDER_SPACING = "borderSpacing";
    /**
     * BUTTON_WIDGET, CANVAS_WIDGET, LABEL_WIDGET and PANEL_WIDGET hold lower camel case values
     * ending in Settings, whereas MOL_MATRIX_WIDGET, SHEET_WIDGET, TABLE_WIDGET and OUTLINE_WIDGET
     * hold all-lower-case values, so the field name does not predict the case of its value.
     */
    public static final String BUTTON_WIDGET = "buttonSettings";

    //button widget
    public static final String SCRIPT = "script";
    public static final String TEXT = "text";

    //canvas widget
    public static final String CANVAS_WIDGET = "canvasSettings";
    public static final String CONFIG = "config";
    public static final String EVENT_HANDLER = "eventHandler";

    //label widget
    public static final String LABEL_WIDGET = "labelSettings";
    public static final String TEXT_COLOR = "textColor";
    public static final String BACK_COLOR = "backColor";
    public static final String IMAGE = "image";
    public static final String RESOURCE_NAME = "resourceName";

    //mol matrix widget
    public static final String MOL_MATRIX_WIDGET = "molmatrixsettings";
    public static final String CELL_HEIGHT = "cellHeight";
    public static final String FOREGROUND_DATASET_TYPE = "foregroundDatasetType";
    public static final String EXTRA_FIELD_IDS = "extraFieldIds";
    /**
     * Repeats the value of VALUE_STRING; comparing a name against either field gives the same
     * result.
     */
    public static final String STRING = "string";
    public static final String EXTRA_FIELDS_RENDERERS = "extraFieldsRenderers";
    public static final String STRUCTURE_SETTINGS = "structureSettings";

    //panel widget
    public static final String PANEL_WIDGET = "panelSettings";
    public static final String TITLE_FONT = "titleFont";
    public static final String TABS_PLACEMENT = "tabsPlacement";
    public static final String TABS_LAYOUT = "tabsLayout";

    //sheet widget
    public static final String SHEET_WIDGET = "wbsheetsettings";
    /**
     * WB_SHEET_ROW_SETTINGS and WB_TABLE_COLUMN_SETTINGS are all lower case, like the sheet and
     * table widget names they sit beside.
     */
    public static final String ROW_HEADER_WIDTH = "rowHeaderWidth";
    public static final String ROWS = "rows";
    public static final String WB_SHEET_ROW_SETTINGS = "wbsheetrowsettings";
    public static final String FIELD_ID = "fieldId";

    //table widget
    public static final String TABLE_WIDGET = "wbtablesettings";
    public static final String AUTO_ROW_HEIGHT = "autoRowHeight";
    public static final String FIT_TO_SCREEN = "fitToScreen";
    public static final String HEADER_BACKGROUND_COLOR = "headerBackgroundColor";
    public static final String HEADER_ALIGNMENT = "headerAlignment";
    public static final String HEADER_TITLE = "headerTitle";
    public static final String HEADER_ROWS = "headerRows";
    public static final String ROW_HEIGHT = "rowHeight";
    public static final String SHOW_TABLE_HEADER = "showTableHeader";
    public static final String SHOW_VERTICAL_LINES = "showVerticalLines";
    public static final String COLUMNS = "columns";
    public static final String WB_TABLE_COLUMN_SETTINGS = "wbtablecolumnsettings";
    public static final String COLUMN_WIDTH = "columnWidth";
    public static final String HEADER_FONT = "headerFont";
    public static final String FIXED_COLUMN_COUNT = "fixedColumnCount";
    public static final String HIDE_EMPTY_COLUMNS = "hideEmptyColumns";

    //outline widget
    public static final String OUTLINE_WIDGET = "outlinesettings";
    /**
     * OUTLINE_COLUMN_SETTINGS is lower camel case while OUTLINE_WIDGET is all lower case, so the
     * two differ in more than a suffix.
     */
    public static final String OUTLINE_COLUMN_SETTINGS = "outlineColumnSettings";
    public static final String TREE_COLUMN_WIDTH = "treeColumnWidth";
    public static final String GROUP_COLUMNS = "groupColumns";
    public static final String AGGREGATE_FUNCTION = "aggregateFunction";

    //chart widgets
    public static final String SCATTER_PLOT_SETTINGS = "scatterPlotSettings";
    /**
     * All three chart settings names end in Settings in lower camel case, the same pattern as the
     * button, canvas, label and panel widgets.
     */
    public static final String HISTOGRAM_SETTINGS = "histogramSettings";
    public static final String RADAR_CHART_SETTINGS = "radarChartSettings";
    public static final String BACKGROUND_DATASET_TYPE = "backgroundDatasetType";
    public static final String CATEGORY_AXIS_LABEL = "categoryAxisLabel";
    public static final String MAXIMUM_ROWS_LIMIT = "maximumRowsLimit";
    public static final String CATEGORY_FIELD = "categoryField";
    public static final String VALUE_FIELD = "valueField";
    public static final String VALUE_AXIS_SETTINGS = "valueAxisSettings";
    public static final String LABEL = "label";
    public static final String START = "start";
    public static final String END = "end";
    public static final String TICK_UNIT = "tickUnit";

    //boxplot chart widget
    public static final String BOX_PLOT_SETTINGS_CLASS_NAME = "com.im.ijc.widgets.chart.boxplot.BoxPlotSettings";
    /**
     * BOX_PLOT_SETTINGS_CLASS_NAME just above holds a fully qualified Java class name rather than
     * a single word. The box plot axis names here, with Y_AXIS_START, Y_AXIS_END and Y_TICK_UNIT,
     * start with an upper-case X or Y.
     */
    public static final String X_AXIS_LABEL = "XAxisLabel";
    public static final String Y_AXIS_LABEL = "YAxisLabel";
    public static final String NUMBER_OF_BINS = "numberOfBins";
    public static final String BOUND_FIELD = "boundField";
    public static final String Y_AXIS_START = "YAxisStart";
    public static final String Y_AXIS_END = "YAxisEnd";
    public static final String Y_TICK_UNIT = "YTickUnit";

    //radar chart widget
    public static final String START_VALUE = "startValue";
    public static final String STEP = "step";
    public static final String WEB_FILLED = "webFilled";
    public static final String AXIS_TICK_VISIBLE = "axisTickVisible";
    public static final String LINE_WIDTH = "lineWidth";
    public static final String LEGEND_FIELD = "legendField";
    public static final String FIELDS = "fields";
    public static final String FIELD_NAMES = "fieldNames";
    public static final String MAX_VALUES = "maxValues";
    public static final String ORIGINS = "origins";
    public static final String DOUBLE = "double";

    //scatter plot chart widget
    public static final String X_FIELD = "XField";
    /**
     * X_AXIS_START, X_AXIS_END and X_TICK_UNIT start with a capital X, whereas X_AXIS_INVERTED and
     * X_AXIS_LOG_SCALE below start with a lower-case x; both spellings have to stay as written
     * because XML name matching is case-sensitive.
     */
    public static final String X_AXIS_START = "XAxisStart";
    public static final String X_AXIS_END = "XAxisEnd";
    public static final String X_TICK_UNIT = "XTickUnit";
    public static final String X_AXIS_INVERTED = "xAxisInverted";
    public static final String X_AXIS_LOG_SCALE = "xAxisLogScale";
    public static final String Y_FIELD = "YField";
    public static final String Y_AXIS_INVERTED = "yAxisInverted";
    public static final String Y_AXIS_LOG_SCALE = "yAxisLogScale";
    public static final String HIGHLIGHT_POINTS_ON_MOUSE_OVER = "highlightPointsOnMouseOver";
    public static final String SHOW_TOOL_TIP = "showToolTip";
    public static final String POINT_SIZE = "pointSize";
    public static final String POINT_SIZE_FIELD = "pointSizeField";
    /**
     * The point size range names pair a RANGE minimum and maximum with a VALUE_RANGE minimum and
     * maximum, and each of the four holds a different string.
     */
    public static final String POINT_SIZE_RANGE_MINIMUM = "pointSizeRangeMinimum";
    public static final String POINT_SIZE_RANGE_MAXIMUM = "pointSizeRangeMaximum";
    public static final String POINT_SIZE_VALUE_RANGE_MINIMUM = "pointSizeValueRangeMinimum";
    public static final String POINT_SIZE_VALUE_RANGE_MAXIMUM = "pointSizeValueRangeMaximum";
    public static final String POINT_SIZE_LOG_SCALE = "pointSizeLogScale";
    public static final String POINT_SIZE_INVERTED = "pointSizeInverted";
    public static final String GRADIENT_FIELD = "gradientField";
    /**
     * The gradient names use From and To rather than the Minimum and Maximum of the point size
     * names, in both the plain and value range forms.
     */
    public static final String GRADIENT_RANGE_FROM = "gradientRangeFrom";
    public static final String GRADIENT_RANGE_TO = "gradientRangeTo";
    public static final String GRADIENT_VALUE_RANGE_FROM = "gradientValueRangeFrom";
    public static final String GRADIENT_VALUE_RANGE_TO = "gradientValueRangeTo";
    public static final String GRADIENT_LOG_SCALE = "gradientLogScale";

    //scripting settings
    public static final String SCRIPT_HOOKS = "scriptHooks";
    /**
     * SCRIPT_HOOKS and SCRIPT_HOOK differ only by the trailing s; SCRIPTABLE_ID ends in an
     * upper-case ID, unlike ID, which is lower case.
     */
    public static final String SCRIPT_HOOK = "scriptHook";
    public static final String SCRIPTABLE_ID = "scriptableID";

    /**
     * Private and empty, so the class cannot be instantiated; it exists only to hold constants.
     */
    private XmlConstants() {

    }
}
