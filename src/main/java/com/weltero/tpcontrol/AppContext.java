package com.weltero.tpcontrol;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.WindowManager;

import com.weltero.tpcontrol.activity.TPControlListener;
import com.weltero.tpcontrol.preference.CurrentPreferences;
import com.weltero.tpcontrol.utils.ClockTimer;
import com.weltero.tpcontrol.utils.MPlayer;
import com.weltero.tpcontrol.xml.TP4Data;
import com.weltero.tpcontrol.xml.draw.Draw;
import com.weltero.tpcontrol.xml.prj.Project;

import java.io.File;
import java.util.Timer;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Application context
 * 
 *
 */
public class AppContext {
	/**
	 * Instance
	 */
	private static volatile AppContext instance = null;	

	/**
	 * Runs the animations and periodic jobs; made when the context is set, shut down by destroy.
	 */
	private static ScheduledThreadPoolExecutor sheduled = null;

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
	 * Plays the beeps and the project's sounds
	 */
	private MPlayer player;

	/**
	 * Page manager of the shown project
	 */
	private TPControlListener controlListener;

	/**
	 * Preferences as read by the last setCurrentPreferences
	 */
	private CurrentPreferences currentPreferences;

	/**
	 * Whether the activity is in the foreground
	 */
	private boolean activityActive;
		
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
		if (sheduled != null) {
			sheduled.shutdownNow();
			sheduled = null;
		}
		AppContext.instance = null;
	}
	
	/**
	 * Set context
	 * @param context
	 */
	public void setContext(Context context) {
		this.context = context;	
		this.clockTimer = new ClockTimer(context);		
		if (sheduled == null) {
			sheduled = new ScheduledThreadPoolExecutor(2);
		}
		
		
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

	/**
	 * Executor for animations and periodic jobs; null before a context is set and after destroy.
	 */
	public static ScheduledThreadPoolExecutor getsSheduled() {
		return sheduled;
	}

	/**
	 * Project of the loaded TP4 data, or null when none is loaded.
	 */
	public static Project getsProject() {
		TP4Data data = getInstance().getTp4Data();
		return data != null ? data.getProject() : null;
	}

	public static Context getsContext() {
		return getInstance().getContext();
	}

	public static Activity getsActivity() {
		return getInstance().getActivity();
	}

	/**
	 * The activity whose context was set, or null when the context is no activity.
	 */
	public Activity getActivity() {
		return context instanceof Activity ? (Activity) context : null;
	}

	public boolean isActivityActive() {
		return activityActive;
	}

	public void setActivityActive(boolean activityActive) {
		this.activityActive = activityActive;
	}

	public MPlayer getPlayer() {
		return player;
	}

	public void setPlayer(MPlayer player) {
		this.player = player;
	}

	public TPControlListener getControlListener() {
		return controlListener;
	}

	public void setControlListener(TPControlListener controlListener) {
		this.controlListener = controlListener;
	}

	/**
	 * Preferences as last read; read now if they were never read.
	 */
	public CurrentPreferences getCurrentPreferences() {
		if (currentPreferences == null) {
			setCurrentPreferences();
		}
		return currentPreferences;
	}

	/**
	 * Reads the preferences again from the shared preferences of the context.
	 */
	public void setCurrentPreferences() {
		currentPreferences = new CurrentPreferences(PreferenceManager.getDefaultSharedPreferences(context),
				context.getResources());
	}

	/**
	 * Display width over the project's screen width.
	 */
	public float getScaleToFitCoefficientX() {
		return (float) dWidth / tp4Data.getProject().getScreenWidth();
	}

	/**
	 * Display height over the project's screen height.
	 */
	public float getScaleToFitCoefficientY() {
		return (float) dHeight / tp4Data.getProject().getScreenHeight();
	}
}
