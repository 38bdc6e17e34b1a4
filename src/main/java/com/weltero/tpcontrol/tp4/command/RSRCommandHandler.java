/*
 * Sets a dynamic resource's refresh interval. parse lets the base class fill resourceName and
 * urlParams, then reads urlParams as the interval with Integer.decode. execute updates the stored
 * resource and writes it back through addOrUpdateResource.
 */
package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.info.Resource;
import com.weltero.tpcontrol.utils.Logger;

//Resource Set Refresh Interval
public final class RSRCommandHandler extends ResourceCommandHandler {

    private Integer refresh;

    public RSRCommandHandler () {
        // default constructor.
    }

    @Override
    public void parse (final String command, short port, final Tp4Player tp4Player) {
        // super.parse must run first because urlParams comes from it.
        super.parse(command, port, tp4Player);
        refresh = null;
        try {
            if (urlParams != null) {
                refresh = Integer.decode(urlParams);
            }
        }
        catch (NumberFormatException e) {
            Logger.v(e.toString());
        }
    }

    @Override
    public void execute (final Tp4Player tp4Player) {
        if (resourceName != null && refresh != null) {
            Resource resource = tp4Player.dynamicBitmapManager.getResource(resourceName);
            // Unknown resources are ignored rather than created.
            if (resource != null) {
                resource.refresh = refresh;
                tp4Player.dynamicBitmapManager.addOrUpdateResource(resource);
            }
        }
    }
}
