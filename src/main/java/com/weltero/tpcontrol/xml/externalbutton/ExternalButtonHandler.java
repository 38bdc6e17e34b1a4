/*
 * Collects, during SAX parsing of page XML, each page that has at least one button, keyed by its
 * id, reusing PageHandler's parsing and skipping its end-of-document step; callers read the result
 * from getExternalButtonPages.
 */
package com.weltero.tpcontrol.xml.externalbutton;

import com.weltero.tpcontrol.xml.page.Page;
import com.weltero.tpcontrol.xml.page.PageHandler;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.SAXException;

public class ExternalButtonHandler extends PageHandler {


	private Map<Integer, Page> externalButtonPages = new HashMap<Integer, Page>();

	
	
	

	public void endElement(String uri, String localName, String qName) throws SAXException {
		if ("page".equals(localName) ) {
			if (pageBean.getButtons().size()>0) {
				// A repeated page id replaces the earlier page in the map.
				externalButtonPages.put(pageBean.getId(), pageBean);
			}
			setPageBean(null);
		}
		super.endElement(uri, localName, qName);
	}

	// Intentionally skips the end-of-document handling of PageHandler
	@Override
	public void endDocument() throws SAXException {
	}

	public Map<Integer, Page> getExternalButtonPages() {
		return externalButtonPages;
	}
}
