/*
 * Holds one entry of seven text values and one enabled flag, each with a getter and setter. name,
 * fecha, hora, comando and habilitado are also public fields.
 */
package com.quavobex.smartswitch;

public class timerObj  {

    public  String  name;
    public String fecha;
    public String hora;
    private String datos;
    public boolean habilitado;
    private String tipo;
    public String comando;
    private String cadena;

    public String getname() {return name;}
    public void setname(String s) {name = s;}

    public String getfecha() {return fecha;}
    public void setfecha(String s) {fecha = s;}

    public String gethora() {return hora;}
    public void sethora(String s) {hora = s;}

    public String getdatos() {return datos;}
    public void setdatos(String s) {datos = s;}

    public boolean gethabilitado() {return habilitado;}
    public void sethabilitado(boolean s) {habilitado = s;}

    public String getcomando() {return comando;}
    public void setcomando(String s) {comando = s;}

    public String gettipo() {return tipo;}
    public void settipo(String s) {tipo = s;}

    public String getcadena() {return cadena;}
    public void setcadena(String s) {cadena = s;}

    /**
     * The parameters come in a different order from the fields, tipo and comando first and cadena
     * last, so callers must pass them in this order.
     */
    public timerObj(String tipo, String comando, String name, String datos,  String fecha, String hora, boolean habilitado, String cadena) {
        this.name = name;
        this.datos = datos;
        this.fecha = fecha;
        this.hora = hora;
        this.habilitado = habilitado;
        this.tipo = tipo;
        this.comando = comando;
        this.cadena = cadena;
    }
}
