/*
 * Holds four connection state flags. Setting connect, disconnect or restart to true first clears
 * all four flags, so only one of those three is set at a time. The work flag is set on its own
 * without clearing anything.
 */
package com.weltero.tpcontrol.net;

import com.weltero.tpcontrol.utils.Logger;

public class Config {
    private boolean connect = false;
    private boolean work = false;
    private boolean disconnect = false;
    private boolean restart = false;

    public void clear(){
        connect = false;
        work = false;
        disconnect = false;
        restart = false;
    }

    public boolean isConnected(){
        return connect;
    }

    public boolean isWork(){
        return work;
    }

    public boolean isDisconnect(){
        return disconnect;
    }

    public boolean isRestart(){
        return restart;
    }

    public void setConnect(boolean connectchange) {
        Logger.d("setConnect " + connectchange);
        // Connect is only marked true when Bar.bar(true) returns normally. If it throws, all flags
        // stay cleared and Bar.paletteDefined(false) is called.
        if(connectchange)clear();
        if(connectchange){
            try {
                Bar.bar(true);
                connect = connectchange;
            }catch(Exception e){
                Logger.d("setConnect error " + connectchange);
                Bar.paletteDefined(false);
            }
        }else {
            connect = connectchange;
        }
    }

    public void setWork(boolean workchange) {
        work = workchange;
    }

    public void setDisconnect(boolean disconnectchange) {
        if(disconnectchange)clear();
        disconnect = disconnectchange;
    }

    public void setRestart(boolean autoconnectchange) {
        if(autoconnectchange)clear();
        restart = autoconnectchange;
    }
}
