/*
 * Holds one entry of four text values: a device name, an ID, an email and an acceptance value. The
 * constructor sets all four, and each has a getter and setter; devname can also be read and
 * written directly.
 */
package com.quavobex.smartswitch;

public class perCompa  {

    public  String  devname;
    private String ID;
    private String email;
    private String aceptado;

    public String getname() {return devname;}
    public void setname(String s) {devname = s;}

    public String getID() {return ID;}
    public void setID(String s) {ID = s;}

    public String getEmail() {return email;}
    public void setemail(String s) {email = s;}

    public String getAceptado() {return aceptado;}
    public void setAceptado(String s) {aceptado = s;}

    public perCompa(String devname,  String ID, String email, String aceptado) {
        this.devname = devname;
        this.ID = ID;
        this.email = email;
        this.aceptado = aceptado;
    }
}
