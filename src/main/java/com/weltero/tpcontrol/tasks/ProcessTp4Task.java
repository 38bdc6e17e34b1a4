/*
 * Builds a Tp4Project from a directory of project XML files plus bundled raw resources, using one
 * SAX reader and one InputSource that are reused for every file. parse first reads prj.xma, whose
 * handler supplies the file names for fonts, icons, palettes, mapping, pages and external buttons.
 * Each result feeds later steps: draw and palette data configure the PageHandler, and the mapping
 * storage processes every page. Progress is published as a percentage with a label. A cancelled
 * task or a missing project stops the work with null, and reader or parse errors go to
 * fireOnFailed.
 */
package com.weltero.tpcontrol.tasks;

import android.util.TimingLogger;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.tasks.xml.DrawXmaHandler;
import com.weltero.tpcontrol.tasks.xml.FontHandler;
import com.weltero.tpcontrol.tasks.xml.IconHandler;
import com.weltero.tpcontrol.tasks.xml.MapHandler;
import com.weltero.tpcontrol.tasks.xml.PageHandler;
import com.weltero.tpcontrol.tasks.xml.PaletteHandler;
import com.weltero.tpcontrol.tasks.xml.ProjectHandler;
import com.weltero.tpcontrol.tp4.model.MapStorage;
import com.weltero.tpcontrol.tp4.model.Tp4Project;
import com.weltero.tpcontrol.tp4.model.controls.PageModel;
import com.weltero.tpcontrol.tp4.model.info.ColorPalette;
import com.weltero.tpcontrol.utils.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public final class ProcessTp4Task extends ProgressiveTask<Tp4Project> {

	private static final String PRJ_XMA_FILE = "prj.xma";

	private final File sourceDir;

	/**
	 * Split times are added after each phase and dumped once at the end of a successful parse.
	 */
	private final TimingLogger timingLogger = new TimingLogger("TPControl+", "Tp4 parsing");

	/**
	 * Both are created by initXmlReader and shared by parseFile and parseResource, so
	 * initXmlReader must run first.
	 */
	private XMLReader xmlReader;
	private InputSource is;

	public ProcessTp4Task(File sourceDir) {
		this.sourceDir = sourceDir;
	}

	@Override
	protected Tp4Project doInBackground(Void... params) {
		try {
			// A configuration failure ends the task before any file is opened.
			initXmlReader();
		} catch (SAXException e) {
			fireOnFailed(e, "Can not configure xml reader");
			return null;
		}

		try {
			return parse();
		} catch (IOException e) {
			fireOnFailed(e, "Can not read data");
			return null;
		} catch (SAXException e) {
			fireOnFailed(e, "Can not parse data");
			return null;
		}
	}

	private void initXmlReader() throws SAXException {
		// The SAX reader is chosen by driver class name, and the features below turn off
		// validation, namespace processing and DTD or entity resolution. String interning is
		// turned on.
		xmlReader = XMLReaderFactory.createXMLReader("org.xmlpull.v1.sax2.Driver");
		xmlReader.setFeature("http://xml.org/sax/features/validation", false);
		xmlReader.setFeature("http://xml.org/sax/features/namespaces", false);
		xmlReader.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
		xmlReader.setFeature("http://xml.org/sax/features/resolve-dtd-uris", false);
		xmlReader.setFeature("http://xml.org/sax/features/use-entity-resolver2", false);
		xmlReader.setFeature("http://xml.org/sax/features/schema", false);
		xmlReader.setFeature("http://xml.org/sax/features/dynamic", false);
		xmlReader.setFeature("http://xml.org/sax/features/string-interning", true);

		is = new InputSource();
		// The real encoding depends on the TNC locale configuration,
		// which is not known here, so 'windows-1252' is used as default.
		is.setEncoding("windows-1252");
	}

	/**
	 * Phases run in a fixed order because later ones depend on earlier results: the project
	 * handler gives file names and page names, the draw data and palettes are needed to build the
	 * PageHandler, and the mapping is applied to every page. Percentages 0 to 10 cover setup and
	 * 10 to 100 cover pages.
	 */
	private Tp4Project parse() throws IOException, SAXException {
		ProjectHandler projectHandler = new ProjectHandler();
		IconHandler iconHandler = new IconHandler();
		FontHandler fontHandler = new FontHandler();
		MapHandler mapHandler = new MapHandler();
		PaletteHandler paletteHandler = new PaletteHandler();
		DrawXmaHandler drawXmaHandler = new DrawXmaHandler();

		publishProgress(new ProgressChunk(0, "Project XMA"));
		parseFile(PRJ_XMA_FILE, projectHandler);
		if (isCancelled()) {
			return null;
		}
		Tp4Project tp4Project = projectHandler.getTp4Project();
		if (tp4Project == null) {
			return null;
		}

		timingLogger.addSplit("Project xml");

		publishProgress(new ProgressChunk(3, "Draw XMA"));
		parseResource(R.raw.draw, drawXmaHandler);
		if (isCancelled()) {
			return null;
		}
		tp4Project.borderPalette = drawXmaHandler.getBorderPalette();
		tp4Project.textEffectPalette = drawXmaHandler.getTextEffects();

		timingLogger.addSplit("Border describers & text effects xml");

		publishProgress(new ProgressChunk(5, "Fonts data"));
		// Pages are parsed in the TreeMap's key order, not in the order they were read.
		TreeMap<String, String> pagesName = projectHandler.getPagesName();

		// System fonts
		parseResource(R.raw.fnt, fontHandler);

		publishProgress(new ProgressChunk(6, "Fonts data"));
		if (isCancelled()) {
			return null;
		}
		// System fonts are stored first, so a project font with the same key overwrites the
		// bundled one.
		tp4Project.fonts.putAll(fontHandler.getFonts());

		// Project fonts
		parseFile(tp4Project.fontFile, fontHandler);
		if (isCancelled()) {
			return null;
		}
		tp4Project.fonts.putAll(fontHandler.getFonts());

		timingLogger.addSplit("Fonts xmls");
		// parse icons

		publishProgress(new ProgressChunk(7, tp4Project.iconFile));

		parseFile(tp4Project.iconFile, iconHandler);
		if (isCancelled()) {
			return null;
		}
		tp4Project.icons.putAll(iconHandler.getIcons());

		timingLogger.addSplit("Icons xmls");
		// parse color palettes

		publishProgress(new ProgressChunk(8, "Default palette"));

		// TP4 default palette
		parseResource(R.raw.palette, paletteHandler);
		if (isCancelled()) {
			return null;
		}
		List<ColorPalette.PaletteColor> projectColors;
		List<ColorPalette.PaletteColor> defaultColors =
				paletteHandler.getColors();

		// Project color palette
		if (tp4Project.colorFile != null) {
			parseFile(tp4Project.colorFile, paletteHandler);
			if (isCancelled()) {
				return null;
			}
			projectColors =
					paletteHandler.getColors();
		} else {
			projectColors = Collections.emptyList();
		}

		publishProgress(new ProgressChunk(9, "Palettes"));

		// Other palettes
		ArrayList<List<ColorPalette.PaletteColor>> otherColors = new ArrayList<List<ColorPalette.PaletteColor>>();

		for (ProjectHandler.Palette palette : projectHandler.getPaletteList()) {
			final String paletteFile = palette.file;
			// The project palette was already parsed above, so its file is skipped here; the rest
			// go into otherColors in list order.
			if (!paletteFile.equals(tp4Project.colorFile)) {
				parseFile(paletteFile, paletteHandler);
				if (isCancelled()) {
					return null;
				}
				otherColors.add(paletteHandler.getColors());
			}
		}

		tp4Project.colorPalette = new ColorPalette(defaultColors, projectColors, otherColors);

		timingLogger.addSplit("Colors xmls");
		// parse APP mapping

		publishProgress(new ProgressChunk(10, tp4Project.mapFile));

		PageHandler pageHandler = new PageHandler(tp4Project.colorPalette, tp4Project.borderPalette, tp4Project
				.textEffectPalette);

		MapStorage mapStorage;
		// Without a mapping file, an empty MapStorage is used so page processing still runs.
		if (tp4Project.mapFile != null) {
			parseFile(tp4Project.mapFile, mapHandler);
			if (isCancelled()) {
				return null;
			}
			mapStorage = mapHandler.getMapStorage();
		} else {
			mapStorage = new MapStorage();
		}

		timingLogger.addSplit("Mappings xmls");
		// parse pages

		int i = 1;
		final int overallSteps = pagesName.size();

		for (String pageFileName : pagesName.values()) {
			// Spreads 90 percent over the pages: with 4 pages, i=1 gives round(22.5)+10=33 and i=4
			// gives 100. With no pages the loop never runs, so nothing is divided by zero.
			publishProgress(new ProgressChunk(Math.round(i * 90f / overallSteps) + 10,
											  pageFileName));

			// A page whose file is missing returns false and is skipped without failing the task.
			if (parseFile(pageFileName, pageHandler)) {
				if (isCancelled()) {
					return null;
				}
				PageModel pageModel = pageHandler.getPageModelBean();
				mapStorage.process(pageModel);
				tp4Project.addPage(pageModel);
			}
			if (isCancelled()) {
				return null;
			}
			i++;
		}

		timingLogger.addSplit("Pages and buttons xmls");
		//  parse external pages

		String externalButtonFile = tp4Project.externalButtonFile;
		if (externalButtonFile != null) {
			parseFile(externalButtonFile, pageHandler);

			if (isCancelled()) {
				return null;
			}

			tp4Project.externalButtonPages.putAll(pageHandler.getExternalButtonPages());
		}

		timingLogger.addSplit("External pages and buttons xmls");

		timingLogger.dumpToLog();

		publishProgress(new ProgressChunk(100, null));
		return tp4Project;
	}

	/**
	 * Parses a bundled raw resource with the shared reader; the stream is closed on success and
	 * before any exception is rethrown.
	 */
	private void parseResource(int id, DefaultHandler handler) throws IOException, SAXException {
		InputStream stream = Application.getContext().getResources().openRawResource(id);

		xmlReader.setContentHandler(handler);
		// Only the byte stream is replaced, so the encoding set once in initXmlReader holds for
		// every parse.
		is.setByteStream(stream);

		try {
			xmlReader.parse(is);
		} catch (IOException e) {
			stream.close();
			throw e;
		} catch (SAXException e) {
			stream.close();
			throw e;
		}
		stream.close();
	}

	/**
	 * Returns false only when the file cannot be opened; read and parse errors propagate after the
	 * stream is closed. Plain and gzip-compressed files are both accepted.
	 */
	private boolean parseFile(String fileName, DefaultHandler handler) throws IOException, SAXException {
		FileInputStream fileInputStream = null;
		try {
			File file = new File(sourceDir, fileName);
			fileInputStream = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			Logger.v("parse file" + e);
		}
		if (fileInputStream == null) {
			return false;
		}

		InputStream stream = new BufferedInputStream(fileInputStream);
		try {
			// Detect gzip-compressed content by its two magic bytes
			stream.mark(2);
			// The low byte of GZIP_MAGIC is compared first and the high byte second, matching
			// gzip's byte order. The second read happens only if the first byte matched.
			if (
					((stream.read() & 0xff) == (GZIPInputStream.GZIP_MAGIC & 0xff))
							&&
							((stream.read() & 0xff) == (GZIPInputStream.GZIP_MAGIC >>> Byte.SIZE))
					) {
				stream.reset();
				// The gzip stream wraps the reset buffered stream, so closing it later also closes
				// the file.
				stream = new GZIPInputStream(stream);
			} else {
				stream.reset();
			}
		} catch (IOException e) {
			stream.close();
			throw e;
		}

		xmlReader.setContentHandler(handler);
		is.setByteStream(stream);

		try {
			xmlReader.parse(is);
		} catch (IOException e) {
			stream.close();
			throw e;
		} catch (SAXException e) {
			stream.close();
			throw e;
		}
		stream.close();
		return true;
	}
}
