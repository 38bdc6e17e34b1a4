/*
 * Builds a Tp4Project, a sorted map of page names to page files and a list of palettes from one
 * project XML document, driven by a SAX parser. startDocument creates a fresh project.
 * startElement records the current element, clears the text buffer, opens an entry object (page,
 * palette, resource or subpage set) and reads its attributes. characters gathers text. endElement
 * passes that text to text(), which assigns it by element name to a project field or to whichever
 * entry is open, then stores and closes the finished entry. The getters are read after parsing;
 * nothing here clears pagesName or paletteList, so reusing the handler adds to them.
 */
package com.weltero.tpcontrol.tasks.xml;

import com.weltero.tpcontrol.tp4.model.Tp4Project;
import com.weltero.tpcontrol.tp4.model.info.Resource;
import com.weltero.tpcontrol.tp4.model.info.SubPageSet;
import com.weltero.tpcontrol.utils.StringUtils;

import java.util.ArrayList;
import java.util.TreeMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Elements are matched on localName, so the parser must report local names, which SAX does when
 * namespace processing is on.
 */
public final class ProjectHandler extends DefaultHandler {
	/**
	 * Only this exact attribute value turns on conversion of a name or file text; any other value
	 * turns it off.
	 */
	public static final String 			ONE_STRING_VALUE = "1";
	/**
	 * Sorted by page name. A later pageEntry with the same name replaces the earlier file, and the
	 * file is null when the entry had no file element.
	 */
	public final TreeMap<String, String> pagesName = new TreeMap<String, String>();
	/**
	 * Palettes in document order, one per closed palette element, including palettes that had no
	 * name or file.
	 */
	public final ArrayList<Palette> 	paletteList = new ArrayList<Palette>();

	/**
	 * Set on every start tag and cleared on every end tag. After a child closes it stays null, so
	 * the parent's later text is dropped and the parent's own end tag never calls text().
	 */
	private String 				elementName = null;
	private String 				pageName = null;
	private String 				pageFileName = null;
	private Palette 			palette = null;
	/**
	 * The open entries are null outside their elements. When several are open, text() gives name
	 * and file to the resource first, then the page, then the palette.
	 */
	private Resource			resource = null;
	private SubPageSet			subPageSet = null;
	
	/**
	 * Taken from the enclosing resourceList and copied into each resource. It stays set after the
	 * list closes, until a later resourceList carries a type attribute.
	 */
	private String 				resourceListType = null;
	/**
	 * Both flags are read and reset to false by text() for the next name or file element.
	 */
	private boolean 			unicodeText = false;
	private boolean 			unicodeFile = false;
	/**
	 * Holds the text of the element now open; reset at each start and end tag.
	 */
	private final StringBuilder	textBuffer = new StringBuilder();

	/**
	 * Null until a parse starts; replaced at each startDocument.
	 */
	private Tp4Project 			tp4Project;

	public TreeMap<String, String> getPagesName() {
		return pagesName;
	}

	public ArrayList<Palette> getPaletteList() {
		return paletteList;
	}

	public Tp4Project getTp4Project() {
		return tp4Project;
	}
	
	@Override
	public void startDocument() throws SAXException {
		// A new object per document, so a reference taken from an earlier parse is not changed by
		// a later one.
		tp4Project = new Tp4Project();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		elementName = localName;
		// Clearing here drops any text in a parent element that came before this child, such as
		// indentation.
		textBuffer.setLength(0);
		if ("pageEntry".equals(elementName)) {
			// A non-null pageName marks that a pageEntry is open, which is how text() routes
			// the following name and file text to the page. A page with no name element is stored
			// under "".
			pageName = "";
		} else if ("palette".equals(elementName)) {
			palette = new Palette();
		} else if ("resourceList".equals(elementName)) {
			// If the attribute appears more than once, the last value wins; the same holds for the
			// loops below.
			for (int i=0; i<attributes.getLength(); i++) {
				if ("type".equals(attributes.getLocalName(i))) {
					resourceListType = attributes.getValue(i);
				}
			}
		} else if ("resource".equals(elementName)) {
			resource = new Resource();
			// A resource outside any resourceList gets null, or the type of the last list seen.
			resource.type = resourceListType;
		} else if ("name".equals(elementName)) {
			for (int i=0; i<attributes.getLength(); i++) {
				if ("unicode".equals(attributes.getLocalName(i))) {
					unicodeText = ONE_STRING_VALUE.equals(attributes.getValue(i));
				}
			}
		} else if ("file".equals(elementName)) {
			for (int i=0; i<attributes.getLength(); i++) {
				if ("unicode".equals(attributes.getLocalName(i))) {
					unicodeFile = ONE_STRING_VALUE.equals(attributes.getValue(i));
				}
			}
		} else if ("subPageSetEntry".equals(elementName)) {
			subPageSet = new SubPageSet();
			for (int i=0; i<attributes.getLength(); i++) {
				if ("id".equals(attributes.getLocalName(i))) {
					subPageSet.setId(attributes.getValue(i));
				}
			}
		} else if ("item".equals(elementName) && subPageSet != null) {
			for (int i=0; i<attributes.getLength(); i++) {
				if ("index".equals(attributes.getLocalName(i))) {
					// The index is recorded before the item's pageID text arrives, and addSubPage
					// in text() is expected to use it.
					subPageSet.setIndexForNextItem(attributes.getValue(i));
				}
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Text is handed on only when the closing tag matches the last opened element and some
		// text arrived. An empty element such as <jobName></jobName> never reaches text() and
		// leaves the field at its default. Whitespace-only text does reach it.
		if (elementName != null && elementName.equals(localName) && textBuffer.length() > 0) {
			text(textBuffer.toString());
		}
		// Reset so text for the next element starts empty even when nothing was dispatched.
		textBuffer.setLength(0);
		if ("pageEntry".equals(localName)) {
			// Stored before both fields are reset, which also makes pageName null again so later
			// name and file text stops going to pages.
			pagesName.put(pageName, pageFileName);
			pageFileName = null;
			pageName = null;
		} else if ("palette".equals(localName)) {
			// Stored before the reference is cleared, so later name, file and paletteID text no
			// longer reaches this palette.
			paletteList.add(palette);
			palette = null;
		} else if ("resource".equals(localName) && resource != null) {
			// Keyed by the resource's name element, so that text must arrive before the resource
			// closes.
			tp4Project.resources.put(resource.name, resource);
			resource = null;
		} else if ("subPageSetEntry".equals(localName) && subPageSet != null) {
			// Keyed by the id attribute read in startElement.
			tp4Project.subPageSets.put(subPageSet.getId(), subPageSet);
			subPageSet = null;
		}
		// Cleared so text after a closing tag, such as whitespace before the next element, is not
		// collected.
		elementName = null;
	}

	/**
	 * Collected until the element closes, since the parser may deliver text in chunks.
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Text outside any open element, such as whitespace between tags, is ignored.
		if (elementName != null) {
			textBuffer.append(ch, start, length);
		}
	}

	/**
	 * An element's whole text. Text is routed by the innermost open element; text directly inside
	 * container elements matches nothing.
	 */
	private void text(String characters) throws SAXException {

		// Integer.valueOf throws NumberFormatException for text that is not a plain decimal
		// number, including padded text such as " 5". That unchecked exception ends the parse; the
		// same holds for the other numeric fields.
		if ("formatVersion".equals(elementName)) {
			tp4Project.formatVersion = Integer.valueOf(characters);

		} else if ("graphicsVersion".equals(elementName)) {
			tp4Project.graphicsVersion = Integer.valueOf(characters);

		} else if ("fileVersion".equals(elementName)) {
			tp4Project.fileVersion = characters;

		} else if ("protection".equals(elementName)) {
			tp4Project.protection = characters;

		} else if ("panelType".equals(elementName)) {
			tp4Project.panelType = characters;

		} else if ("jobName".equals(elementName)) {
			tp4Project.jobName = characters;

		} else if ("fileName".equals(elementName)) {
			tp4Project.fileName = characters;

		} else if ("specifyPortCount".equals(elementName)) {
			tp4Project.specifyPortCount = Integer.valueOf(characters);

		} else if ("specifyChanCount".equals(elementName)) {
			tp4Project.specifyChanCount = Integer.valueOf(characters);

		} else if ("mapFile".equals(elementName)) {
			tp4Project.mapFile = characters;

		} else if ("colorFile".equals(elementName)) {
			tp4Project.colorFile = characters;

		} else if ("fontFile".equals(elementName)) {
			tp4Project.fontFile = characters;

		} else if ("iconFile".equals(elementName)) {
			tp4Project.iconFile = characters;

		} else if ("externalButtonFile".equals(elementName)) {
			tp4Project.externalButtonFile = characters;

		} else if ("portCount".equals(elementName)) {
			// Short.valueOf accepts only -32768 to 32767, so "40000" throws NumberFormatException.
			tp4Project.portCount = Short.valueOf(characters);

		} else if ("setupPort".equals(elementName)) {
			tp4Project.setupPort = Integer.valueOf(characters);

		} else if ("addressCount".equals(elementName)) {
			tp4Project.addressCount = Short.valueOf(characters);

		} else if ("channelCount".equals(elementName)) {
			tp4Project.channelCount = Short.valueOf(characters);

		} else if ("levelCount".equals(elementName)) {
			tp4Project.levelCount = Short.valueOf(characters);

		} else if ("powerUpPage".equals(elementName)) {
			tp4Project.powerUpPage = characters;

		} else if ("powerUpPopup".equals(elementName)) {
			// Each powerUpPopup element adds one entry, in document order, while powerUpPage keeps
			// only the last value.
			tp4Project.powerUpPopups.add(characters);

		} else if ("feedbackBlinkRate".equals(elementName)) {
			tp4Project.feedbackBlinkRate = Integer.valueOf(characters);

		} else if ("sleepString".equals(elementName)) {
			// String.valueOf on a String gives the same text unchanged.
			tp4Project.sleepString = String.valueOf(characters);
		} else if ("wakeupString".equals(elementName)) {
			tp4Project.wakeupString = String.valueOf(characters);
		} else if ("startupString".equals(elementName)) {
			tp4Project.startupString = String.valueOf(characters);
		} else if ("idleTimeout".equals(elementName)) {
			tp4Project.idleTimeout = Integer.valueOf(characters);
		} else if ("extButtonsKey".equals(elementName)) {
			tp4Project.extButtonsKey = Integer.valueOf(characters);
		} else if ("screenWidth".equals(elementName)) {
			tp4Project.screenWidth = Integer.valueOf(characters);
		} else if ("screenHeight".equals(elementName)) {
			tp4Project.screenHeight = Integer.valueOf(characters);
		} else if ("screenRefresh".equals(elementName)) {
			tp4Project.screenRefresh = Integer.valueOf(characters);
		} else if ("screenRotate".equals(elementName)) {
			tp4Project.screenRotate = Integer.valueOf(characters);
		} else if ("pageTracking".equals(elementName)) {
			tp4Project.pageTracking = Integer.valueOf(characters);
		} else if ("cursor".equals(elementName)) {
			tp4Project.cursor = Integer.valueOf(characters);
		} else if ("brightness".equals(elementName)) {
			tp4Project.brightness = Integer.valueOf(characters);
		} else if ("lightSensorLevelPort".equals(elementName)) {
			tp4Project.lightSensorLevelPort = Short.valueOf(characters);
		} else if ("lightSensorLevelCode".equals(elementName)) {
			tp4Project.lightSensorLevelCode = Short.valueOf(characters);
		} else if ("lightSensorChannelPort".equals(elementName)) {
			tp4Project.lightSensorChannelPort = Short.valueOf(characters);
		} else if ("lightSensorChannelCode".equals(elementName)) {
			tp4Project.lightSensorChannelCode = Short.valueOf(characters);
		} else if ("motionSensorChannelPort".equals(elementName)) {
			tp4Project.motionSensorChannelPort = Short.valueOf(characters);
		} else if ("motionSensorChannelCode".equals(elementName)) {
			tp4Project.motionSensorChannelCode = Short.valueOf(characters);
		} else if ("batteryLevelPort".equals(elementName)) {
			tp4Project.batteryLevelPort = Short.valueOf(characters);
		} else if ("batteryLevelCode".equals(elementName)) {
			tp4Project.batteryLevelCode = Short.valueOf(characters);
		} else if ("irPortAMX38Emit".equals(elementName)) {
			tp4Project.irPortAMX38Emit = Integer.valueOf(characters);
		} else if ("irPortAMX455Emit".equals(elementName)) {
			tp4Project.irPortAMX455Emit = Integer.valueOf(characters);
		} else if ("irPortAMX38Recv".equals(elementName)) {
			tp4Project.irPortAMX38Recv = Integer.valueOf(characters);
		} else if ("irPortAMX455Recv".equals(elementName)) {
			tp4Project.irPortAMX455Recv = Integer.valueOf(characters);
		} else if ("irPortUser1".equals(elementName)) {
			tp4Project.irPortUser1 = Integer.valueOf(characters);
		} else if ("irPortUser2".equals(elementName)) {
			tp4Project.irPortUser2 = Integer.valueOf(characters);
		} else if ("cradleChannelPort".equals(elementName)) {
			tp4Project.cradleChannelPort = Short.valueOf(characters);
		} else if ("cradleChannelCode".equals(elementName)) {
			tp4Project.cradleChannelCode = Short.valueOf(characters);

		} else if ("uniqueID".equals(elementName)) {
			tp4Project.uniqueID = characters;

		} else if ("appCreated".equals(elementName)) {
			tp4Project.appCreated = characters;

		} else if ("buildNumber".equals(elementName)) {
			tp4Project.buildNumber = Integer.valueOf(characters);

		} else if ("appModified".equals(elementName)) {
			tp4Project.appModified = characters;

		} else if ("buildNumberMod".equals(elementName)) {
			tp4Project.buildNumberMod = Integer.valueOf(characters);

		} else if ("buildStatusMod".equals(elementName)) {
			tp4Project.buildStatusMod = characters;

		} else if ("buildNumberMod".equals(elementName)) {
			tp4Project.buildNumberMod = Integer.valueOf(characters);

		} else if ("activePalette".equals(elementName)) {
			tp4Project.activePalette = Integer.valueOf(characters);

		} else if ("marqueeSpeed".equals(elementName)) {
			tp4Project.marqueeSpeed = Integer.valueOf(characters);

		} else if ("setupPagesProject".equals(elementName)) {
			tp4Project.setupPagesProject = Integer.valueOf(characters);

		} else if ("voipCommandPort".equals(elementName)) {
			tp4Project.voipCommandPort = Integer.valueOf(characters);

		} else if ("idlePage".equals(elementName)) {
			tp4Project.idlePage = characters;

		} else if ("dealerId".equals(elementName)) {
			tp4Project.dealerId = characters;

		} else if ("salesOrder".equals(elementName)) {
			tp4Project.salesOrder = characters;

		} else if ("purchaseOrder".equals(elementName)) {
			tp4Project.purchaseOrder = characters;

		} else if ("jobComment".equals(elementName)) {
			tp4Project.jobComment = characters;

		} else if ("creationDate".equals(elementName)) {
			tp4Project.creationDate = characters;

		} else if ("revisionDate".equals(elementName)) {
			tp4Project.revisionDate = characters;

		} else if ("lastSaveDate".equals(elementName)) {
			tp4Project.lastSaveDate = characters;

		} else if ("fileRevision".equals(elementName)) {
			tp4Project.fileRevision = characters;

		} else if ("designerId".equals(elementName)) {
			tp4Project.designerId = characters;



		} else if ("name".equals(elementName)) {
			// Conversion runs only when the element carried unicode="1".
			if (unicodeText) {
				characters = StringUtils.convertUnicodeSystem(characters);
			}
			// Reset so the next name is converted only if its own attribute asks for it.
			unicodeText = false;
			// the name belongs to whichever entry is currently open
			if (resource != null) {
				// If no entry is open, for example a name directly inside the project, the text is
				// discarded.
				resource.name = characters;
			} else if (pageName != null) {
				pageName = characters;
			} else if (palette != null) {
				palette.name = characters;
			}
			else if (subPageSet != null) {
				subPageSet.setName(characters);
			}
		
		} else if ("file".equals(elementName)) {
			if (unicodeFile) {
				characters = StringUtils.convertUnicodeSystem(characters);
			}
			unicodeFile = false;
			// A file inside a subpage set matches none of these and is dropped.
			if (resource != null) {
				resource.file = characters;
			} else if (pageName != null) {
				pageFileName = characters;
			} else if (palette != null) {
				palette.file = characters;
			}

		} else if ("paletteID".equals(elementName) && palette != null) {
			// Read only inside a palette; a palette with no paletteID keeps paletteId at 0.
			palette.paletteId = Integer.valueOf(characters);

		} else if ("protocol".equals(elementName)) {
			if (resource != null) {
				// Lowercased so later checks see one case, for example "HTTP" becomes "http".
				resource.protocol = characters.toLowerCase();
			}
		} else if ("host".equals(elementName)) {
			if (resource != null) {
				resource.host = characters;
			}
		} else if ("path".equals(elementName)) {
			if (resource != null) {
				resource.path = characters;
			}
		} else if ("user".equals(elementName)) {
			if (resource != null) {
				resource.user = characters;
			}
		} else if ("password".equals(elementName)) {
			if (resource != null) {
				resource.password = characters;
			}

		} else if ("refresh".equals(elementName)) {
			if (resource != null) {
				// parseInt throws NumberFormatException on non-numeric text, like the valueOf
				// calls above.
				resource.refresh = Integer.parseInt(characters);
			}
		}

		else if ("pgWidth".equals(elementName))
		{
			if (subPageSet != null) {
				// Width and height are passed on as raw text, with no number parsing here.
				subPageSet.setPageWidth(characters);
			}
		}
		else if ("pgHeight".equals(elementName)) {
			if (subPageSet != null) {
				subPageSet.setPageHeight(characters);
			}
		}
		else if ("pageID".equals(elementName) && subPageSet != null) {
			// Each pageID inside a subPageSetEntry adds one subpage; pageID text outside one is
			// ignored.
			subPageSet.addSubPage(characters);
		}
	}

	/**
	 * A plain holder filled field by field from text() while a palette element is open.
	 */
	public static final class Palette {
		public String file;
		public String name;
		public int paletteId;
	}
}
