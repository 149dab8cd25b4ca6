/*
 * Holds one device record whose twelve string fields are fixed by the constructor and read through
 * getters, with no setters. The id is not passed in but generated as a random UUID for each
 * instance. Two objects built from identical arguments therefore have different ids, and an id
 * does not survive rebuilding the object from its other fields.
 */
package com.quavobex.smartswitch;

import java.util.UUID;

public class dispositivo {
    private String id;
    private String tipo;
    private String devID;
    private String icono;

    private String nombre;

    private String horaU;
    private String remoto;
    private String permisos;
    private String var1;
    private String usoH;
    private String dura;
    private String llaveExt;
    private String entAux;

    //Constructor
    public dispositivo(String p_tipo, String p_devID, String p_icono, String p_nombre,
                       String p_horaU, String p_remoto, String p_permisos, String p_var1,
                       String p_usoH, String p_dura, String p_llaveExt, String p_entAux) {
        // No argument is null-checked; any field, devID included, may hold null, and its getter
        // returns it as is.
        this.id = UUID.randomUUID().toString();
        this.tipo = p_tipo;
        this.devID = p_devID;
        this.icono = p_icono;
        this.nombre = p_nombre;
        this.horaU = p_horaU;
        this.remoto = p_remoto;
        this.permisos = p_permisos;
        this.var1 = p_var1;
        this.usoH = p_usoH;
        this.dura = p_dura;
        this.llaveExt = p_llaveExt;
        this.entAux = p_entAux;
    }

    public String get_id() {
        return id;
    }

    public String get_tipo() {
        return tipo;
    }

    public String get_devID() {
        return devID;
    }

    public String get_icono() {
        return icono;
    }

    public String get_nombre() {
        return nombre;
    }

    public String get_horaU() {
        return horaU;
    }

    public String get_remoto() {
        return remoto;
    }

    public String get_permisos() {
        return permisos;
    }

    public String get_var1() {
        return var1;
    }

    public String get_usoH() {
        return usoH;
    }

    public String get_dura() {
        return dura;
    }

    public String get_llaveExt() {
        return llaveExt;
    }

    public String get_entAux() {
        return entAux;
    }
}
