/*
 * Plain holder of three string fields, each starting empty rather than null.
 */
package com.quavobex.smartswitch;

public class MQTT_VARS {

    public String usuario = "";
    public String clave = "";
    public String idUsuario = "";

}
