package com.quavobex.smartswitch;

/**
 * Row model for the button list. iD holds the command topic, and img holds the device's icon
 * number from its devNN record; cusboton shows the drawable "i" + img.
 */
public class botonObj {
    public String name, iD;
    public Integer img;
    public String getname() {
        return name;
    }
    public void setname
            (String Name) {
        this.name = Name;
    }
    public String getid() {
        return  iD;
    }
    public void setid
            (String id) {
        this.iD = id;
    }
    public Integer getimg() {
        return img;
    }
    public void setimg
            (Integer img) {
        this.img = img;
    }
    public botonObj(String name, String id, Integer img) {
        this.name = name;
        this.iD = id;
        this.img = img;
    }
}
