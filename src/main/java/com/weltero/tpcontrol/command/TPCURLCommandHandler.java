package com.weltero.tpcontrol.command;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.utils.ToastMaker;
import com.weltero.tpcontrol.utils.ToastType;
import com.weltero.tpcontrol.xml.page.XMLElement;

/**
 * Handles the TPCURL command: launches an installed package by name,
 * or opens a URI when the argument contains a scheme.
 */
public class TPCURLCommandHandler extends AbstractCommandHandler
{
    /**
     * <p>Parse the event.</p>
     * Stores the command argument (cut at the "/TPC" terminator, if any) as ARG1.
     *
     * @param e - the event to be parsed.
     * @param params - the command arguments.
     */
    @Override
    public void parseEvent(Event e, final String params)
    {
        //
        //  This command has only one parameter.
        //  For example ~TPCURL-Settings ==> Event ID="TPCURL", ARG1="Settings"
        //

        if (params == null)
        {
            return;
        }
        // /TPCxxxxxxxx;INFO

        try
        {
            String url = params.trim();
            if (url.contains("/TPC"))
            {
                int termiatorIndex = url.indexOf("/TPC");
                url = url.substring(0, termiatorIndex);
                url = url.trim();
            }
            if (url.length() > 0)
            {
                e.getParams().put("ARG1", url);
            }
        }
        catch (Exception e1)
        {
            Logger.d(e1.toString());
        }
    }


    /**
     * <p>Process the event.</p>
     * Starts the package or URI given in ARG1; shows a warning toast if nothing could be started.
     *
     * @param e - the event to be processed.
     */
    @Override
    public void handleEvent(Event e, Object... args)
    {
        final String cmd = (String)e.getParams().get("ARG1");

        if (cmd == null)
        {
            return;
        }
        Intent intent = null;
        try
        {
            int indexRunPacket = cmd.indexOf(":");
            if (indexRunPacket < 0)
            {
                Context context = AppContext.getsContext();
                if (context != null)
                {
                    PackageManager packageManager = context.getPackageManager();
                    intent = packageManager.getLaunchIntentForPackage(cmd);
                    if (intent != null)
                    {
                        context.startActivity(intent);
                    }
                }

            }
            else
            {
                Activity activity = AppContext.getInstance().getActivity();
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(cmd));
                activity.startActivity(intent);
            }
        }
        catch (Exception exp)
        {
            Logger.d(exp.toString());
            intent = null;
        }
        if (intent == null)
        {
            try
            {
                AppContext.getInstance().getHandler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            ToastMaker.construct(AppContext.getInstance().getContext().getResources().getString(R.string.cannot_launch_tpcurl) + " " + cmd, ToastType.WARNING, 0).show();
                        }
                        catch (Exception e){}
                    }
                });
            }
            catch (Exception e1){}
        }
    }

    @Override
    public void handleEvent(Event e, XMLElement xmlElement)
    {

    }

    @Override
    public Event createEvent(Object... args)
    {
        return null;
    }

}
