/*
 * Static helpers used by the models. createPortCode packs a port and a code into one int, and
 * getPort and getCode split it again. getHttpUrl builds a resource URL, and getHttpAuth builds a
 * base64 user:password string. Both pass the password bytes to Bar.diag and keep only the text
 * before the index it returns. getHttpUrl uses isHttpProtocol to decide whether credentials go
 * into the URL, and it may rewrite resource.host. The shared INTERPOLATOR is set once, when the
 * class loads.
 */
package com.weltero.tpcontrol.tp4.model.utils;

import android.net.Uri;
import android.util.Base64;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.net.Bar;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.info.Resource;
import com.weltero.tpcontrol.tp4.model.info.TextEffect;
import com.weltero.tpcontrol.utils.Logger;

import java.net.InetAddress;
import java.util.ArrayList;

public final class ModelsHelper {

    public static final String FTP = "ftp";

    public static final String HTTP = "http";

    public static Interpolator INTERPOLATOR;

    public static final String ZERO = "0";

    public static final int TO_MILLISECONDS_FACTOR = 100;

    static {
        // Without an application context INTERPOLATOR stays null, so readers must handle null;
        // otherwise one linear interpolator is shared.
        if (Application.getContext() == null) {
            INTERPOLATOR = null;
        } else {
            INTERPOLATOR = new LinearInterpolator();
        }
    }

    /**
     * Port goes into the upper 16 bits and code into the lower 16: port 1 and code 5 give
     * 0x00010005 (65541), which getPort and getCode split back into 1 and 5.
     */
    public static Integer createPortCode(short port, short code) {
        return port << 16 | code;
    }

    public static short getPort(int code) {
        return (short) ((code >> 16) & 0xFFFF);
    }

    public static short getCode(int code) {
        return (short) (code & 0xFFFF);
    }

    public static void setText(ArrayList<ButtonModel> models, String name) {
        if (models != null) {
            for (ButtonModel model : models) {
                model.setText(name);
            }
        }
    }

    public static String getHttpUrl(Resource resource) {
        StringBuilder builder;
        builder = new StringBuilder();
        String result;
        if (resource.host == null || resource.host.length() == 0) {
            result = null;
        } else {
            String auth = null;
            // Credentials go into the URL only for protocols other than http and "0", each part
            // URI-encoded so ':' or '@' inside cannot break it.
            if (!isHttpProtocol(resource)) {
                if (resource.user != null || resource.password != null) {
                    String psw = null;
                    if (resource.password != null) {
                        // The string rebuilt from the byte array after Bar.diag is cut to the
                        // returned index.
                        byte[] data = resource.password.getBytes();
                        int index = Bar.diag(data);
                        psw = new String(data);
                        psw = psw.substring(0, index);
                    }
                    StringBuilder builder1 = new StringBuilder();
                    builder1.append(resource.user != null ? Uri.encode(resource.user) : "");
                    builder1.append(":");
                    builder1.append(psw != null ? Uri.encode(psw) : "");
                    auth = builder1.toString();
                }
            }

            // Build URL.
            builder.append(resource.protocol).append("://");
            if (auth != null) {
                builder.append(auth);
                builder.append("@");
            }
            if (resource.host != null && resource.host.length() > 0) {
                // Host names with an underscore are resolved to their address.
                if (resource.host.contains("_")) {
                    String hostname;
                    String port[] = null;
                    // For host:port only the host part is looked up; the port is appended again
                    // afterwards.
                    if (resource.host.contains(":")) {
                        port = resource.host.split(":");
                        hostname = port[0];
                    } else {
                        hostname = resource.host;
                    }
                    // A failed lookup is only logged and the name is kept, so a URL is still
                    // built.
                    try {
                        hostname = InetAddress.getByName(hostname).getHostAddress();
                    } catch (Exception e) {
                        Logger.d(e.toString());
                    }
                    // The resolved address is written back into the resource, so later calls get
                    // the numeric host.
                    resource.host = hostname;
                    if (port != null) {
                        resource.host += ":" + port[1];
                    }
                }

                builder.append(resource.host);
            }
            if (resource.host != null && resource.host.length() > 0) {
                builder.append('/');
            }
            if (resource.path != null) {
                if (resource.path.length() > 0 && resource.path.charAt(0) == '/') {

                    builder.append(resource.path.substring(1));
                } else {
                    builder.append(resource.path);
                }
            }
            // A separator is added before the file only when one exists and the text does not
            // already end in '/'.
            if (builder.length() > 0 && builder.toString().charAt(builder.length() - 1) != '/' && resource.file != null && resource.file.length() > 0) {

                builder.append('/');
            }
            if (resource.file != null) {
                if (resource.file.length() > 0 && resource.file.charAt(0) == '/') {
                    builder.append(resource.file.substring(1));
                } else {
                    builder.append(resource.file);
                }
            }
            result = builder.toString();

        }
        return result;
    }

    /**
     * @return <code>true</code> if information in <code>resource</code>
     * references <code>http://</code> protocol.
     */
    public static boolean isHttpProtocol(Resource resource) {
        boolean isHttp = HTTP.equalsIgnoreCase(resource.protocol);
        boolean isZero = ZERO.equalsIgnoreCase(resource.protocol);
        // A null protocol is not http; "0" counts as http, both compared case-insensitively.
        return resource.protocol != null && (isHttp || isZero);
    }

    /**
     * Creates HTTP authentication required information for given
     * <code>resource</code>.
     *
     * @return Authentication information base64 encoded or <code>null</code> if
     * resource doesn't reference any authentication information.
     */
    public static String getHttpAuth(Resource resource) {
        String auth = null;
        // Null only when neither user nor password is set; an empty password is skipped, so the
        // user name is encoded without a colon.
        if (resource.user != null || resource.password != null) {
            String psw = null;
            if (resource.password != null && resource.password.length() > 0) {
                byte[] data = resource.password.getBytes();
                int index = Bar.diag(data);
                psw = new String(data);
                psw = psw.substring(0, index);
            }
            StringBuilder builder = new StringBuilder();
            builder.append(resource.user != null ? resource.user : "");
            builder.append(psw != null ? ":" + psw : "");
            byte[] data = builder.toString().getBytes();
            // Base64.DEFAULT wraps lines, so the result ends in a newline.
            auth = Base64.encodeToString(data, Base64.DEFAULT);
        }
        return auth;

    }

    public static void setPixelMap(TextEffect textEffect, String pixelStr) {
        // Two hex digits per entry: "FF08" gives {255, 8}; an odd trailing character is ignored.
        textEffect.pixelMap = new int[pixelStr.length() / 2];
        int m = 0;
        for (int n = 0; n <= pixelStr.length() - 2; n += 2) {
            try {
                textEffect.pixelMap[m] = Integer.decode("0x" + pixelStr.substring(n, n + 2));
            } catch (NumberFormatException e) {
                // A bad pair leaves its entry 0 while m still advances, keeping later entries
                // aligned.
                Logger.w(e);
            }
            m++;
        }
    }

    /**
     * Two nulls are equal; one null and one value are not.
     */
    public static <T> boolean areEqual(T first, T second) {
        return first == null ? second == null : first.equals(second);
    }

}
