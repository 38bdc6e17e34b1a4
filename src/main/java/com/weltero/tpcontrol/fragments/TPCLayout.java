package com.weltero.tpcontrol.fragments;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.weltero.tpcontrol.net.socket.SKTSocket;
import com.weltero.tpcontrol.tp4.GestureProcessor;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.utils.SKTCommandHelper;

import org.jetbrains.annotations.NotNull;

/**
 * Root layout that mirrors touches as TOP and SKT messages before normal dispatch, then passes
 * every event to the gesture processor.
 */
public class TPCLayout extends FrameLayout {

    private final Tp4Fragment tp4Fragment;
    private final GestureProcessor gestureProcessor;

    // Is TOP Command enabled
    private boolean isTopOn = false;
    // Is SKT Socket enabled
    private boolean isSktOn = false;

    private SKTSocket sktSocket = null;

    public TPCLayout(Context context, Tp4Fragment tp4Fragment) {
        super(context);
        this.tp4Fragment = tp4Fragment;
        this.gestureProcessor = tp4Fragment.gestureProcessor;
    }

    @Override
    public boolean dispatchTouchEvent(@NotNull MotionEvent event) {
        // send SKT and TOP commands before the event is dispatched to the views
        if (isTopOn || isSktOn) {
            // if either of the protocols is on we have work to do
            final int action = event.getActionMasked();
            final int actionIndex = event.getActionIndex();
            // This is always index 0, so only actions whose action index is 0 pass. ACTION_MOVE
            // always reports index 0.
            final int pointerIndex = event.findPointerIndex(event.getPointerId(0));
            // only process the events from the first finger placed on the panel
            if (pointerIndex == actionIndex) {
                int x = Math.round(event.getX(pointerIndex));
                int y = Math.round(event.getY(pointerIndex));

                // only handle touches inside the screen area
                if (x >= 0 && x <= tp4Fragment.tp4Project.screenWidth && y >= 0 && y <= tp4Fragment.tp4Project.screenHeight) {
                    String messageToVNC = null;
                    String messageToSKT = null;

                    // Moves are sent only over SKT, because TOP has no move message. A cancel is
                    // sent as a release.
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_POINTER_DOWN:
                            if (isTopOn) messageToVNC = SKTCommandHelper.constructPressForTop(x, y);
                            if (isSktOn) messageToSKT = SKTCommandHelper.constructPressMessage(x, y);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (isSktOn) messageToSKT = SKTCommandHelper.constructMoveMessage(x, y);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_POINTER_UP:
                        case MotionEvent.ACTION_CANCEL:
                            if (isTopOn) messageToVNC = SKTCommandHelper.constructReleaseForTop(x, y);
                            if (isSktOn) messageToSKT = SKTCommandHelper.constructReleaseMessage(x, y);
                            break;
                    }

                    if (messageToVNC != null) {
                        // top works only through NetLinx
                        tp4Fragment.netLinxManager.sendString((short) 1, messageToVNC);
                    }

                    if (messageToSKT != null) {
                        // This is non-null here, because isSktOn is only true while a socket
                        // exists.
                        sktSocket.sendMessageToClients(messageToSKT);
                    }
                }
            }
        }

        boolean result;

        // Exceptions from child dispatch are logged and treated as unhandled, so the gesture
        // processor still sees the event.
        try {
            result = super.dispatchTouchEvent(event);
        } catch (Exception ex) {
            Logger.d(ex);
            result = false;
        }

        // Runs after the children whatever the dispatch result was.
        gestureProcessor.processTouchEvent(event);

        return result;
    }

    public void setTOPCommandEnabled(boolean enabled) {
        this.isTopOn = enabled;
    }

    public void setSKTport(int port)
    {
        // Ports 1 to 1023 leave the socket unchanged. Port 0 is passed to an existing socket to
        // turn it off. Other values create the socket on first use.
        if (port != 0 && port <= 1023)
        {
            // do nothing as port <= 1023 cannot be used
            // hence don't update the value
        }
        else
        {
            // port == 0 - indicate to off the socket
            if(port == 0 ) {
                // close the socket
                if(sktSocket!=null)
                    sktSocket.setPort(port);
            }
            else {
                // start the socket
                if (sktSocket == null)
                    sktSocket = new SKTSocket();

                sktSocket.setPort(port);
            }
        }

        // Recomputed on every call, even for an ignored port, so the flag follows what the socket
        // reports.
        if(sktSocket!=null && sktSocket.isOn())
            isSktOn = true;
        else
            isSktOn = false;
    }
}
