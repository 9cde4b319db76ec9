/*
 * Holds the display options for drawing chemical structures. Each option starts at a default,
 * given either in its initializer or by a public constant, and changes only through its setter.
 * Setters store values without any check, so any string, count or size reaches whatever reads the
 * getters unchanged. getTypeId gives a fixed identifier. equals, hashCode and toString all cover
 * the same option list plus the parent's state, so a new option must be added to all three or
 * equal objects could hash differently. Instances are mutable and have no synchronization.
 */
package com.beldetia.ijc.form.api.renderers;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.Serializable;

/**
 * Rendering parameters for chemical structures that can be fine tuned with
 * actual values.
 */
public final class StructureRenderer extends Renderer implements Serializable {

	/**
	 * The DEFAULT_ constants are public so callers can put an option back to its starting value.
	 * preferredHeight starts from DEFAULT_HEIGHT, and the size, radius, spacing and thickness
	 * fields start from the matching double constants.
	 */
	public static final int DEFAULT_HEIGHT = 100;

	public static final double DEFAULT_ATOM_SIZE = 0.4;

	public static final double DEFAULT_BALL_RADIUS = 0.5;

	public static final double DEFAULT_BOND_SPACING = 0.18;

	public static final double DEFAULT_STICK_THIKNESS = 0.1;

	public static final double DEFAULT_WIRE_THIKNESS = 0.064;

	/**
	 * Starting value of mouseMode, exposed beside the numeric defaults.
	 */
	public static final String DEFAULT_MOUSE_MODE = "none";

	/**
	 * Pinning the serial version means serialized instances stay readable after compatible
	 * changes; changing it makes earlier serialized data fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Returned unchanged by getTypeId, so every instance reports the same identifier however its
	 * options are set.
	 */
	public static final String TYPE_ID = "structureRenderer";

	private boolean atomMappingVisible = true;

	private boolean atomNumbersVisible = false;

	/**
	 * atomSize, ballRadius, bondSpacing, stickThickness and wireThickness are doubles with no
	 * range check, so a negative or NaN value is stored and compared as given.
	 */
	private double atomSize = DEFAULT_ATOM_SIZE;

	/**
	 * Colour kept as a string, starting as the hex form "#ffffff"; setBackground accepts any
	 * string without checking its format.
	 */
	private String background = "#ffffff";

	private double ballRadius = DEFAULT_BALL_RADIUS;

	private boolean bondLengthVisible = false;

	private double bondSpacing = DEFAULT_BOND_SPACING;

	private int chiralitySupport = 0;

	private boolean absoluteLabelVisible = false;

	/**
	 * This and the other string options (downWedge, highlightAlign, implicitH, rendering2D,
	 * rendering3D, showWhichRGroups, mouseMode) are free text: no setter checks them against a
	 * fixed set, and equals compares them case-sensitively.
	 */
	private String colorScheme = "cpk";

	/**
	 * columnsCount and rowsCount start at 1, and their setters keep zero or negative values
	 * unchanged.
	 */
	private int columnsCount = 1;

	private boolean display2D = false;

	private boolean displayStandardizedStrucuture = false;

	private String downWedge = "mdl";

	private boolean ezVisible = false;

	private boolean grinvVisible = false;

	private boolean sgroupDataFormatted = true;

	private String highlightAlign = "both";

	private String implicitH = "heteroterm";

	private boolean lonePairsVisible = false;

	/**
	 * Starts at DEFAULT_HEIGHT, 100; setPreferredHeight takes any int, including zero or
	 * negatives.
	 */
	private int preferredHeight = DEFAULT_HEIGHT;

	private String rendering2D = "wireframe";

	private String rendering3D = "ballstick";

	private int rowsCount = 1;

	private String showWhichRGroups = "RELEVANT";

	private double stickThickness = DEFAULT_STICK_THIKNESS;

	private double wireThickness = DEFAULT_WIRE_THIKNESS;

	private String mouseMode = DEFAULT_MOUSE_MODE;

	public boolean isAtomMappingVisible() {
		return atomMappingVisible;
	}

	public void setAtomMappingVisible(boolean atomMappingVisible) {
		this.atomMappingVisible = atomMappingVisible;
	}

	public boolean isAtomNumbersVisible() {
		return atomNumbersVisible;
	}

	public void setAtomNumbersVisible(boolean atomNumbersVisible) {
		this.atomNumbersVisible = atomNumbersVisible;
	}

	public double getAtomSize() {
		return atomSize;
	}

	public void setAtomSize(double atomSize) {
		this.atomSize = atomSize;
	}

	public String getBackground() {
		return background;
	}

	public void setBackground(String background) {
		this.background = background;
	}

	public double getBallRadius() {
		return ballRadius;
	}

	public void setBallRadius(double ballRadius) {
		this.ballRadius = ballRadius;
	}

	public boolean isBondLengthVisible() {
		return bondLengthVisible;
	}

	public void setBondLengthVisible(boolean bondLengthVisible) {
		this.bondLengthVisible = bondLengthVisible;
	}

	public double getBondSpacing() {
		return bondSpacing;
	}

	public void setBondSpacing(double bondSpacing) {
		this.bondSpacing = bondSpacing;
	}

	public int getChiralitySupport() {
		return chiralitySupport;
	}

	public void setChiralitySupport(int chiralitySupport) {
		this.chiralitySupport = chiralitySupport;
	}

	public boolean isAbsoluteLabelVisible() {
		return absoluteLabelVisible;
	}

	public void setAbsoluteLabelVisible(boolean absoluteLabelVisible) {
		this.absoluteLabelVisible = absoluteLabelVisible;
	}

	public String getColorScheme() {
		return colorScheme;
	}

	public void setColorScheme(String colorScheme) {
		this.colorScheme = colorScheme;
	}

	public int getColumnsCount() {
		return columnsCount;
	}

	public void setColumnsCount(int columnsCount) {
		this.columnsCount = columnsCount;
	}

	public boolean isDisplay2D() {
		return display2D;
	}

	public void setDisplay2D(boolean display2D) {
		this.display2D = display2D;
	}

	public boolean isDisplayStandardizedStrucuture() {
		return displayStandardizedStrucuture;
	}

	public void setDisplayStandardizedStrucuture(
			boolean displayStandardizedStrucuture) {
		this.displayStandardizedStrucuture = displayStandardizedStrucuture;
	}

	/**
	 * Not used
	 */
	@Deprecated
	public int getDispQuality() {
		return 1;
	}

	/**
	 * Not used
	 */
	@Deprecated
	public void setDispQuality(int dispQuality) {
	}

	public String getDownWedge() {
		return downWedge;
	}

	public void setDownWedge(String downWedge) {
		this.downWedge = downWedge;
	}

	public boolean isEzVisible() {
		return ezVisible;
	}

	public void setEzVisible(boolean ezVisible) {
		this.ezVisible = ezVisible;
	}

	public boolean isGrinvVisible() {
		return grinvVisible;
	}

	public void setGrinvVisible(boolean grinvVisible) {
		this.grinvVisible = grinvVisible;
	}

	public boolean isSgroupDataFormatted() {
		return sgroupDataFormatted;
	}

	public void setSgroupDataFormatted(boolean sgroupDataFormatted) {
		this.sgroupDataFormatted = sgroupDataFormatted;
	}

	public String getHighlightAlign() {
		return highlightAlign;
	}

	public void setHighlightAlign(String highlightAlign) {
		this.highlightAlign = highlightAlign;
	}

	public String getImplicitH() {
		return implicitH;
	}

	public void setImplicitH(String implicitH) {
		this.implicitH = implicitH;
	}

	public boolean isLonePairsVisible() {
		return lonePairsVisible;
	}

	public void setLonePairsVisible(boolean lonePairsVisible) {
		this.lonePairsVisible = lonePairsVisible;
	}

	public int getPreferredHeight() {
		return preferredHeight;
	}

	public void setPreferredHeight(int preferredHeight) {
		this.preferredHeight = preferredHeight;
	}

	public String getRendering2D() {
		return rendering2D;
	}

	public void setRendering2D(String rendering2D) {
		this.rendering2D = rendering2D;
	}

	public String getRendering3D() {
		return rendering3D;
	}

	public void setRendering3D(String rendering3D) {
		this.rendering3D = rendering3D;
	}

	public int getRowsCount() {
		return rowsCount;
	}

	public void setRowsCount(int rowsCount) {
		this.rowsCount = rowsCount;
	}

	public String getShowWhichRGroups() {
		return showWhichRGroups;
	}

	public void setShowWhichRGroups(String showWhichRGroups) {
		this.showWhichRGroups = showWhichRGroups;
	}

	public double getStickThickness() {
		return stickThickness;
	}

	public void setStickThickness(double stickThickness) {
		this.stickThickness = stickThickness;
	}

	public double getWireThickness() {
		return wireThickness;
	}

	public void setWireThickness(double wireThickness) {
		this.wireThickness = wireThickness;
	}

	public String getMouseMode() {
		return mouseMode;
	}

	public void setMouseMode(String mouseMode) {
		this.mouseMode = mouseMode;
	}

	@Override
	public String getTypeId() {
		return TYPE_ID;
	}

	@Override
	public boolean equals(Object obj) {
		// Rejects null, and any object whose runtime class differs, before casting, so the cast
		// below cannot fail; the class is final, so only another StructureRenderer gets past this
		// check.
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final StructureRenderer other = (StructureRenderer) obj;
		// The parent's state is left to super.equals, then every option is compared. Primitives
		// are boxed for Objects.equal, so doubles follow Double.equals, where NaN equals NaN and
		// 0.0 differs from -0.0, unlike ==. For example, atomSize 0.0 on one instance and -0.0 on
		// the other makes them unequal.
		return super.equals(obj)
				&& Objects.equal(atomMappingVisible, other.atomMappingVisible)
				&& Objects.equal(atomNumbersVisible, other.atomNumbersVisible)
				&& Objects.equal(atomSize, other.atomSize)
				&& Objects.equal(background, other.background)
				&& Objects.equal(ballRadius, other.ballRadius)
				&& Objects.equal(bondLengthVisible, other.bondLengthVisible)
				&& Objects.equal(bondSpacing, other.bondSpacing)
				&& Objects.equal(chiralitySupport, other.chiralitySupport)
				&& Objects.equal(absoluteLabelVisible,
						other.absoluteLabelVisible)
				&& Objects.equal(colorScheme, other.colorScheme)
				&& Objects.equal(columnsCount, other.columnsCount)
				&& Objects.equal(display2D, other.display2D)
				&& Objects.equal(displayStandardizedStrucuture,
						other.displayStandardizedStrucuture)
				&& Objects.equal(downWedge, other.downWedge)
				&& Objects.equal(ezVisible, other.ezVisible)
				&& Objects.equal(grinvVisible, other.grinvVisible)
				&& Objects.equal(sgroupDataFormatted,
						other.sgroupDataFormatted)
				&& Objects.equal(highlightAlign, other.highlightAlign)
				&& Objects.equal(implicitH, other.implicitH)
				&& Objects.equal(lonePairsVisible, other.lonePairsVisible)
				&& Objects.equal(preferredHeight, other.preferredHeight)
				&& Objects.equal(rendering2D, other.rendering2D)
				&& Objects.equal(rendering3D, other.rendering3D)
				&& Objects.equal(rowsCount, other.rowsCount)
				&& Objects.equal(showWhichRGroups, other.showWhichRGroups)
				&& Objects.equal(stickThickness, other.stickThickness)
				&& Objects.equal(wireThickness, other.wireThickness)
				&& Objects.equal(mouseMode, other.mouseMode);
	}

	@Override
	public int hashCode() {
		// Folds super.hashCode() and exactly the fields that equals compares into one array hash,
		// so instances that are equal get the same code. Boxed doubles hash by their bits, which
		// matches how Double.equals tells 0.0 from -0.0. Keep this list in step with equals.
		return Objects.hashCode(super.hashCode(), atomMappingVisible,
				atomNumbersVisible, atomSize, background, ballRadius,
				bondLengthVisible, bondSpacing, chiralitySupport,
				absoluteLabelVisible, colorScheme, columnsCount, display2D,
				displayStandardizedStrucuture, downWedge, ezVisible,
				grinvVisible, sgroupDataFormatted, highlightAlign, implicitH,
				lonePairsVisible, preferredHeight, rendering2D, rendering3D,
				rowsCount, showWhichRGroups, stickThickness, wireThickness,
				mouseMode);
	}

	@Override
	public String toString() {
		// Prints the parent's string under "[super]" and then every option by name, in the same
		// order as equals, in the form StructureRenderer{[super]=..., atomMappingVisible=true,
		// ...}.
		return MoreObjects.toStringHelper(this)
				.add("[super]", super.toString())
				.add("atomMappingVisible", atomMappingVisible)
				.add("atomNumbersVisible", atomNumbersVisible)
				.add("atomSize", atomSize).add("background", background)
				.add("ballRadius", ballRadius)
				.add("bondLengthVisible", bondLengthVisible)
				.add("bondSpacing", bondSpacing)
				.add("chiralitySupport", chiralitySupport)
				.add("absoluteLabelVisible", absoluteLabelVisible)
				.add("colorScheme", colorScheme)
				.add("columnsCount", columnsCount)
				.add("display2D", display2D)
				.add("displayStandardizedStrucuture",
						displayStandardizedStrucuture)
				.add("downWedge", downWedge).add("ezVisible", ezVisible)
				.add("grinvVisible", grinvVisible)
				.add("sgroupDataFormatted", sgroupDataFormatted)
				.add("highlightAlign", highlightAlign)
				.add("implicitH", implicitH)
				.add("lonePairsVisible", lonePairsVisible)
				.add("preferredHeight", preferredHeight)
				.add("rendering2D", rendering2D)
				.add("rendering3D", rendering3D).add("rowsCount", rowsCount)
				.add("showWhichRGroups", showWhichRGroups)
				.add("stickThickness", stickThickness)
				.add("wireThickness", wireThickness)
				.add("mouseMode", mouseMode).toString();
	}

}
