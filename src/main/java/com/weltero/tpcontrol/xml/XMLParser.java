/*
 * Parses a project's XML files with one SAX reader, fills a fresh TP4Data, and writes most parsed
 * beans back out as ".ser" files. Order is fixed: project file, built-in and project fonts, icons,
 * map, project and built-in palettes, listed palettes, then every page. The optional CallBack gets
 * a percent after each stage. Shared static streams let abortParse close whatever is open from
 * another thread.
 */
package com.weltero.tpcontrol.xml;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.parser.CallBack;
import com.weltero.tpcontrol.parser.StreamFactory;
import com.weltero.tpcontrol.utils.ColorHelper;
import com.weltero.tpcontrol.xml.font.FontHandler;
import com.weltero.tpcontrol.xml.icon.IconHandler;
import com.weltero.tpcontrol.xml.map.Map;
import com.weltero.tpcontrol.xml.map.MapHandler;
import com.weltero.tpcontrol.xml.page.PageHandler;
import com.weltero.tpcontrol.xml.palette.Palette;
import com.weltero.tpcontrol.xml.palette.PaletteHandler;
import com.weltero.tpcontrol.xml.prj.Page;
import com.weltero.tpcontrol.xml.prj.Palettes;
import com.weltero.tpcontrol.xml.prj.Project;
import com.weltero.tpcontrol.xml.prj.ProjectHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Parses TP4 files and renders to POJOs
 */
public class XMLParser {

	/**
	 * Static so abortParse, called from another thread, can close whatever stream parse is using;
	 * finally closes and clears both.
	 */
	private static volatile ObjectOutputStream oout = null;
	private static volatile InputStream in = null;

	public static void parse(StreamFactory factory, CallBack callBack)
			throws IOException, SAXException {
		TP4Data tp4Data = new TP4Data();
		// Published before parsing, so other code sees a partly filled TP4Data until parse ends.
		AppContext.getInstance().setTp4Data(tp4Data);

		try {
			if (callBack != null) {
				callBack.progress(0);
			}

			in = factory.createInputStream("prj.xma");
			// One reader is reused for every file; each stage only swaps the content handler and
			// byte stream.
			XMLReader xmlReader = XMLReaderFactory
					.createXMLReader("org.xmlpull.v1.sax2.Driver");
			ProjectHandler prjHandler = new ProjectHandler();

			xmlReader.setContentHandler(prjHandler);
			InputSource is = new InputSource(in);
			// The same InputSource is reused, so this encoding stays in effect for later files
			// too.
			is.setEncoding("ISO-8859-1");
			xmlReader.parse(is);
			in.close();

			Project prj = prjHandler.getProjectBean();
			tp4Data.setProject(prj);

			if (callBack != null) {
				callBack.progress(5);
			}

			int baseFileCount = 4; // no. of loadable files other than the pages
			// Progress steps use integer division. Example with 10 pages: total 14, so the stages
			// after the fonts report 95/14+5=11, then 18, 25 and 32.
			int totalFileCount = prj.getPages().size() + baseFileCount;

			in = factory.openRawResource(R.raw.fnt);
			FontHandler fontHandler = new FontHandler();
			xmlReader.setContentHandler(fontHandler);
			is.setByteStream(in);
			xmlReader.parse(is);
			in.close();
			tp4Data.setFontList(fontHandler.getFontList());

			if (callBack != null) {
				callBack.progress(95 / totalFileCount + 5);
			}

			String fontFile = prj.getFontFile();
			in = factory.createInputStream(fontFile);
			// The same font handler parses the project's font file after the built-in one.
			xmlReader.setContentHandler(fontHandler);
			is.setByteStream(in);
			xmlReader.parse(is);
			in.close();

			// Merges the handler's fonts after the second parse into the stored list; only this
			// handler result is serialized.
			tp4Data.getFontList().getFonts().putAll(fontHandler.getFontList().getFonts());

			oout = new ObjectOutputStream(
					factory.createOutputStream(fontFile + ".ser"));
			oout.writeObject(fontHandler.getFontList());
			oout.close();

			if (callBack != null) {
				callBack.progress(95 / totalFileCount + 5);
			}

			String iconFile = prj.getIconFile();
			in = factory.createInputStream(iconFile);
			IconHandler iconHandler = new IconHandler();
			xmlReader.setContentHandler(iconHandler);
			is.setByteStream(in);
			xmlReader.parse(is);
			in.close();
			tp4Data.setIconFiles(iconHandler.getIconFiles());
			oout = new ObjectOutputStream(
					factory.createOutputStream(iconFile + ".ser"));
			oout.writeObject(iconHandler.getIconFiles());
			oout.close();

			if (callBack != null) {
				callBack.progress(190 / totalFileCount + 5);
			}

			String mapFile = prj.getMapFile();
			// With no map file an empty Map is used, so the map step still yields a non-null map.
			if (mapFile != null) {
				in = factory.createInputStream(mapFile);
				MapHandler mapHandler = new MapHandler();
				xmlReader.setContentHandler(mapHandler);
				is.setByteStream(in);
				is.setEncoding("ISO-8859-1");
				xmlReader.parse(is);
				Map map = mapHandler.getMapBean();
				tp4Data.setMap(map);
				in.close();
			} else {
				Map map = new Map();
				tp4Data.setMap(map);
			}

			if (callBack != null) {
				callBack.progress(285 / totalFileCount + 5);
			}

			String colorFile = prj.getColorFile();

			PaletteHandler paletteHandler = new PaletteHandler();

			// The project palette becomes ColorHelper's project palette and is serialized.
			if (colorFile != null) {
				in = factory.createInputStream(colorFile);
				xmlReader.setContentHandler(paletteHandler);
				is.setByteStream(in);
				xmlReader.parse(is);
				in.close();

				Palette palette = paletteHandler.getPaletteBean();
				tp4Data.setPalette(palette);

				ColorHelper.projectPalette = palette;

				oout = new ObjectOutputStream(
						factory.createOutputStream(colorFile + ".ser"));
				oout.writeObject(palette);
				oout.close();
			}

			in = AppContext.getInstance().getContext().getResources()
					.openRawResource(R.raw.palette);
			xmlReader.setContentHandler(paletteHandler);
			is.setByteStream(in);
			xmlReader.parse(is);
			in.close();

			Palette palette = paletteHandler.getPaletteBean();
			// Overwrites the palette set from the project file, so TP4Data always ends with the
			// built-in palette; ColorHelper keeps both.
			tp4Data.setPalette(palette);

			ColorHelper.defaultPalette = palette;

			if (callBack != null) {
				callBack.progress(380 / totalFileCount + 5);
			}

			PaletteHandler listPaletteHandler = new PaletteHandler();
			xmlReader.setContentHandler(listPaletteHandler);

			if (prj.getPaletteList() != null) {
				Iterator<Palettes> iter = prj.getPaletteList().iterator();
				while (iter.hasNext()) {
					Palettes palettes = iter.next();

					// Skips the file already parsed as the project palette; such entries get no
					// palette from this loop.
					if (!palettes.getPaletteFile().equals(prj.getColorFile())) {

						in = factory.createInputStream(palettes
								.getPaletteFile());
						is.setByteStream(in);
						xmlReader.parse(is);
						in.close();
						palettes.setPalette(listPaletteHandler.getPaletteBean());
					}
				}
			}

			// Starts at 3 so the first page reports the same step as the palette stage. Example
			// with 10 pages: 4*95/14+5=32, and the last page reports 13*95/14+5=93.
			int progressIndex = 3;
			PageHandler pageHandler = new PageHandler();
			xmlReader.setContentHandler(pageHandler);

			for (Iterator<Page> iter = prj.getPages().values().iterator(); iter.hasNext();) {
				Page p = iter.next();
				in = factory.createInputStream(p.getFile());
				is.setByteStream(in);
				is.setEncoding("ISO-8859-1");
				xmlReader.parse(is);
				in.close();

				// The handler is reused, so the bean must be taken before the next file is parsed.
				com.weltero.tpcontrol.xml.page.Page page = pageHandler.getPageBean();

				// only the power-up page is kept in memory, the rest is loaded on demand
				if (tp4Data.getProject().getPowerUpPage().equals(page
						.getName())) {
					tp4Data.getPages().put(page.getName(), page);
				}

				oout = new ObjectOutputStream(
						factory.createOutputStream(p.getFile() + ".ser"));
				oout.writeObject(page);
				oout.close();

				progressIndex++;
				if (callBack != null) {
					callBack.progress(progressIndex * 95 / totalFileCount
							+ 5);
				}
			}

			oout = new ObjectOutputStream(
					factory.createOutputStream(mapFile + ".ser"));
			oout.writeObject(tp4Data.getMap());
			oout.close();

			oout = new ObjectOutputStream(
					factory.createOutputStream("prj.xma.ser"));
			oout.writeObject(prj);
			oout.close();

			// Set only after every file has been written, together with a hash of the default
			// version string.
			factory.setLoadState(3);
			factory.setConvertVersion(AppContext.getInstance().getContext()
					.getResources().getString(R.string.pref_version_default)
					.hashCode());
		} catch (Exception e) {
			// Any exception, SAX errors included, becomes an IOException with a fixed message, and
			// the cause is dropped.
			factory.setLoadState(4);
			throw new IOException("Project files was corrupted!");
		} catch (OutOfMemoryError err) {
			err.printStackTrace();
			if (callBack != null) {
				callBack.rollback(factory.getLoadState());
			}
		} finally {
			// Closes whatever stream a failed stage left open, then clears both fields so a later
			// abortParse does nothing.
			abortParse();
			oout = null;
			in = null;
		}
	}

	/**
	 * Closes the current input and output streams if set, so a running parse fails on its next
	 * read or write; close errors are only printed.
	 */
	public static void abortParse() {
		if (in != null)
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		if (oout != null)
			try {
				oout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

	}
}
