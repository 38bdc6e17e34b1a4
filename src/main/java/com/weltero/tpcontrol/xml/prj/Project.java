package com.weltero.tpcontrol.xml.prj;

import com.weltero.tpcontrol.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Project settings held in memory; save writes the whole object graph by Java serialization,
 * including pages, resources and paletteList.
 */
public class Project implements Serializable {

    /**
     * Kept fixed so files written by save still read back after fields are added; changing a
     * field's type makes earlier files unreadable.
     */
    private static final long serialVersionUID = 1L;

    private int activePalette;

    /**
     * The four counts are shorts, so values above 32767 only fit through a cast, which wraps them
     * to negative numbers.
     */
    private short addressCount;

    private String appCreated;

    private String appModified;

    private int batteryLevelCode;

    private int batteryLevelPort;

    private int brightness;

    private int buildNumber;

    private int buildNumberMod;

    private String buildStatusMod;

    private short channelCount;

    private String colorChoice;

    private String colorFile;

    private int cradleChannelCode;

    private int cradleChannelPort;

    private Date creationDate;

    private int cursor;

    private String dealerId;

    private String designVersion;

    private String designerId;

    private int extButtonsKey;

    private String externalButtonFile;

    private int feedbackBlinkRate;

    private String fileName;

    private String fileRevision;

    private String fileVersion;

    private String fontFile;

    private int formatVersion;

    private int graphicsVersion;

    private String iconFile;

    private String idlePage;

    private int idleTimeout;

    private int irPortAMX38Emit;

    private int irPortAMX38Recv;

    private int irPortAMX455Emit;

    private int irPortAMX455Recv;

    private int irPortUser1;

    private int irPortUser2;

    private String jobComment;

    private String jobName;

    private Date lastSaveDate;

    private short levelCount;

    private int lightSensorChannelCode;

    private int lightSensorChannelPort;

    private int lightSensorLevelCode;

    private int lightSensorLevelPort;

    private String mapFile;

    private int marqueeSpeed;

    private int motionSensorChannelCode;

    private int motionSensorChannelPort;

    private int pageTracking;

    /**
     * Has no initial value, so getPaletteList returns null until setPaletteList is called.
     */
    private List<Palettes> paletteList;

    private String panelType;

    private boolean passwordEncrypted;

    private short portCount;

    private String powerUpPage;

    /**
     * Starts empty rather than null so addPowerUpPopup can add at once.
     */
    private List<String> powerUpPopup = new ArrayList<String>();

    private String protection;

    private String purchaseOrder;

    private Date revisionDate;

    private String salesOrder;

    private String screenDescription;

    private int screenHeight;

    private int screenRefresh;

    private int screenRotate;

    private int screenWidth;

    private int setupPagesProject;

    private int setupPort;

    private String sleepString;

    private int specifyChanCount;

    private int specifyPortCount;

    private String startupString;

    private String themeFile;

    private String uniqueID;

    private int voipCommandPort;

    private String wakeupString;

    /**
     * Every page stored here must be Serializable, or save throws NotSerializableException.
     */
    private Map<String, Page> pages = new HashMap<String, Page>();

    /**
     * Every resource stored here must be Serializable, or save throws NotSerializableException.
     */
    private Map<String, Resource> resources = new HashMap<String, Resource>();

    public Project() {
    }

    /**
     *
     * @param projectDir folder to where the project file should be written to
     */
    public void save(File projectDir) throws Exception {
        // A null projectDir falls back to the application's project folder.
        File file = projectDir == null ? AppContext.getInstance().getProjectDir() : projectDir;
        // The file name is fixed, so each save replaces the earlier prj.xma.ser in that folder;
        // the stream creates the file or truncates it.
        FileOutputStream out = new FileOutputStream(new File(file, "prj.xma.ser"));
        try {
            ObjectOutputStream oout = new ObjectOutputStream(out);
            // Writes this object and all it reaches; any reachable object that is not Serializable
            // makes this throw.
            oout.writeObject(this);
            // Closing the object stream flushes it and closes the file stream beneath it.
            oout.close();
        } finally {
            out.close();
        }
    }

    /**
     * @return the formatVersion
     */
    public int getFormatVersion() {
        return formatVersion;
    }

    /**
     * @param formatVersion
     *            the formatVersion to set
     */
    public void setFormatVersion(int formatVersion) {
        this.formatVersion = formatVersion;
    }

    /**
     * @return the graphicsVersion
     */
    public int getGraphicsVersion() {
        return graphicsVersion;
    }

    /**
     * @param graphicsVersion
     *            the graphicsVersion to set
     */
    public void setGraphicsVersion(int graphicsVersion) {
        this.graphicsVersion = graphicsVersion;
    }

    /**
     * @return the fileVersion
     */
    public String getFileVersion() {
        return fileVersion;
    }

    /**
     * @param fileVersion
     *            the fileVersion to set
     */
    public void setFileVersion(String fileVersion) {
        this.fileVersion = fileVersion;
    }

    /**
     * @return the designVersion
     */
    public String getDesignVersion() {
        return designVersion;
    }

    /**
     * @param designVersion
     *            the designVersion to set
     */
    public void setDesignVersion(String designVersion) {
        this.designVersion = designVersion;
    }

    /**
     * @return the protection
     */
    public String getProtection() {
        return protection;
    }

    /**
     * @param protection
     *            the protection to set
     */
    public void setProtection(String protection) {
        this.protection = protection;
    }

    /**
     * @return the passwordEncrypted
     */
    public boolean isPasswordEncrypted() {
        return passwordEncrypted;
    }

    /**
     * @param passwordEncrypted
     *            the passwordEncrypted to set
     */
    public void setPasswordEncrypted(boolean passwordEncrypted) {
        this.passwordEncrypted = passwordEncrypted;
    }

    /**
     * @return the panelType
     */
    public String getPanelType() {
        return panelType;
    }

    /**
     * @param panelType
     *            the panelType to set
     */
    public void setPanelType(String panelType) {
        this.panelType = panelType;
    }

    /**
     * @return the fileRevision
     */
    public String getFileRevision() {
        return fileRevision;
    }

    /**
     * @param fileRevision
     *            the fileRevision to set
     */
    public void setFileRevision(String fileRevision) {
        this.fileRevision = fileRevision;
    }

    /**
     * @return the dealerId
     */
    public String getDealerId() {
        return dealerId;
    }

    /**
     * @param dealerId
     *            the dealerId to set
     */
    public void setDealerId(String dealerId) {
        this.dealerId = dealerId;
    }

    /**
     * @return the jobName
     */
    public String getJobName() {
        return jobName;
    }

    /**
     * @param jobName
     *            the jobName to set
     */
    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    /**
     * @return the salesOrder
     */
    public String getSalesOrder() {
        return salesOrder;
    }

    /**
     * @param salesOrder
     *            the salesOrder to set
     */
    public void setSalesOrder(String salesOrder) {
        this.salesOrder = salesOrder;
    }

    /**
     * @return the purchaseOrder
     */
    public String getPurchaseOrder() {
        return purchaseOrder;
    }

    /**
     * @param purchaseOrder
     *            the purchaseOrder to set
     */
    public void setPurchaseOrder(String purchaseOrder) {
        this.purchaseOrder = purchaseOrder;
    }

    /**
     * @return the jobComment
     */
    public String getJobComment() {
        return jobComment;
    }

    /**
     * @param jobComment
     *            the jobComment to set
     */
    public void setJobComment(String jobComment) {
        this.jobComment = jobComment;
    }

    /**
     * @return the designerId
     */
    public String getDesignerId() {
        return designerId;
    }

    /**
     * @param designerId
     *            the designerId to set
     */
    public void setDesignerId(String designerId) {
        this.designerId = designerId;
    }

    /**
     * @return the creationDate
     */
    public Date getCreationDate() {
        return creationDate;
    }

    /**
     * @param creationDate
     *            the creationDate to set
     */
    public void setCreationDate(Date creationDate) {
        // The Date is kept by reference, so later changes to it by the caller show here.
        this.creationDate = creationDate;
    }

    /**
     * @return the revisionDate
     */
    public Date getRevisionDate() {
        return revisionDate;
    }

    /**
     * @param revisionDate
     *            the revisionDate to set
     */
    public void setRevisionDate(Date revisionDate) {
        // The Date is kept by reference, so later changes to it by the caller show here.
        this.revisionDate = revisionDate;
    }

    /**
     * @return the lastSaveDate
     */
    public Date getLastSaveDate() {
        return lastSaveDate;
    }

    /**
     * @param lastSaveDate
     *            the lastSaveDate to set
     */
    public void setLastSaveDate(Date lastSaveDate) {
        // The Date is kept by reference, so later changes to it by the caller show here.
        this.lastSaveDate = lastSaveDate;
    }

    /**
     * @return the fileName
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @param fileName
     *            the fileName to set
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * @return the colorChoice
     */
    public String getColorChoice() {
        return colorChoice;
    }

    /**
     * @param colorChoice
     *            the colorChoice to set
     */
    public void setColorChoice(String colorChoice) {
        this.colorChoice = colorChoice;
    }

    /**
     * @return the specifyPortCount
     */
    public int getSpecifyPortCount() {
        return specifyPortCount;
    }

    /**
     * @param specifyPortCount
     *            the specifyPortCount to set
     */
    public void setSpecifyPortCount(int specifyPortCount) {
        this.specifyPortCount = specifyPortCount;
    }

    /**
     * @return the specifyChanCount
     */
    public int getSpecifyChanCount() {
        return specifyChanCount;
    }

    /**
     * @param specifyChanCount
     *            the specifyChanCount to set
     */
    public void setSpecifyChanCount(int specifyChanCount) {
        this.specifyChanCount = specifyChanCount;
    }

    /**
     * @return the mapFile
     */
    public String getMapFile() {
        return mapFile;
    }

    /**
     * @param mapFile
     *            the mapFile to set
     */
    public void setMapFile(String mapFile) {
        this.mapFile = mapFile;
    }

    /**
     * @return the colorFile
     */
    public String getColorFile() {
        return colorFile;
    }

    /**
     * @param colorFile
     *            the colorFile to set
     */
    public void setColorFile(String colorFile) {
        this.colorFile = colorFile;
    }

    /**
     * @return the fontFile
     */
    public String getFontFile() {
        return fontFile;
    }

    /**
     * @param fontFile
     *            the fontFile to set
     */
    public void setFontFile(String fontFile) {
        this.fontFile = fontFile;
    }

    /**
     * @return the themeFile
     */
    public String getThemeFile() {
        return themeFile;
    }

    /**
     * @param themeFile
     *            the themeFile to set
     */
    public void setThemeFile(String themeFile) {
        this.themeFile = themeFile;
    }

    /**
     * @return the iconFile
     */
    public String getIconFile() {
        return iconFile;
    }

    /**
     * @param iconFile
     *            the iconFile to set
     */
    public void setIconFile(String iconFile) {
        this.iconFile = iconFile;
    }

    /**
     * @return the externalButtonFile
     */
    public String getExternalButtonFile() {
        return externalButtonFile;
    }

    /**
     * @param externalButtonFile
     *            the externalButtonFile to set
     */
    public void setExternalButtonFile(String externalButtonFile) {
        this.externalButtonFile = externalButtonFile;
    }

    /**
     * @return the portCount
     */
    public short getPortCount() {
        return portCount;
    }

    /**
     * @param portCount
     *            the portCount to set
     */
    public void setPortCount(short portCount) {
        // A count above 32767 only fits through a cast, which wraps it, e.g. (short) 40000 gives
        // -25536.
        this.portCount = portCount;
    }

    /**
     * @return the setupPort
     */
    public int getSetupPort() {
        return setupPort;
    }

    /**
     * @param setupPort
     *            the setupPort to set
     */
    public void setSetupPort(int setupPort) {
        this.setupPort = setupPort;
    }

    /**
     * @return the addressCount
     */
    public short getAddressCount() {
        return addressCount;
    }

    /**
     * @param addressCount
     *            the addressCount to set
     */
    public void setAddressCount(short addressCount) {
        // A count above 32767 only fits through a cast, which wraps it to a negative value.
        this.addressCount = addressCount;
    }

    /**
     * @return the channelCount
     */
    public short getChannelCount() {
        return channelCount;
    }

    /**
     * @param channelCount
     *            the channelCount to set
     */
    public void setChannelCount(short channelCount) {
        // A count above 32767 only fits through a cast, which wraps it to a negative value.
        this.channelCount = channelCount;
    }

    /**
     * @return the levelCount
     */
    public short getLevelCount() {
        return levelCount;
    }

    /**
     * @param levelCount
     *            the levelCount to set
     */
    public void setLevelCount(short levelCount) {
        // A count above 32767 only fits through a cast, which wraps it to a negative value.
        this.levelCount = levelCount;
    }

    /**
     * @return the powerUpPage
     */
    public String getPowerUpPage() {
        return powerUpPage;
    }

    /**
     * @param powerUpPage
     *            the powerUpPage to set
     */
    public void setPowerUpPage(String powerUpPage) {
        this.powerUpPage = powerUpPage;
    }

    /**
     * @return the powerUpPopup list
     */
    public List<String> getPowerUpPopup() {
        // Returns the live list, so changes made by the caller change this project.
        return powerUpPopup;
    }

    public void addPowerUpPopup(String popupName) {
        // Nulls and duplicates are kept, and the list keeps the order of adding.
        powerUpPopup.add(popupName);
    }

    /**
     * @return the feedbackBlinkRate
     */
    public int getFeedbackBlinkRate() {
        return feedbackBlinkRate;
    }

    /**
     * @param feedbackBlinkRate
     *            the feedbackBlinkRate to set
     */
    public void setFeedbackBlinkRate(int feedbackBlinkRate) {
        this.feedbackBlinkRate = feedbackBlinkRate;
    }

    /**
     * @return the startupString
     */
    public String getStartupString() {
        return startupString;
    }

    /**
     * @param startupString
     *            the startupString to set
     */
    public void setStartupString(String startupString) {
        this.startupString = startupString;
    }

    /**
     * @return the wakeupString
     */
    public String getWakeupString() {
        return wakeupString;
    }

    /**
     * @param wakeupString
     *            the wakeupString to set
     */
    public void setWakeupString(String wakeupString) {
        this.wakeupString = wakeupString;
    }

    /**
     * @return the sleepString
     */
    public String getSleepString() {
        return sleepString;
    }

    /**
     * @param sleepString
     *            the sleepString to set
     */
    public void setSleepString(String sleepString) {
        this.sleepString = sleepString;
    }

    /**
     * @return the idlePage
     */
    public String getIdlePage() {
        return idlePage;
    }

    /**
     * @param idlePage
     *            the idlePage to set
     */
    public void setIdlePage(String idlePage) {
        this.idlePage = idlePage;
    }

    /**
     * @return the idleTimeout
     */
    public int getIdleTimeout() {
        return idleTimeout;
    }

    /**
     * @param idleTimeout
     *            the idleTimeout to set
     */
    public void setIdleTimeout(int idleTimeout) {
        this.idleTimeout = idleTimeout;
    }

    /**
     * @return the extButtonsKey
     */
    public int getExtButtonsKey() {
        return extButtonsKey;
    }

    /**
     * @param extButtonsKey
     *            the extButtonsKey to set
     */
    public void setExtButtonsKey(int extButtonsKey) {
        this.extButtonsKey = extButtonsKey;
    }

    /**
     * @return the screenWidth
     */
    public int getScreenWidth() {
        return screenWidth;
    }

    /**
     * @param screenWidth
     *            the screenWidth to set
     */
    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    /**
     * @return the screenHeight
     */
    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * @param screenHeight
     *            the screenHeight to set
     */
    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    /**
     * @return the screenRefresh
     */
    public int getScreenRefresh() {
        return screenRefresh;
    }

    /**
     * @param screenRefresh
     *            the screenRefresh to set
     */
    public void setScreenRefresh(int screenRefresh) {
        this.screenRefresh = screenRefresh;
    }

    /**
     * @return the screenRotate
     */
    public int getScreenRotate() {
        return screenRotate;
    }

    /**
     * @param screenRotate
     *            the screenRotate to set
     */
    public void setScreenRotate(int screenRotate) {
        this.screenRotate = screenRotate;
    }

    /**
     * @return the screenDescription
     */
    public String getScreenDescription() {
        return screenDescription;
    }

    /**
     * @param screenDescription
     *            the screenDescription to set
     */
    public void setScreenDescription(String screenDescription) {
        this.screenDescription = screenDescription;
    }

    /**
     * @return the pageTracking
     */
    public int getPageTracking() {
        return pageTracking;
    }

    /**
     * @param pageTracking
     *            the pageTracking to set
     */
    public void setPageTracking(int pageTracking) {
        this.pageTracking = pageTracking;
    }

    /**
     * @return the cursor
     */
    public int getCursor() {
        return cursor;
    }

    /**
     * @param cursor
     *            the cursor to set
     */
    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    /**
     * @return the brightness
     */
    public int getBrightness() {
        return brightness;
    }

    /**
     * @param brightness
     *            the brightness to set
     */
    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    /**
     * @return the lightSensorLevelPort
     */
    public int getLightSensorLevelPort() {
        return lightSensorLevelPort;
    }

    /**
     * @param lightSensorLevelPort
     *            the lightSensorLevelPort to set
     */
    public void setLightSensorLevelPort(int lightSensorLevelPort) {
        this.lightSensorLevelPort = lightSensorLevelPort;
    }

    /**
     * @return the lightSensorLevelCode
     */
    public int getLightSensorLevelCode() {
        return lightSensorLevelCode;
    }

    /**
     * @param lightSensorLevelCode
     *            the lightSensorLevelCode to set
     */
    public void setLightSensorLevelCode(int lightSensorLevelCode) {
        this.lightSensorLevelCode = lightSensorLevelCode;
    }

    /**
     * @return the lightSensorChannelPort
     */
    public int getLightSensorChannelPort() {
        return lightSensorChannelPort;
    }

    /**
     * @param lightSensorChannelPort
     *            the lightSensorChannelPort to set
     */
    public void setLightSensorChannelPort(int lightSensorChannelPort) {
        this.lightSensorChannelPort = lightSensorChannelPort;
    }

    /**
     * @return the lightSensorChannelCode
     */
    public int getLightSensorChannelCode() {
        return lightSensorChannelCode;
    }

    /**
     * @param lightSensorChannelCode
     *            the lightSensorChannelCode to set
     */
    public void setLightSensorChannelCode(int lightSensorChannelCode) {
        this.lightSensorChannelCode = lightSensorChannelCode;
    }

    /**
     * @return the motionSensorChannelPort
     */
    public int getMotionSensorChannelPort() {
        return motionSensorChannelPort;
    }

    /**
     * @param motionSensorChannelPort
     *            the motionSensorChannelPort to set
     */
    public void setMotionSensorChannelPort(int motionSensorChannelPort) {
        this.motionSensorChannelPort = motionSensorChannelPort;
    }

    /**
     * @return the motionSensorChannelCode
     */
    public int getMotionSensorChannelCode() {
        return motionSensorChannelCode;
    }

    /**
     * @param motionSensorChannelCode
     *            the motionSensorChannelCode to set
     */
    public void setMotionSensorChannelCode(int motionSensorChannelCode) {
        this.motionSensorChannelCode = motionSensorChannelCode;
    }

    /**
     * @return the batteryLevelPort
     */
    public int getBatteryLevelPort() {
        return batteryLevelPort;
    }

    /**
     * @param batteryLevelPort
     *            the batteryLevelPort to set
     */
    public void setBatteryLevelPort(int batteryLevelPort) {
        this.batteryLevelPort = batteryLevelPort;
    }

    /**
     * @return the batteryLevelCode
     */
    public int getBatteryLevelCode() {
        return batteryLevelCode;
    }

    /**
     * @param batteryLevelCode
     *            the batteryLevelCode to set
     */
    public void setBatteryLevelCode(int batteryLevelCode) {
        this.batteryLevelCode = batteryLevelCode;
    }

    /**
     * @return the irPortAMX38Emit
     */
    public int getIrPortAMX38Emit() {
        return irPortAMX38Emit;
    }

    /**
     * @param irPortAMX38Emit
     *            the irPortAMX38Emit to set
     */
    public void setIrPortAMX38Emit(int irPortAMX38Emit) {
        this.irPortAMX38Emit = irPortAMX38Emit;
    }

    /**
     * @return the irPortAMX455Emit
     */
    public int getIrPortAMX455Emit() {
        return irPortAMX455Emit;
    }

    /**
     * @param irPortAMX455Emit
     *            the irPortAMX455Emit to set
     */
    public void setIrPortAMX455Emit(int irPortAMX455Emit) {
        this.irPortAMX455Emit = irPortAMX455Emit;
    }

    /**
     * @return the irPortAMX38Recv
     */
    public int getIrPortAMX38Recv() {
        return irPortAMX38Recv;
    }

    /**
     * @param irPortAMX38Recv
     *            the irPortAMX38Recv to set
     */
    public void setIrPortAMX38Recv(int irPortAMX38Recv) {
        this.irPortAMX38Recv = irPortAMX38Recv;
    }

    /**
     * @return the irPortAMX455Recv
     */
    public int getIrPortAMX455Recv() {
        return irPortAMX455Recv;
    }

    /**
     * @param irPortAMX455Recv
     *            the irPortAMX455Recv to set
     */
    public void setIrPortAMX455Recv(int irPortAMX455Recv) {
        this.irPortAMX455Recv = irPortAMX455Recv;
    }

    /**
     * @return the irPortUser1
     */
    public int getIrPortUser1() {
        return irPortUser1;
    }

    /**
     * @param irPortUser1
     *            the irPortUser1 to set
     */
    public void setIrPortUser1(int irPortUser1) {
        this.irPortUser1 = irPortUser1;
    }

    /**
     * @return the irPortUser2
     */
    public int getIrPortUser2() {
        return irPortUser2;
    }

    /**
     * @param irPortUser2
     *            the irPortUser2 to set
     */
    public void setIrPortUser2(int irPortUser2) {
        this.irPortUser2 = irPortUser2;
    }

    /**
     * @return the cradleChannelPort
     */
    public int getCradleChannelPort() {
        return cradleChannelPort;
    }

    /**
     * @param cradleChannelPort
     *            the cradleChannelPort to set
     */
    public void setCradleChannelPort(int cradleChannelPort) {
        this.cradleChannelPort = cradleChannelPort;
    }

    /**
     * @return the cradleChannelCode
     */
    public int getCradleChannelCode() {
        return cradleChannelCode;
    }

    /**
     * @param cradleChannelCode
     *            the cradleChannelCode to set
     */
    public void setCradleChannelCode(int cradleChannelCode) {
        this.cradleChannelCode = cradleChannelCode;
    }

    /**
     * @return the uniqueID
     */
    public String getUniqueID() {
        return uniqueID;
    }

    /**
     * @param uniqueID
     *            the uniqueID to set
     */
    public void setUniqueID(String uniqueID) {
        this.uniqueID = uniqueID;
    }

    /**
     * @return the appCreated
     */
    public String getAppCreated() {
        return appCreated;
    }

    /**
     * @param appCreated
     *            the appCreated to set
     */
    public void setAppCreated(String appCreated) {
        this.appCreated = appCreated;
    }

    /**
     * @return the buildNumber
     */
    public int getBuildNumber() {
        return buildNumber;
    }

    /**
     * @param buildNumber
     *            the buildNumber to set
     */
    public void setBuildNumber(int buildNumber) {
        this.buildNumber = buildNumber;
    }

    /**
     * @return the appModified
     */
    public String getAppModified() {
        return appModified;
    }

    /**
     * @param appModified
     *            the appModified to set
     */
    public void setAppModified(String appModified) {
        this.appModified = appModified;
    }

    /**
     * @return the buildNumberMod
     */
    public int getBuildNumberMod() {
        return buildNumberMod;
    }

    /**
     * @param buildNumberMod
     *            the buildNumberMod to set
     */
    public void setBuildNumberMod(int buildNumberMod) {
        this.buildNumberMod = buildNumberMod;
    }

    /**
     * @return the buildStatusMod
     */
    public String getBuildStatusMod() {
        return buildStatusMod;
    }

    /**
     * @param buildStatusMod
     *            the buildStatusMod to set
     */
    public void setBuildStatusMod(String buildStatusMod) {
        this.buildStatusMod = buildStatusMod;
    }

    /**
     * @return the activePalette
     */
    public int getActivePalette() {
        return activePalette;
    }

    /**
     * @param activePalette
     *            the activePalette to set
     */
    public void setActivePalette(int activePalette) {
        this.activePalette = activePalette;
    }

    /**
     * @return the marqueeSpeed
     */
    public int getMarqueeSpeed() {
        return marqueeSpeed;
    }

    /**
     * @param marqueeSpeed
     *            the marqueeSpeed to set
     */
    public void setMarqueeSpeed(int marqueeSpeed) {
        this.marqueeSpeed = marqueeSpeed;
    }

    /**
     * @return the setupPagesProject
     */
    public int getSetupPagesProject() {
        return setupPagesProject;
    }

    /**
     * @param setupPagesProject
     *            the setupPagesProject to set
     */
    public void setSetupPagesProject(int setupPagesProject) {
        this.setupPagesProject = setupPagesProject;
    }

    /**
     * @return the voipCommandPort
     */
    public int getVoipCommandPort() {
        return voipCommandPort;
    }

    /**
     * @param voipCommandPort
     *            the voipCommandPort to set
     */
    public void setVoipCommandPort(int voipCommandPort) {
        this.voipCommandPort = voipCommandPort;
    }

    /**
     * @return the pages
     */
    public Map<String, Page> getPages() {
        // Returns the live map, so pages added by the caller belong to this project and are
        // written by save.
        return pages;
    }

    /**
     * @return the resources
     */
    public Map<String, Resource> getResources() {
        // Returns the live map, so resources added by the caller belong to this project and are
        // written by save.
        return resources;
    }

    public List<Palettes> getPaletteList() {
        // May return null, because paletteList has no initial value.
        return paletteList;
    }

    public void setPaletteList(List<Palettes> paletteList) {
        // The list is kept as given, not copied, so later changes to it show here; null is
        // accepted.
        this.paletteList = paletteList;
    }

    @Override
    public String toString() {
        // Lists the plain fields and paletteList; pages, resources and powerUpPopup are left out
        // of this text.
        return "Project [activePalette=" + activePalette + ", addressCount=" + addressCount + ", appCreated="
                + appCreated + ", appModified=" + appModified + ", batteryLevelCode=" + batteryLevelCode
                + ", batteryLevelPort=" + batteryLevelPort + ", brightness=" + brightness + ", buildNumber="
                + buildNumber + ", buildNumberMod=" + buildNumberMod + ", buildStatusMod=" + buildStatusMod
                + ", channelCount=" + channelCount + ", colorChoice=" + colorChoice + ", colorFile=" + colorFile
                + ", cradleChannelCode=" + cradleChannelCode + ", cradleChannelPort=" + cradleChannelPort
                + ", creationDate=" + creationDate + ", cursor=" + cursor + ", dealerId=" + dealerId
                + ", designVersion=" + designVersion + ", designerId=" + designerId
                + ", extButtonsKey=" + extButtonsKey + ", externalButtonFile=" + externalButtonFile
                + ", feedbackBlinkRate=" + feedbackBlinkRate
                + ", fileName=" + fileName + ", fileRevision=" + fileRevision + ", fileVersion="
                + fileVersion + ", fontFile=" + fontFile + ", formatVersion=" + formatVersion + ", graphicsVersion="
                + graphicsVersion + ", iconFile=" + iconFile + ", idlePage=" + idlePage
                + ", idleTimeout=" + idleTimeout + ", irPortAMX38Emit=" + irPortAMX38Emit + ", irPortAMX38Recv="
                + irPortAMX38Recv + ", irPortAMX455Emit=" + irPortAMX455Emit + ", irPortAMX455Recv=" + irPortAMX455Recv
                + ", irPortUser1=" + irPortUser1 + ", irPortUser2=" + irPortUser2 + ", jobComment=" + jobComment
                + ", jobName=" + jobName + ", lastSaveDate=" + lastSaveDate + ", levelCount=" + levelCount
                + ", lightSensorChannelCode=" + lightSensorChannelCode + ", lightSensorChannelPort="
                + lightSensorChannelPort + ", lightSensorLevelCode=" + lightSensorLevelCode + ", lightSensorLevelPort="
                + lightSensorLevelPort + ", mapFile=" + mapFile
                + ", marqueeSpeed=" + marqueeSpeed + ", motionSensorChannelCode=" + motionSensorChannelCode
                + ", motionSensorChannelPort=" + motionSensorChannelPort + ", pageTracking=" + pageTracking
                + ", paletteList=" + paletteList + ", panelType=" + panelType
                + ", passwordEncrypted=" + passwordEncrypted + ", portCount=" + portCount + ", powerUpPage="
                + powerUpPage + ", protection=" + protection + ", purchaseOrder=" + purchaseOrder + ", revisionDate="
                + revisionDate + ", salesOrder=" + salesOrder + ", screenDescription=" + screenDescription
                + ", screenHeight=" + screenHeight + ", screenRefresh=" + screenRefresh
                + ", screenRotate=" + screenRotate + ", screenWidth=" + screenWidth + ", setupPagesProject="
                + setupPagesProject + ", setupPort=" + setupPort + ", sleepString=" + sleepString
                + ", specifyChanCount=" + specifyChanCount + ", specifyPortCount=" + specifyPortCount + ", startupString="
                + startupString + ", themeFile=" + themeFile + ", uniqueID=" + uniqueID + ", voipCommandPort="
                + voipCommandPort + ", wakeupString=" + wakeupString + "]";
    }
}
