/*
 * Builds a TextRenderer from a renderer element. The widget flag is true only for an element named
 * textRendererForWidget. Conditional formatting is read next, then font, colours and alignment.
 */
package com.beldetia.ijc.form.readers;

import com.beldetia.ijc.form.api.Font;
import com.beldetia.ijc.form.api.renderers.Renderer;
import com.beldetia.ijc.form.api.renderers.TextRenderer;
import com.beldetia.ijc.form.api.util.TextAlignmentUtils;

import org.dom4j.Element;

class TextRendererReader extends RendererReader {

	@Override
	Renderer read(Element rendererEl) {
		TextRenderer renderer = new TextRenderer(rendererEl.getName().equals("textRendererForWidget")); 
		
		readConditionalFormatting(renderer, rendererEl);
		readTextRendererContent(renderer, rendererEl);
		
		return renderer;
	}

	/**
	 * This method reads the properties of the text renderer. 
	 * @param renderer The renderer object to be set.
	 * @param rendererEl xml element to be read from.
	 */
	void readTextRendererContent(TextRenderer renderer, Element rendererEl) {
		// The font is set only when one is found, but both colours are set unconditionally, so a
		// missing colour is passed on as whatever readColorFromRootEl returns.
		Font font = IjcReaderUtils.readFont(rendererEl, "font");
		if (font != null) {
			renderer.setFont(font);
		}

		renderer.setForegroundColor(IjcReaderUtils.readColorFromRootEl(rendererEl, "foreground"));
		renderer.setBackgroundColor(IjcReaderUtils.readColorFromRootEl(rendererEl, "background"));
		// The raw alignment integers, 4 and 0 when absent, are mapped through TextAlignmentUtils
		// before being stored.
		renderer.setHorizontalAlignment(TextAlignmentUtils.getHorizontalAlignmentForTextRenderer(IjcReaderUtils.pi(rendererEl, "horizontalAlignment", 4)));			
		renderer.setVerticalAlignment(TextAlignmentUtils.getVerticalAlignmentForTextRenderer(IjcReaderUtils.pi(rendererEl, "verticalAlignment", 0)));
	}
}
