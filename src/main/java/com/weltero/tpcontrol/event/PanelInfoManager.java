/*
 * Writes project metadata and the panel name as text to port 0 addresses when a component bound to
 * one is activated. onComponentActivate keeps only port 0 with a code above 0. sendCommand gets
 * the text from getTextCommand and writes it once per code, remembering sent codes in sendedCodes
 * until clear is called. Every exception is swallowed, so a missing project or button never
 * disturbs activation.
 */
package com.weltero.tpcontrol.event;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.command.InternalCommand;
import com.weltero.tpcontrol.net.tptransfer.answers.AnswerSearchV1;
import com.weltero.tpcontrol.view.AbstractComponent;
import com.weltero.tpcontrol.xml.prj.Project;

import java.util.ArrayList;
import java.util.List;

public class PanelInfoManager implements Port0Manager
{
    private volatile static PanelInfoManager INSTANCE = null;
    /**
     * Codes whose text has already been written; a code whose text was null is not added, so it is
     * tried again on a later activation.
     */
    private List<Short> sendedCodes = new ArrayList<Short>();

    public static PanelInfoManager getInstance()
    {
           if (INSTANCE == null)
           {
               synchronized (PanelInfoManager.class)
               {
                   if (INSTANCE == null)
                   {
                       INSTANCE = new PanelInfoManager();
                   }
               }
           }
           return INSTANCE;
    }

    public void onComponentActivate(AbstractComponent component)
    {
        try
        {
            // Both values are checked for null before they are unboxed to short.
            if (component.getButton().getAddressPort() != null && component.getButton().getAddressCode() != null)
            {
                short port = component.getButton().getAddressPort();
                short code = component.getButton().getAddressCode();
                // Code 0 and negative codes are skipped; a code with no case in getTextCommand
                // gives null text and nothing is written.
                if( port == 0 && code > 0){
                    sendCommand(code);
                }
            }
        }catch (Exception e){}
    }

    public void onComponentPassivate(AbstractComponent component) {

    }

    private void sendCommand(short code)
    {
        String text = getTextCommand(code);
        if (text != null)
        {
            // The short is boxed to Short, so contains matches the stored Short elements.
            if(!sendedCodes.contains(code)){
                InternalCommand.changeAddressText((short) 0, code, text);
                sendedCodes.add(code);
            }
        }
    }

    private String getTextCommand(short code)
    {
        String addressText = null;
        try {
            // If the app context, its data or the project is null, the exception is caught and
            // null is returned, so nothing is sent or remembered.
            Project prj = AppContext.getInstance().getTp4Data().getProject();
            switch (code){
                case 14:// designer id
                    if (prj.getDesignerId() != null)
                        addressText = String.valueOf(prj.getDesignerId());
                break;
                case 15:// file revision
                    if (prj.getFileRevision() != null)
                        addressText = String.valueOf(prj.getFileRevision());
                break;
                case 16:// dealer id
                    if (prj.getDealerId() != null)
                        addressText = String.valueOf(prj.getDealerId());
                break;
                case 17:// job name
                    if (prj.getJobName() != null)
                        addressText = String.valueOf(prj.getJobName());
                break;
                case 18:// sales order
                    if (prj.getSalesOrder() != null)
                        addressText = String.valueOf(prj.getSalesOrder());
                break;
                case 19:// purchase order
                    if (prj.getPurchaseOrder() != null)
                        addressText = String.valueOf(prj.getPurchaseOrder());
                break;
                case 20:// job comment
                    if (prj.getJobComment() != null)
                        addressText = String.valueOf(prj.getJobComment());
                break;
                case 21:// build number
                    // Converted with no null check, unlike most cases here.
                    addressText = String.valueOf(prj.getBuildNumber());
                break;
                case 22:// creation date
                    if (prj.getCreationDate() != null)
                        addressText = String.valueOf(prj.getCreationDate());
                break;
                case 23:// revision date
                    if (prj.getRevisionDate() != null)
                        addressText = String.valueOf(prj.getRevisionDate());
                break;
                case 24:// last save date
                    if (prj.getLastSaveDate() != null)
                        addressText = String.valueOf(prj.getLastSaveDate());
                break;
                case 25:// file name
                    if (prj.getFileName() != null)
                        addressText = String.valueOf(prj.getFileName());
                break;
                // Uses the same device name that the WCN reply sends.
                case 128:// panel friendly name
                    addressText = AnswerSearchV1.getDeviceWCName();
                break;
                case 36:// feedback blink rate
                    // Like the build number, converted with no null check.
                    addressText = String.valueOf(prj.getFeedbackBlinkRate());
                break;
            }
        }catch (Exception e){}
        return addressText;
    }

    /**
     * Empties the sent codes, so every code is written again on its next activation.
     */
    public void clear(){
        sendedCodes.clear();
    }
}
