/*
 * Mutable record of 17 public fields describing one item, with plain getters and setters and one
 * constructor that fills every field. The accessors neither check nor convert anything, and
 * because the fields are public, callers can also read or change them directly.
 */
package com.quavobex.smartswitch;

public class PersInfo {

    public String name;
    public String age;
    public String remoto;
    public int permisos;
    public int imageID;
    public int btn;
    public int dimmer;
    public int btn1;
    public int tipo;
    public int tipoD;
    public boolean press;
    public boolean fav;
    public String cvId;
    public String timers;
    public String temperatura;
    public String bgC;
    public String intDev;

    /**
     * Accessor names are get or set followed by the field name as written, e.g. getname and
     * setcvId.
     */
    public String getname() {
        return name;
    }

    public void setname(String _name) {
        name = _name;
    }

    public String getage() {
        return age;
    }

    public void setage(String _age) {
        age = _age;
    }

    public int getimageID() {
        return imageID;
    }

    public void setimageID(int _imageID) {
        imageID = _imageID;
    }

    public int getbtn() {
        return btn;
    }

    public void setbtn(int _btn) {
        btn = _btn;
    }

    public int getbtn1() {
        return btn1;
    }

    public void setbtn1(int _btn1) {
        btn1 = _btn1;
    }

    public int getdimmer() {
        return dimmer;
    }

    public void setdimmer(int _dim) {
        dimmer = _dim;
    }

    public boolean getpress() {
        return press;
    }

    public void setpress(boolean _press) {
        press = _press;
    }

    public boolean getfav() {
        return fav;
    }

    public void setfav(boolean _fav) {
        fav = _fav;
    }

    public String getcvId() {
        return cvId;
    }

    public void setcvId(String _id) { cvId = _id;     }

    public String getbgC() {
        return bgC;
    }

    public void setbgC(String _bg) {
        bgC = _bg;
    }

    public String getintDev() {
        return intDev;
    }

    public void setintDev(String _int) {
        intDev = _int;
    }

    public int gettipo() {
        return tipo;
    }

    public void settipo(int _tipo) {
        tipo = _tipo;
    }

    public String getremoto() {
        return remoto;
    }

    public void setremoto(String _remoto) {
        remoto = _remoto;
    }

    public int getpermisos() {
        return permisos;
    }

    public void setpermisos(int _permisos) {
        permisos = _permisos;
    }

    public String gettimers() {
        return timers;
    }

    public void settimers(String _timers) { timers = _timers;  }

    public String gettemperatura() {
        return temperatura;
    }

    public void settemperatura(String _temperatura) { temperatura = _temperatura;  }

    /**
     * The accessors for tipoD use a lower-case d in their names.
     */
    public int gettipod() {
        return tipoD;
    }

    public void settipod(int _tipoD) { tipoD = _tipoD;   }


    /**
     * Parameter order differs from field order: name, remoto, permisos, age, image id, btn, press,
     * fav, cvId, bgC, intDev, tipo, timers, btn1, dimmer, tipoD, temperatura. Runs of the same
     * type, such as cvId, bgC, intDev or btn1, dimmer, tipoD, still compile with swapped
     * arguments, so callers must keep this order.
     */
    public PersInfo(String _name, String _remoto, int _permisos, String _age, int _classImg, int _btn, boolean _press, boolean _favo, String _cvid, String _bgC, String _intDev, int _tipo, String _timers, int _btn1, int _dim, int _tipoD, String _temperatura) {
        name = _name;
        age = _age;
        // _classImg is stored as imageID.
        imageID = _classImg;
        btn = _btn;

        btn1 = _btn1;
        press = _press;
        fav = _favo;
        cvId = _cvid;
        bgC = _bgC;
        tipo = _tipo;
        intDev = _intDev;
        remoto = _remoto;
        permisos = _permisos;
        timers = _timers;
        dimmer = _dim;
        tipoD = _tipoD;
        temperatura = _temperatura;
    }

}
