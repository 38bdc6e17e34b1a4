package com.weltero.tpcontrol.preference;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * SAX handler for the TPCloud answers (hello and get, see RequestHelper):
 * <pre>
 * &lt;tpcloud&gt;
 *   &lt;transaction_id&gt;...&lt;/transaction_id&gt;
 *   &lt;file id="..." revision="..." type="tp4|settings" name="..."/&gt;
 *   &lt;dict&gt;&lt;key&gt;...&lt;/key&gt;&lt;string&gt;...&lt;/string&gt; ... &lt;key&gt;profiles&lt;/key&gt;&lt;dict&gt;...&lt;/dict&gt;&lt;/dict&gt;
 * &lt;/tpcloud&gt;
 * </pre>
 * The root element name is not checked. dict is a property-list dictionary: string, integer and
 * real values are kept as text, true/false as "true"/"false", nested dicts as maps. A further
 * parse with the same handler (the decoded "private" entry) adds its entries to the same dict.
 */
public class TPCloudXMLHandler extends DefaultHandler {

    private static final String TRANSACTION_ID = "transaction_id";
    private static final String FILE = "file";
    private static final String DICT = "dict";
    private static final String KEY = "key";
    private static final String TRUE = "true";
    private static final String FALSE = "false";

    public String transaction_id;
    public HashMap<String, Object> dict;
    public List<TPCloudFile> files;

    private final StringBuilder characters = new StringBuilder();
    /** Open dicts, innermost first. */
    private final LinkedList<HashMap<String, Object>> openDicts = new LinkedList<HashMap<String, Object>>();
    /** The last key read in the innermost open dict. */
    private String currentKey;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        final String name = getName(localName, qName);
        characters.setLength(0);

        if (DICT.equals(name)) {
            HashMap<String, Object> newDict;
            if (openDicts.isEmpty()) {
                if (dict == null) {
                    dict = new HashMap<String, Object>();
                }
                newDict = dict;
            } else {
                newDict = new HashMap<String, Object>();
                putValue(newDict);
            }
            openDicts.addFirst(newDict);
        } else if (FILE.equals(name) && openDicts.isEmpty()) {
            if (files == null) {
                files = new ArrayList<TPCloudFile>();
            }
            files.add(new TPCloudFile(getAttribute(attributes, "id"),
                    getAttribute(attributes, "revision"),
                    getAttribute(attributes, "name"),
                    getAttribute(attributes, "type")));
        } else if (!openDicts.isEmpty() && (TRUE.equals(name) || FALSE.equals(name))) {
            putValue(name);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        final String name = getName(localName, qName);
        final String text = characters.toString().trim();
        characters.setLength(0);

        if (openDicts.isEmpty()) {
            if (TRANSACTION_ID.equals(name)) {
                transaction_id = text;
            }
        } else if (DICT.equals(name)) {
            openDicts.removeFirst();
            currentKey = null;
        } else if (KEY.equals(name)) {
            currentKey = text;
        } else if (!TRUE.equals(name) && !FALSE.equals(name)) {
            // string, integer, real, date
            putValue(text);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        characters.append(ch, start, length);
    }

    private void putValue(Object value) {
        if (currentKey != null) {
            openDicts.getFirst().put(currentKey, value);
            currentKey = null;
        }
    }

    private static String getName(String localName, String qName) {
        return localName == null || localName.length() == 0 ? qName : localName;
    }

    private static String getAttribute(Attributes attributes, String name) {
        for (int i = 0; i < attributes.getLength(); i++) {
            if (name.equals(getName(attributes.getLocalName(i), attributes.getQName(i)))) {
                return attributes.getValue(i);
            }
        }
        return null;
    }

    /**
     * One file offered by the TPCloud: a TP4 project or a settings file.
     */
    public static class TPCloudFile {
        private static final String TYPE_TP4 = "tp4";
        private static final String TYPE_SETTINGS = "settings";

        private final String id;
        private final String revision;
        private final String name;
        private final String type;

        TPCloudFile(String id, String revision, String name, String type) {
            this.id = id;
            this.revision = revision;
            this.name = name;
            this.type = type;
        }

        public String getId() {
            return id;
        }

        public String getRevision() {
            return revision;
        }

        public String getName() {
            return name;
        }

        /**
         * The first settings file of the list, or null.
         */
        public static TPCloudFile getPrefFile(List<TPCloudFile> files) {
            return getFile(files, TYPE_SETTINGS);
        }

        /**
         * The first TP4 file of the list, or null.
         */
        public static TPCloudFile getTp4File(List<TPCloudFile> files) {
            return getFile(files, TYPE_TP4);
        }

        private static TPCloudFile getFile(List<TPCloudFile> files, String type) {
            if (files != null) {
                for (TPCloudFile file : files) {
                    if (type.equalsIgnoreCase(file.type)) {
                        return file;
                    }
                }
            }
            return null;
        }
    }
}
