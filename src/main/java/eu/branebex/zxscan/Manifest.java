/*
 * Holds one permission name as a compile-time string constant.
 */
package eu.branebex.zxscan;

public final class Manifest
{

    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.weltero.tpcontrol.permission.C2D_MESSAGE";
    }

}
