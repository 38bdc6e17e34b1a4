/*
 * Turns the SAX callbacks for the project file into one Project. startDocument makes the bean,
 * startElement opens an entry and notes its attributes, characters collects text, and endElement
 * files that text. Which entry is open is kept in fields: a non-null resource, a non-null pageName
 * or a non-null palette decides where a closing name or file element goes, checked in that order.
 * Any closing element outside an open resource or palette falls through to setProjectValue, which
 * ignores names it does not know.
 */
package com.weltero.tpcontrol.xml.prj;

import com.weltero.tpcontrol.utils.StringUtils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a Project from the project file (prj.xma): the project settings, the page entries (the
 * entries of the "subpage" page list are popups), the dynamic image resources and the palette list.
 * The tags are those tasks/xml/ProjectHandler reads for the live model. Elements are matched by
 * local name.
 */
public class ProjectHandler extends DefaultHandler {

	/**
	 * Value of a unicode attribute that marks the text for StringUtils.convertUnicodeSystem; any
	 * other value, or no attribute at all, leaves the text unchanged.
	 */
	private static final String ONE_STRING_VALUE = "1";
	/**
	 * A pageList whose type attribute equals this marks its entries as popups; any other type, or
	 * none, marks them as plain pages.
	 */
	private static final String POPUP_PAGE_LIST = "subpage";
	/**
	 * The pattern has no zone, so parsed times are read in the default time zone.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	private Project projectBean = null;
	private List<Palettes> paletteList = null;

	private final StringBuilder text = new StringBuilder();
	/**
	 * Set at each pageList start and not cleared at its end, so the flag carries over until the
	 * next pageList begins.
	 */
	private boolean popupList = false;
	/**
	 * Null except between a pageEntry's start and end tags; endElement treats non-null as "a page
	 * entry is open".
	 */
	private String pageName = null;
	private String pageFile = null;
	/**
	 * Non-null only while its element is open; endElement checks it before pageName, so a name
	 * inside a resource goes to the resource.
	 */
	private Resource resource = null;
	private Palettes palette = null;
	private boolean unicodeText = false;
	private boolean unicodeFile = false;

	public Project getProjectBean() {
		return projectBean;
	}

	@Override
	public void startDocument() throws SAXException {
		// A fresh bean per parse, so one handler can parse several files; read the result through
		// getProjectBean after each parse.
		projectBean = new Project();
		paletteList = new ArrayList<Palettes>();
		// The list is handed to the project before any palette is read, and endElement appends
		// each finished palette to this same list object.
		projectBean.setPaletteList(paletteList);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		// Cleared at every start tag, so a closing element's text is only what came after the last
		// start or end tag, never the text of its children.
		text.setLength(0);
		if ("pageList".equals(localName)) {
			popupList = POPUP_PAGE_LIST.equals(attribute(atts, "type"));
		} else if ("pageEntry".equals(localName)) {
			// A page with no name element is stored under "".
			pageName = "";
			// A page without a file element is stored with a null file.
			pageFile = null;
		} else if ("resource".equals(localName)) {
			resource = new Resource();
		} else if ("palette".equals(localName)) {
			palette = new Palettes();
		} else if ("name".equals(localName)) {
			unicodeText = ONE_STRING_VALUE.equals(attribute(atts, "unicode"));
		} else if ("file".equals(localName)) {
			unicodeFile = ONE_STRING_VALUE.equals(attribute(atts, "unicode"));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Taken and cleared before dispatch, so a container's end tag that follows sees only the
		// whitespace after this element.
		String characters = text.toString();
		text.setLength(0);

		if ("pageEntry".equals(localName)) {
			// A later entry with the same name replaces the earlier one. The popup flag comes from
			// the enclosing pageList: an entry under type="subpage" becomes Page(file, true).
			projectBean.getPages().put(pageName, new Page(pageFile, popupList));
			pageName = null;
			pageFile = null;
		} else if ("resource".equals(localName)) {
			// Keyed by the name read inside the resource, which is null if it had no name element;
			// a resource with a repeated name replaces the earlier one.
			projectBean.getResources().put(resource.getName(), resource);
			resource = null;
		} else if ("palette".equals(localName)) {
			paletteList.add(palette);
			palette = null;
		} else if ("name".equals(localName)) {
			if (unicodeText) {
				characters = StringUtils.convertUnicodeSystem(characters);
			}
			unicodeText = false;
			// the name belongs to whichever entry is open
			if (resource != null) {
				resource.setName(characters);
			} else if (pageName != null) {
				// Replaces the "" set at pageEntry start; reached only when no resource is open.
				pageName = characters;
			} else if (palette != null) {
				palette.setName(characters);
			}
		} else if ("file".equals(localName)) {
			if (unicodeFile) {
				characters = StringUtils.convertUnicodeSystem(characters);
			}
			unicodeFile = false;
			if (resource != null) {
				resource.setFile(characters);
			} else if (pageName != null) {
				pageFile = characters;
			} else if (palette != null) {
				palette.setPaletteFile(characters);
			}
		} else if (palette != null) {
			if ("paletteID".equals(localName)) {
				// parseInt gets the untrimmed text: surrounding whitespace or an empty element
				// throws NumberFormatException and ends the parse.
				palette.setPaletteID(Integer.parseInt(characters));
			}
		} else if (resource != null) {
			if ("protocol".equals(localName)) {
				// A fixed locale keeps the case mapping from depending on the device language:
				// under a Turkish locale "HTTP" would otherwise lower to a dotless i.
				resource.setProtocol(characters.toLowerCase(Locale.US));
			} else if ("host".equals(localName)) {
				resource.setHost(characters);
			} else if ("path".equals(localName)) {
				resource.setPath(characters);
			} else if ("user".equals(localName)) {
				resource.setUser(characters);
			} else if ("password".equals(localName)) {
				resource.setPassword(characters);
			} else if ("refresh".equals(localName)) {
				resource.setRefresh(Integer.parseInt(characters));
			}
		} else {
			// The end tags of containers such as pageList also arrive here; they match no name and
			// are ignored.
			setProjectValue(localName, characters);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may split one element's text across several calls, so the text is appended rather
		// than assigned.
		text.append(ch, start, length);
	}

	/**
	 * Numbers must be plain decimal text; other text throws NumberFormatException and ends the
	 * parse.
	 */
	private void setProjectValue(String name, String value) {
		Project p = projectBean;
		if ("formatVersion".equals(name)) {
			p.setFormatVersion(Integer.parseInt(value));
		} else if ("graphicsVersion".equals(name)) {
			p.setGraphicsVersion(Integer.parseInt(value));
		} else if ("fileVersion".equals(name)) {
			p.setFileVersion(value);
		} else if ("protection".equals(name)) {
			p.setProtection(value);
		} else if ("panelType".equals(name)) {
			p.setPanelType(value);
		} else if ("jobName".equals(name)) {
			p.setJobName(value);
		} else if ("fileName".equals(name)) {
			p.setFileName(value);
		} else if ("specifyPortCount".equals(name)) {
			p.setSpecifyPortCount(Integer.parseInt(value));
		} else if ("specifyChanCount".equals(name)) {
			p.setSpecifyChanCount(Integer.parseInt(value));
		} else if ("mapFile".equals(name)) {
			p.setMapFile(value);
		} else if ("colorFile".equals(name)) {
			p.setColorFile(value);
		} else if ("fontFile".equals(name)) {
			p.setFontFile(value);
		} else if ("iconFile".equals(name)) {
			p.setIconFile(value);
		} else if ("externalButtonFile".equals(name)) {
			p.setExternalButtonFile(value);
		} else if ("portCount".equals(name)) {
			// Short.parseShort also throws for values outside -32768..32767, e.g. 40000.
			p.setPortCount(Short.parseShort(value));
		} else if ("setupPort".equals(name)) {
			p.setSetupPort(Integer.parseInt(value));
		} else if ("addressCount".equals(name)) {
			p.setAddressCount(Short.parseShort(value));
		} else if ("channelCount".equals(name)) {
			p.setChannelCount(Short.parseShort(value));
		} else if ("levelCount".equals(name)) {
			p.setLevelCount(Short.parseShort(value));
		} else if ("powerUpPage".equals(name)) {
			p.setPowerUpPage(value);
		} else if ("powerUpPopup".equals(name)) {
			// The only entry that adds rather than sets, so every powerUpPopup element is passed
			// on, not just the last one.
			p.addPowerUpPopup(value);
		} else if ("feedbackBlinkRate".equals(name)) {
			p.setFeedbackBlinkRate(Integer.parseInt(value));
		} else if ("sleepString".equals(name)) {
			p.setSleepString(value);
		} else if ("wakeupString".equals(name)) {
			p.setWakeupString(value);
		} else if ("startupString".equals(name)) {
			p.setStartupString(value);
		} else if ("idleTimeout".equals(name)) {
			p.setIdleTimeout(Integer.parseInt(value));
		} else if ("extButtonsKey".equals(name)) {
			p.setExtButtonsKey(Integer.parseInt(value));
		} else if ("screenWidth".equals(name)) {
			p.setScreenWidth(Integer.parseInt(value));
		} else if ("screenHeight".equals(name)) {
			p.setScreenHeight(Integer.parseInt(value));
		} else if ("screenRefresh".equals(name)) {
			p.setScreenRefresh(Integer.parseInt(value));
		} else if ("screenRotate".equals(name)) {
			p.setScreenRotate(Integer.parseInt(value));
		} else if ("pageTracking".equals(name)) {
			p.setPageTracking(Integer.parseInt(value));
		} else if ("cursor".equals(name)) {
			p.setCursor(Integer.parseInt(value));
		} else if ("brightness".equals(name)) {
			p.setBrightness(Integer.parseInt(value));
		} else if ("lightSensorLevelPort".equals(name)) {
			p.setLightSensorLevelPort(Integer.parseInt(value));
		} else if ("lightSensorLevelCode".equals(name)) {
			p.setLightSensorLevelCode(Integer.parseInt(value));
		} else if ("lightSensorChannelPort".equals(name)) {
			p.setLightSensorChannelPort(Integer.parseInt(value));
		} else if ("lightSensorChannelCode".equals(name)) {
			p.setLightSensorChannelCode(Integer.parseInt(value));
		} else if ("motionSensorChannelPort".equals(name)) {
			p.setMotionSensorChannelPort(Integer.parseInt(value));
		} else if ("motionSensorChannelCode".equals(name)) {
			p.setMotionSensorChannelCode(Integer.parseInt(value));
		} else if ("batteryLevelPort".equals(name)) {
			p.setBatteryLevelPort(Integer.parseInt(value));
		} else if ("batteryLevelCode".equals(name)) {
			p.setBatteryLevelCode(Integer.parseInt(value));
		} else if ("irPortAMX38Emit".equals(name)) {
			p.setIrPortAMX38Emit(Integer.parseInt(value));
		} else if ("irPortAMX455Emit".equals(name)) {
			p.setIrPortAMX455Emit(Integer.parseInt(value));
		} else if ("irPortAMX38Recv".equals(name)) {
			p.setIrPortAMX38Recv(Integer.parseInt(value));
		} else if ("irPortAMX455Recv".equals(name)) {
			p.setIrPortAMX455Recv(Integer.parseInt(value));
		} else if ("irPortUser1".equals(name)) {
			p.setIrPortUser1(Integer.parseInt(value));
		} else if ("irPortUser2".equals(name)) {
			p.setIrPortUser2(Integer.parseInt(value));
		} else if ("cradleChannelPort".equals(name)) {
			p.setCradleChannelPort(Integer.parseInt(value));
		} else if ("cradleChannelCode".equals(name)) {
			p.setCradleChannelCode(Integer.parseInt(value));
		} else if ("uniqueID".equals(name)) {
			p.setUniqueID(value);
		} else if ("appCreated".equals(name)) {
			p.setAppCreated(value);
		} else if ("buildNumber".equals(name)) {
			p.setBuildNumber(Integer.parseInt(value));
		} else if ("appModified".equals(name)) {
			p.setAppModified(value);
		} else if ("buildNumberMod".equals(name)) {
			p.setBuildNumberMod(Integer.parseInt(value));
		} else if ("buildStatusMod".equals(name)) {
			p.setBuildStatusMod(value);
		} else if ("activePalette".equals(name)) {
			p.setActivePalette(Integer.parseInt(value));
		} else if ("marqueeSpeed".equals(name)) {
			p.setMarqueeSpeed(Integer.parseInt(value));
		} else if ("setupPagesProject".equals(name)) {
			p.setSetupPagesProject(Integer.parseInt(value));
		} else if ("voipCommandPort".equals(name)) {
			p.setVoipCommandPort(Integer.parseInt(value));
		} else if ("idlePage".equals(name)) {
			p.setIdlePage(value);
		} else if ("dealerId".equals(name)) {
			p.setDealerId(value);
		} else if ("salesOrder".equals(name)) {
			p.setSalesOrder(value);
		} else if ("purchaseOrder".equals(name)) {
			p.setPurchaseOrder(value);
		} else if ("jobComment".equals(name)) {
			p.setJobComment(value);
		} else if ("creationDate".equals(name)) {
			p.setCreationDate(parseDate(value));
		} else if ("revisionDate".equals(name)) {
			p.setRevisionDate(parseDate(value));
		} else if ("lastSaveDate".equals(name)) {
			p.setLastSaveDate(parseDate(value));
		} else if ("fileRevision".equals(name)) {
			p.setFileRevision(value);
		} else if ("designerId".equals(name)) {
			p.setDesignerId(value);
		}
	}

	/**
	 * Dates are written as 2012-03-15T10:27:38; text in another form leaves the date unset (null).
	 */
	private static Date parseDate(String value) {
		// A new formatter on each call, because SimpleDateFormat keeps parse state between calls
		// and is not thread-safe. The ParsePosition overload returns null instead of throwing and
		// ignores text after the matched part, so 2012-03-15T10:27:38Z gives the same date as text
		// without the Z.
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(value.trim(), new ParsePosition(0));
	}

	/**
	 * Returns the first attribute with that local name, or null if there is none; qualified names
	 * are not looked at.
	 */
	private static String attribute(Attributes atts, String name) {
		for (int i = 0; i < atts.getLength(); i++) {
			if (name.equals(atts.getLocalName(i))) {
				return atts.getValue(i);
			}
		}
		return null;
	}
}
