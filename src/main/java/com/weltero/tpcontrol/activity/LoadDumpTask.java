/*
 * Fills a fresh TP4Data in the background, either by running XMLParser over the factory's files or
 * by reading back serialized project parts. The new TP4Data goes into AppContext before loading
 * starts, which also resets the cached display offsets, so readers see a partly filled data set
 * until loading ends. The callback gets start, status and progress, then finish, or rollback with
 * the factory's load state if anything fails.
 */
package com.weltero.tpcontrol.activity;

import android.os.AsyncTask;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.parser.CallBack;
import com.weltero.tpcontrol.parser.StreamFactory;
import com.weltero.tpcontrol.utils.ColorHelper;
import com.weltero.tpcontrol.xml.TP4Data;
import com.weltero.tpcontrol.xml.XMLParser;
import com.weltero.tpcontrol.xml.font.FontList;
import com.weltero.tpcontrol.xml.palette.Palette;
import com.weltero.tpcontrol.xml.prj.Project;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.util.Map;

public class LoadDumpTask extends AsyncTask<Object, Object, Object>{			

	/** Number of dump files used to compute the progress steps */
	private static final int NUMBER_OF_DUMPS_FILES = 6;

	@Override
	protected Object doInBackground(Object... params) {
		
		
		
		// params hold the callback, the stream factory and the load state as an Integer, in that
		// order.
		CallBack callBack = (CallBack)params[0];
		StreamFactory factory = (StreamFactory)params[1];
		TP4Data tp4data = new TP4Data();
				
		AppContext.getInstance().setTp4Data(tp4data);
		
		int loadState = (Integer)params[2];
		
		
		// State 2 runs the XML parse and state 3 reads the .ser dumps; any other value loads
		// nothing and calls no callback method.
		if(loadState == 2){
			callBack.start();			
			callBack.status("Preparing file for first time use");	
			
			try{														
				XMLParser.parse(factory, callBack);
				
				//Finish
				callBack.finish();				
			}catch(Exception ex){
				ex.printStackTrace();
				callBack.rollback(factory.getLoadState());
			}			
		}else if(loadState == 3){						
			callBack.start();
			callBack.status("Loading project");		
			
			ObjectInputStream in = null;
			try {
				
				in = new ObjectInputStream(factory.createInputStream("prj.xma.ser"));
				// The project must be read first, because its font, icon, map and color file names
				// give the names of the other dumps.
				Project prj = (Project)in.readObject();					
				in.close();
				tp4data.setProject(prj);					
				callBack.progress(100/NUMBER_OF_DUMPS_FILES * 1);
				
				
				in = new ObjectInputStream(factory.createInputStream(prj.getFontFile()+".ser"));
				FontList fontList = (FontList)in.readObject();
				in.close();
				tp4data.setFontList(fontList);					
				callBack.progress(100/NUMBER_OF_DUMPS_FILES * 2);
				
				
				in = new ObjectInputStream(factory.createInputStream(prj.getIconFile()+".ser"));
				Map<Integer, String> iconFiles = (Map<Integer, String>)in.readObject();	
				in.close();
				tp4data.setIconFiles(iconFiles);					
				callBack.progress(100/NUMBER_OF_DUMPS_FILES * 3);
				
				
				in = new ObjectInputStream(factory.createInputStream(prj.getMapFile()+".ser"));
				com.weltero.tpcontrol.xml.map.Map map = (com.weltero.tpcontrol.xml.map.Map)in.readObject();	
				in.close();
				tp4data.setMap(map);					
				callBack.progress(100/NUMBER_OF_DUMPS_FILES * 4);
				
				
				in = new ObjectInputStream(factory.createInputStream(prj.getColorFile()+".ser"));
				Palette palette = (Palette)in.readObject();
				in.close();
				tp4data.setPalette(palette);
				
				
				// The palette is also set on ColorHelper's static field, so color lookups use this
				// project's palette.
				ColorHelper.projectPalette = palette;
				
				callBack.progress(100/NUMBER_OF_DUMPS_FILES * 5);
				
				//Finish
				callBack.finish();	
				
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
				callBack.rollback(factory.getLoadState());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				callBack.rollback(factory.getLoadState());
			} catch (IOException e) {
				e.printStackTrace();
				callBack.rollback(factory.getLoadState());		
			} catch (ClassNotFoundException e) {		
				e.printStackTrace();
				callBack.rollback(factory.getLoadState());
			}catch (Exception e) {		
				e.printStackTrace();
				callBack.rollback(factory.getLoadState());
			}catch (OutOfMemoryError e) {	
				e.printStackTrace();
				callBack.rollback(factory.getLoadState());
			} finally {
				// The stream is closed again here to release it when a read fails between opening
				// and closing it.
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}		
		}
		
		
		return null;
	}	
}
