/*
 * Describes one intercom peer: an address, a transmit port and a receive port, one of three modes
 * (listen, talk, both), and whether that mode has been applied. Intercom keeps a current and a
 * staged instance, compares them with equals and copies one into the other with copyFrom.
 */
package com.weltero.tpcontrol.intercom;

import com.weltero.tpcontrol.utils.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IntercomMode {
	public static final int PORT_MAX = 65535;
	public static final int TPC_UNDEFINED = -1;
	public static final int PORT_UNDEFINED = 0;
	public static final int AMX_LISTEN = 0;
	public static final int AMX_TALK   = 1;
	public static final int AMX_BOTH   = 2;

	private int mode = AMX_LISTEN;
	private InetAddress ip = null;
	private int tx, rx;
	private boolean isApplied = false;

	public boolean isDefined(){
		// Both ports must be in 1..65535; 0 counts as unset.
		return (ip != null && tx > PORT_UNDEFINED && tx <= PORT_MAX && rx > PORT_UNDEFINED && rx <= PORT_MAX);
	}

	public void setMode(int mode){
		// Values outside 0..2 fall back to AMX_LISTEN, as does AMX_BOTH for a multicast ip, so
		// setMode(2) with a multicast ip stores 0.
		this.mode = (mode == AMX_BOTH && ip != null && ip.isMulticastAddress())||mode < AMX_LISTEN||mode > AMX_BOTH?AMX_LISTEN:mode;
	}

	public int getMode(){
			return this.mode;
	}

	public void setIp(String ip){
		try {
			// getByName may do a name lookup; failure leaves ip null, making the mode undefined.
			// The stored mode is rechecked against the new ip.
			this.ip = InetAddress.getByName(ip);
			setMode(this.mode);
		} catch (UnknownHostException e) {
            Logger.d(e.toString());
			this.ip = null;
		}
	}

	public InetAddress getIp(){
			return this.ip;
	}

	public void setTx(int tx){
		this.tx = tx;
	}

	public int getTx(){
			return this.tx;
	}

	/**
	 * For a multicast ip the send port is rx, the group port also listened on; otherwise it is tx.
	 */
	public int getTalkPort(){
        int port = getTx();
		if(this.ip != null){
			synchronized (this){
				if(this.ip.isMulticastAddress()){
                    port = getRx();
				}
			}
		}
        return port;
    }

	public void setRx(int rx){
		this.rx = rx;
	}

	public int getRx(){
			return this.rx;
	}

	public void clear(){
		this.mode = AMX_LISTEN;
		this.ip = null;
		this.tx = PORT_UNDEFINED;
		this.rx = PORT_UNDEFINED;
	}

    public static boolean isCorrectData(String ip, int tx, int rx){
        boolean result = false;
        try {
            InetAddress inetAddress = InetAddress.getByName(ip);
            Logger.v("IntercomMode address [" + inetAddress.getCanonicalHostName() + "] checked");
            result = tx > PORT_UNDEFINED && tx <= PORT_MAX && rx > PORT_UNDEFINED && rx <= PORT_MAX;
        } catch (UnknownHostException e) {
            Logger.d(e.toString());
        }
        return result;
    }

    /**
     * The applied flag is not compared, so the same peer still counts as equal whether applied or
     * not.
     */
    @Override
	public boolean equals(Object o){
		if (this == o) return true;
		if (!(o instanceof IntercomMode)) return false;

		IntercomMode that = (IntercomMode) o;

		if (tx != that.tx) return false;
		if (rx != that.rx) return false;
        if (mode != that.mode) return false;
		return !(ip != null ? !ip.equals(that.ip) : that.ip != null);
	}

	/**
	 * An undefined source clears this instance but keeps its applied flag; a defined one copies
	 * the fields, rebuilds the ip from its raw bytes and marks this unapplied.
	 */
	public void copyFrom(IntercomMode intercomMode) throws java.net.UnknownHostException{
		if (!intercomMode.isDefined()) {
			clear();
		} else {
			this.tx = intercomMode.tx;
			this.rx = intercomMode.rx;
			this.mode = intercomMode.mode;
            try {
                this.ip = InetAddress.getByAddress(intercomMode.ip.getAddress());
            } catch (java.net.UnknownHostException ex) {
                Logger.w(ex.toString());
            }
			setApplied(false);
		}
	}

	public void setApplied(boolean isApplied){
		this.isApplied = isApplied;
	}

	public boolean isApplied(){
			return this.isApplied;
	}
}
