/*
 * Writes a structure renderer as one element named by its type id, with its display options as
 * attributes and its background colour, then returns the builder to the parent element. Some
 * attributes go through b.a unconditionally and others through aDefault with a fixed default.
 * showWhichRGroups is compared against a default-constructed renderer instead.
 */
package com.beldetia.ijc.form.writers;

import com.beldetia.ijc.form.api.renderers.Renderer;
import com.beldetia.ijc.form.api.renderers.StructureRenderer;
import com.jamesmurty.utils.XMLBuilder;

final class StructureRendererWriter extends RendererWriter {

    /**
     * A default-constructed renderer, used only as the reference value for showWhichRGroups. Its
     * getShowWhichRGroups result must be non-null, since equals is called on it.
     */
    private static final StructureRenderer TEMPLATE_RENDERER = new StructureRenderer();

    StructureRendererWriter(final XMLBuilder b) {
        super(b);
    }

    @Override
    XMLBuilder write(final Renderer renderer) {

        final StructureRenderer sRenderer = (StructureRenderer) renderer;
        b = b.e(renderer.getTypeId());

        aDefault("absoluteLabelVisible", sRenderer.isAbsoluteLabelVisible(), false);
        aDefault("atomMappingVisible", sRenderer.isAtomMappingVisible(), true);
        aDefault("atomNumbersVisible", sRenderer.isAtomNumbersVisible(), false);
        // These options are converted with toS and written every time, with no default to compare
        // against.
        b = b.a("atomSize", toS(sRenderer.getAtomSize()))
                .a("ballRadius", toS(sRenderer.getBallRadius()));
        aDefault("bondLengthVisible", sRenderer.isBondLengthVisible(), false);
        b = b.a("bondSpacing", toS(sRenderer.getBondSpacing()));
        aDefault("chiralitySupport", sRenderer.getChiralitySupport(), 0);
        b = b.a("colorScheme", toS(sRenderer.getColorScheme()))
                .a("columnsCount", toS(sRenderer.getColumnsCount()));
        aDefault("display2D", sRenderer.isDisplay2D(), false);
        aDefault("displayStandardizedStrucuture", sRenderer.isDisplayStandardizedStrucuture(), false);
        b = b.a("downWedge", toS(sRenderer.getDownWedge()));
        aDefault("ezVisible", sRenderer.isEzVisible(), false);
        aDefault("grinvVisible", sRenderer.isGrinvVisible(), false);
        aDefault("sgroupDataFormatted", sRenderer.isSgroupDataFormatted(), true);
        b = b.a("highlightAlign", toS(sRenderer.getHighlightAlign()))
                .a("implicitH", toS(sRenderer.getImplicitH()));
        aDefault("lonePairsVisible", sRenderer.isLonePairsVisible(), false);
        b = b.a("preferredHeight", toS(sRenderer.getPreferredHeight()))
                .a("rendering2D", toS(sRenderer.getRendering2D()))
                .a("rendering3D", toS(sRenderer.getRendering3D()))
                .a("rowsCount", toS(sRenderer.getRowsCount()))
                .a("stickThickness", toS(sRenderer.getStickThickness()))
                .a("wireThickness", toS(sRenderer.getWireThickness()));

        aDefault("mouseMode", sRenderer.getMouseMode(), "none");

        String showWhichRGroups = sRenderer.getShowWhichRGroups();
        // When the value equals the template's, it is replaced with null before aNull, so it is
        // handled the same as an unset value. A null from sRenderer causes no failure here,
        // because equals is called on the template's value.
        if (TEMPLATE_RENDERER.getShowWhichRGroups().equals(showWhichRGroups)) {
            showWhichRGroups = null;
        }
        aNull("showWhichRGroups", showWhichRGroups);

        backgroundColorE(sRenderer.getBackground());

        b = b.up();
        return b;
    }
}
