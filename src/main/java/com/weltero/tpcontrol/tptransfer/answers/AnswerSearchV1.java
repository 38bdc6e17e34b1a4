package com.weltero.tpcontrol.tptransfer.answers;

import com.weltero.tpcontrol.net.Bar;
import com.weltero.tpcontrol.net.tptransfer.util.TransferFactory;

import java.nio.ByteBuffer;

public class AnswerSearchV1 {
	private Integer id = 45558713;// search ID
	private Integer size = 0x000000AC;
	private Integer tcpPort;
	private static byte[] udid = "".getBytes()  ;
	private  Integer state  = 0;
	private Integer left = 0;
	private static  byte[] deviceName = null;
	private Integer deviceType = 100;
	private Integer ltype  = 0;
	private Integer version = 2;
	private byte[] lname = "".getBytes() ;
	
	private ByteBuffer buffer;
	private int socketPort;

	/**
	 * @return Return id.
	 */
	public Integer getId() {
		return id;
	}
	/**
	 * @param id The id to set.
	 */
	public void setId(Integer id) {
		this.id = id;
	}
	/**
	 * @return Return size.
	 */
	public Integer getSize() {
		return size;
	}
	/**
	 * @param size The size to set.
	 */
	public void setSize(Integer size) {
		this.size = size;
	}
	/**
	 * @return Return tcpPort.
	 */
	public Integer getTcpPort() {
		return tcpPort;
	}
	/**
	 * @param tcpPort The tcpPort to set.
	 */
	public void setTcpPort(Integer tcpPort) {
		this.tcpPort = tcpPort;
	}
	
	public static byte[] getUdid() {
		return udid;
	}
	
	public static void setUdid(byte[] udid) {
		AnswerSearchV1.udid = udid;
	}
	public Integer getState() {
		return state;
	}
	/**
	 * @param state The state to set.
	 */
	public void setState(Integer state) {
		this.state = state;
	}
	/**
	 * @return Return left.
	 */
	public Integer getLeft() {
		return left;
	}
	/**
	 * @param left The left to set.
	 */
	public void setLeft(Integer left) {
		this.left = left;
	}
	/**
	 * @return Return deviceName.
	 */
	public static byte[] getDeviceName() {
		return deviceName;
	}
	/**
	 * Builds the device name as "name (deviceId) vappVersion", skipping null parts.
	 */
	public static void makeDeviceName(String _deviceName, String deviceId, String appVersion) {
		String str = _deviceName == null? "": _deviceName;
		str += deviceId == null? "": " (" + deviceId + ")";
		str += appVersion == null? "" :  " v" + appVersion;
		AnswerSearchV1.deviceName = str.getBytes();
	}

	public static void setDeviceName(byte[] deviceName) {
		AnswerSearchV1.deviceName = deviceName;
	}
	
	
	
	/**
	 * @return Return deviceType.
	 */
	public Integer getDeviceType() {
		return deviceType;
	}
	/**
	 * @param deviceType The deviceType to set.
	 */
	public void setDeviceType(Integer deviceType) {
		this.deviceType = deviceType;
	}
	/**
	 * @return Return ltype.
	 */
	public Integer getLtype() {
		return ltype;
	}
	/**
	 * @param ltype The ltype to set.
	 */
	public void setLtype(Integer ltype) {
		this.ltype = ltype;
	}
	/**
	 * @return Return version.
	 */
	public Integer getVersion() {
		return version;
	}
	/**
	 * @param version The version to set.
	 */
	public void setVersion(Integer version) {
		this.version = version;
	}
	/**
	 * @return Return lname.
	 */
	public byte[] getLname() {
		return lname;
	}
	/**
	 * @param lname The lname to set.
	 */
	public void setLname(byte[] lname) {
		this.lname = lname;
	}
	public AnswerSearchV1() {};
	public AnswerSearchV1(int socketPort) {
		this.socketPort = socketPort;
		this.setTcpPort(this.socketPort);
		this.setState(6231572);
	}
		
	public byte[] getBytes() {
		buffer = ByteBuffer.allocate(0x000000AC);
		buffer.put(TransferFactory.makeByte4FromInt(id)); //id
		buffer.put(TransferFactory.makeByte4FromInt(size)); 
		buffer.put(TransferFactory.makeByte4FromInt(tcpPort));
		buffer.put(udid);
		buffer.position(52);
		buffer.put(TransferFactory.makeByte4FromInt(Bar.getState())); //state
		buffer.put(TransferFactory.makeByte4FromInt(Bar.getDayOff())); //left
		buffer.put(deviceName); 
		buffer.position(92);
		buffer.put(TransferFactory.makeByte4FromInt(deviceType)); //type
		buffer.put(TransferFactory.makeByte4FromInt(ltype)); 
		buffer.put(TransferFactory.makeByte4FromInt(version)); 
		buffer.put(Bar.getName().getBytes()); 

		return buffer.array();	}
	
	public final static int cValidLicence = 6231580;
	public final static int cTrialLicence = 6231512;
	public final static int cExpiredLicence = 6231513;
	public final static int cInvalidLicence = 6231572;

	
}
