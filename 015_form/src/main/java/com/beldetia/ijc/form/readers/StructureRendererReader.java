/*
 * Builds a StructureRenderer from a renderer element by copying named display settings onto a
 * freshly constructed renderer. Every lookup except the five double-valued sizes passes the
 * renderer's own getter as the fallback, so a missing setting keeps the value the
 * StructureRenderer constructor chose. The sizes instead fall back to fixed numbers. The
 * background colour is applied only when one is found.
 */
package com.beldetia.ijc.form.readers;

import com.beldetia.ijc.form.api.renderers.Renderer;
import com.beldetia.ijc.form.api.renderers.StructureRenderer;

import org.dom4j.Element;

final class StructureRendererReader extends RendererReader {

    @Override
    Renderer read(Element el) {
        // Starting from a new renderer matters, because the getter-based fallbacks below read its
        // defaults; a renderer that already held other values would carry them into absent
        // settings.
        final StructureRenderer renderer = new StructureRenderer();

        //settings
        renderer.setAbsoluteLabelVisible(IjcReaderUtils.pb(el, "absoluteLabelVisible", renderer.isAbsoluteLabelVisible()));
        renderer.setAtomMappingVisible(IjcReaderUtils.pb(el, "atomMappingVisible", renderer.isAtomMappingVisible()));
        renderer.setAtomNumbersVisible(IjcReaderUtils.pb(el, "atomNumbersVisible", renderer.isAtomNumbersVisible()));
        // Unlike the flag and text settings around it, atomSize and the other sizes read with pD
        // use literal fallbacks, so an absent attribute yields 0.4 here rather than the
        // constructor's value.
        renderer.setAtomSize(IjcReaderUtils.pD(el, "atomSize", 0.4));
        renderer.setBallRadius(IjcReaderUtils.pD(el, "ballRadius", 0.5));
        renderer.setBondLengthVisible(IjcReaderUtils.pb(el, "bondLengthVisible", renderer.isBondLengthVisible()));
        renderer.setBondSpacing(IjcReaderUtils.pD(el, "bondSpacing", 0.18));
        // chiralitySupport, columnsCount, preferredHeight and rowsCount are integers read with pi;
        // the other non-size settings are booleans read with pb or strings read with ps.
        renderer.setChiralitySupport(IjcReaderUtils.pi(el, "chiralitySupport", renderer.getChiralitySupport()));
        renderer.setColorScheme(IjcReaderUtils.ps(el, "colorScheme", renderer.getColorScheme()));
        renderer.setColumnsCount(IjcReaderUtils.pi(el, "columnsCount", renderer.getColumnsCount()));
        renderer.setDisplay2D(IjcReaderUtils.pb(el, "display2D", renderer.isDisplay2D()));
        renderer.setDisplayStandardizedStrucuture(IjcReaderUtils.pb(el, "displayStandardizedStrucuture", renderer.isDisplayStandardizedStrucuture()));
        renderer.setDownWedge(IjcReaderUtils.ps(el, "downWedge", renderer.getDownWedge()));
        renderer.setEzVisible(IjcReaderUtils.pb(el, "ezVisible", renderer.isEzVisible()));
        renderer.setGrinvVisible(IjcReaderUtils.pb(el, "grinvVisible", renderer.isGrinvVisible()));
        renderer.setSgroupDataFormatted(IjcReaderUtils.pb(el, "sgroupDataFormatted", renderer.isSgroupDataFormatted()));
        renderer.setHighlightAlign(IjcReaderUtils.ps(el, "highlightAlign", renderer.getHighlightAlign()));
        renderer.setImplicitH(IjcReaderUtils.ps(el, "implicitH", renderer.getImplicitH()));
        renderer.setLonePairsVisible(IjcReaderUtils.pb(el, "lonePairsVisible", renderer.isLonePairsVisible()));
        renderer.setPreferredHeight(IjcReaderUtils.pi(el, "preferredHeight", renderer.getPreferredHeight()));
        renderer.setRendering2D(IjcReaderUtils.ps(el, "rendering2D", renderer.getRendering2D()));
        renderer.setRendering3D(IjcReaderUtils.ps(el, "rendering3D", renderer.getRendering3D()));
        renderer.setRowsCount(IjcReaderUtils.pi(el, "rowsCount", renderer.getRowsCount()));
        renderer.setShowWhichRGroups(IjcReaderUtils.ps(el, "showWhichRGroups", renderer.getShowWhichRGroups()));
        renderer.setStickThickness(IjcReaderUtils.pD(el, "stickThickness", 0.1));
        renderer.setWireThickness(IjcReaderUtils.pD(el, "wireThickness", 0.064));
        renderer.setMouseMode(IjcReaderUtils.ps(el, "mouseMode", renderer.getMouseMode()));

        // When no background colour is present, the renderer keeps the background its constructor
        // set instead of being given null.
        String backgroundColor = IjcReaderUtils.readColorFromRootEl(el, "background");
        if (backgroundColor != null) {
            renderer.setBackground(backgroundColor);
        }

        return renderer;
    }
}
