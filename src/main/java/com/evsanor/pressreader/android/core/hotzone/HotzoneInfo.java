package com.evsanor.pressreader.android.core.hotzone;

/**
 * What get-hotzone-logo tells about the hot zone the device is in: its sponsorship value and the
 * logo HTML shown on the order screen. Fields not in the response keep their defaults.
 */
public class HotzoneInfo {
    /** The "sponsorship" value of the response. */
    public int shonsopShip;
    /** The "hotzone-logo" HTML, or null. */
    public String logo;
}
