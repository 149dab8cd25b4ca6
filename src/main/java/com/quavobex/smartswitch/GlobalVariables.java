/*
 * Holds public, mutable static int codes shared app-wide; several share a value, as imgOff and
 * imgBombita are both 0.
 */
package com.quavobex.smartswitch;

public class GlobalVariables {

    public static int imgOn=1;
    public static int imgOff=0;
    public static int imgBombita=0;
    public static int imgDes=2;
    public static int imgLampara_techo=1;
    public static int imgLampara_pie=2;
    public static int imgVentilador=3;
    public static int imgNo=9;

}
