package com.weltero.tpcontrol;

import android.content.Context;
import android.os.Handler;
import android.view.Display;
import android.view.WindowManager;

import com.weltero.tpcontrol.utils.ClockTimer;
import com.weltero.tpcontrol.xml.TP4Data;
import com.weltero.tpcontrol.xml.draw.Draw;

import java.io.File;
import java.util.Timer;

/**
 * Application context
 * 
 *
 */
public class AppContext {
	/**
	 * Instance
	 */
	private static AppContext instance = null;	

	/**
	 * Tp4Data
	 */
	private TP4Data tp4Data;
	
	/**
	 * Handler
	 */
	private Handler handler;
		
	/**
	 * Project directory
	 */
	private File projectDir;
	
	/**
	 * Draw XMA 
	 */
	private Draw drawXMA;
	
	/**
	 * display height
	 */
	private int dHeight;
	
	/**
	 * display width 
	 */
	private int dWidth;
	
	/**
	 * delta height
	 */
	private int deltaHeight;
	
	/**
	 * delta width
	 */
	private int deltaWidth;
	
	/**
	 * Context
	 */
	private Context context;
	
	/**
	 * clock timer
	 */
	private ClockTimer clockTimer;
	
	/**
	 * timer
	 */
	private Timer timer;
		
	/**
	 * Get instance
	 * @return
	 */
	public static AppContext getInstance(){
		if(instance == null){
			synchronized (AppContext.class) {
				if(instance == null){
					instance = new AppContext();
				}
			}
		}
		
		return instance;
	}
	
	/**
	 * Get handler
	 * @return
	 */
	public Handler getHandler() {
		return handler;
	}
	/**
	 * Set handler
	 * @param handler
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	/**
	 * Get TP4 Data
	 * @return
	 */
	public TP4Data getTp4Data() {
		return tp4Data;
	}
	/**
	 * Set TP4 Data
	 * @param tp4Data
	 */
	public void setTp4Data(TP4Data tp4Data) {
		this.tp4Data = tp4Data;
		deltaHeight = 0;
		deltaWidth = 0;
	}	
	/**
	 * Get Project Dir
	 * @return
	 */
	public File getProjectDir() {
		return projectDir;
	}
	/**
	 * Set Project Dir
	 * @param projectDir
	 */
	public void setProjectDir(File projectDir) {
		this.projectDir = projectDir;
	}
	/**
	 * Get Draw XMA
	 * @return
	 */
	public Draw getDrawXMA() {
		return drawXMA;
	}
	/**
	 * Set draw xma
	 * @param drawXMA
	 */
	public void setDrawXMA(Draw drawXMA) {
		this.drawXMA = drawXMA;
	}
	
	
	/**
	 * destroy
	 */
	public void destroy(){
		if(this.tp4Data != null){
			if(this.tp4Data.getFontList() != null &&
					this.tp4Data.getFontList().getFonts() != null){
				this.tp4Data.getFontList().getFonts().clear();
			}
			
			this.tp4Data.getIconFiles().clear();
			this.tp4Data.getPages().clear();
			
		}		
		
		if(this.drawXMA != null){
			this.drawXMA.getBorderList().clear();
		}
		
		this.tp4Data = null;
		this.handler = null;		
		this.context = null;
		AppContext.instance = null;
	}
	
	/**
	 * Set context
	 * @param context
	 */
	public void setContext(Context context) {
		this.context = context;	
		this.clockTimer = new ClockTimer(context);		
		
		
		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);		
		Display d = windowManager.getDefaultDisplay();
        this.dHeight = d.getHeight();
        this.dWidth = d.getWidth();

        // Keep the display dimensions in landscape orientation
        if(this.dWidth < this.dHeight){
        	int temp = this.dHeight;
        	this.dHeight = this.dWidth;
        	this.dWidth = temp;
        }				
	}
	/**
	 * Get context
	 * @return
	 */
	public Context getContext(){
		return this.context;
	}
	/**
	 * Get clock timer
	 * @return
	 */
	public ClockTimer getClockTimer() {
		return clockTimer;
	}
	
	/**
	 * Get height
	 * @return
	 */
	public int getdHeight() {
		
		if(this.tp4Data.getProject() != null){
			if(deltaHeight == 0){			
				this.deltaHeight = (this.dHeight - this.tp4Data.getProject().getScreenHeight())/2;
			}			
		}
		return deltaHeight;
	}

	/**
	 * Get width
	 * @return
	 */
	public int getdWidth() {
		
		if(this.tp4Data.getProject() != null){
			if(deltaWidth == 0){
				this.deltaWidth = (this.dWidth - this.tp4Data.getProject().getScreenWidth())/2;
			}		
		}
		return deltaWidth;
	}

	/**
	 * Set timer
	 * @param timer
	 */
	public void setTimer(Timer timer) {
		this.timer = timer;
	}
	/**
	 * Get timer
	 * @return
	 */
	public Timer getTimer() {
		return timer;
	}
}
