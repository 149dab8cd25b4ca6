/*
 * Keeps the app's persistent settings in SharedPreferences and builds helpers on them: a device
 * list in slots dev00..dev99 with matching ipNN values, per-device status strings under estDnnH
 * keys, a permission check, number truncation and a Spanish "time ago" label. Every key except
 * devID lives in a preferences file named "IOT01" plus the stored devID, so devID must be saved
 * first; saveset drops other writes while it is missing. Lists are scanned from slot 00 and end at
 * the first empty slot, which is why borrardispo compacts the list after a removal.
 */
package com.quavobex.smartswitch;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;


public class leeini {

    /**
     * Removes the entry containing cEliminar from the dev00..dev99 list, compacts the list, strips
     * it from X3/X4 groups (removing a group left without members the same way) and clears its "H"
     * key. Any exception aborts silently, possibly leaving the list half-shifted.
     */
    protected static void borrardispo(Context context1, String cEliminar) {
        String cRegistro;
        String cTipo;
        String cTimer;
        String cPDatos;
        String cGDatos;
        String cSDatos;
        String cValor;
        String cObj;
        int nPos;
        int n = -1;
        int n1;

        try {

            // Finds the first slot whose text contains cEliminar as a substring, so a group entry
            // that lists the id also matches if it comes first. The search stops at the first
            // empty slot, and n stays -1 when nothing matches.
            for (int i = 0; i < 100; i++) {
                cRegistro = "dev" + String.format("%02d", i);
                cObj = retrieveset(cRegistro, context1);
                if (cObj != null && cObj.length() !=0) {
                    nPos = cObj.indexOf(cEliminar);
                    if (nPos > -1) {
                        n = i;
                        break;
                    }
                } else {
                    break;
                }
            }

            if (n > -1) {
                cRegistro = "dev" + String.format("%02d", n);
                // The found slot is blanked first; if no later entry moves, this blank ends the
                // list here.
                saveset(cRegistro,"", context1);
                // Move the following entries down, each into the last slot left empty
                int libre = n;
                for (int i = n + 1; i < 100; i++) {
                    cRegistro = "dev" + String.format("%02d", i);
                    cObj = retrieveset(cRegistro, context1);
                    if (cObj == null || cObj.length() == 0) {
                        break;
                    }

                    // Only entries starting with "X" are moved. Any other entry stays in its slot.
                    if (cObj.substring(0,1).equals("X")) {
                        cRegistro = "dev" + String.format("%02d", libre);
                        saveset(cRegistro,cObj, context1);
                        // The ipNN value moves with its devNN entry so the two indexes stay
                        // paired.
                        saveset("ip" + String.format("%02d", libre), retrieveset("ip" + String.format("%02d", i), context1), context1);
                        libre = i;
                    }
                }
                // The slot of the last entry moved is blanked.
                cRegistro = "dev" + String.format("%02d", libre);
                saveset(cRegistro, "", context1);
            }

            // Setting i to 100 ends the loop at the first empty slot, just like break.
            for (int i = 0; i < 100; i++) {
                //See if group exists
                cRegistro = "dev" + String.format("%02d", i);
                cObj = retrieveset(cRegistro, context1);
                if (cObj == null || cObj.length() ==0) {
                    i = 100;
                } else {
                    n1 = cObj.indexOf(cEliminar);
                    if (n1 > -1 && (cObj.substring(0,2).equals("X3") || cObj.substring(0,2).equals("X4"))) {

                        //Siiii debo modificar a este grupo
                        cTipo = cObj.substring(0,2);
                        // Example: "X3|@sala|@dev1|@1|@dev2|@0" gives cSDatos "sala" and cPDatos
                        // "dev1|@1|@dev2|@0"; the rebuilt group keeps the type and cSDatos, then
                        // the surviving member/value pairs.
                        cTimer = cObj.substring(cObj.indexOf("|@") + 2);
                        cSDatos = cTimer.substring(0, cTimer.indexOf("|@"));
                        cPDatos = cTimer.substring(cTimer.indexOf("|@") + 2);

                        cGDatos = cTipo + "|@" + cSDatos;

                        // A pair text of 4 characters or fewer is not rewritten, and the scan
                        // moves on to the next slot.
                        if (cPDatos.length() > 4) {

                            //Ya tenian otros dispositivos asi que deberemos acomodar los grupos
                            do {
                                // Each pass takes one member, then its value up to the next "|@"
                                // or the end. With cEliminar "dev1" the first pass drops
                                // "dev1"/"1" and the second keeps "dev2"/"0", leaving cPDatos "0",
                                // so the loop ends with cGDatos "X3|@sala|@dev2|@0".
                                cTimer = cPDatos.substring(0, cPDatos.indexOf("|@"));
                                cPDatos = cPDatos.substring(cPDatos.indexOf("|@") + 2);
                                if (cPDatos.indexOf("|@") > 0) {
                                    cValor = cPDatos.substring(0, cPDatos.indexOf("|@"));
                                } else {
                                    cValor = cPDatos;
                                }

                                if (cPDatos.indexOf("|@") > 0) {
                                    cPDatos = cPDatos.substring(cPDatos.indexOf("|@") + 2);
                                }

                                // The member test is also a substring match.
                                if (!cTimer.contains(cEliminar)) {
                                    cGDatos = cGDatos + "|@" + cTimer + "|@" + cValor;
                                }

                            } while (cPDatos.length() > 4);

                            // If no member pair is left, the group is removed as an entry is, so
                            // no empty slot ends the dev scan before the later entries.
                            if (cGDatos.equals(cTipo + "|@" + cSDatos)) {
                                borrardispo(context1, cObj);
                            } else {

                                // cRegistro still names this group's own devNN slot, so the group
                                // is rewritten in place.
                                saveset(cRegistro, cGDatos, context1);
                            }
                            // Only the first group that gets this far is handled; later groups
                            // listing the same id keep their text.
                            break;
                        }
                    }
                }
            }

            // The device's "H" key is set to "", not removed.
            cObj = "H" + cEliminar;
            saveset(cObj,"", context1);

        } catch (Exception ex) {
        }
    }

    protected static boolean checkPermission(Context context, String permission)
    {
        // checkCallingOrSelfPermission grants when either the process calling in over IPC or this
        // app itself holds the permission.
        int res = context.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    protected static void saveset(String key, String value, Context context1) {
        SharedPreferences sharedPref;
        SharedPreferences.Editor editor;

        // devID is stored in the fixed "IOT01" file because it names the file for every other key.
        // commit writes synchronously, and its result is ignored.
        if (key.equals("devID")) {
            sharedPref = context1.getSharedPreferences("IOT01", Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            editor.putString(key, value);
            editor.commit();
        } else {
            sharedPref = context1.getSharedPreferences("IOT01", Context.MODE_PRIVATE);
            String DeviceID = sharedPref.getString("devID", null);
            // With no devID stored, the write is dropped without notice.
            if (DeviceID != null) {
                sharedPref = context1.getSharedPreferences("IOT01" + DeviceID, Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.putString(key, value);
                editor.commit();
            }
        }
    }

    protected static void clearset(String key, Context context1)
    {
        SharedPreferences sharedPref;
        SharedPreferences.Editor editor;

        // devID is never removed through this method. Other keys are removed outright, unlike
        // saveset with "", which leaves an empty string; nothing happens while devID is unset.
        if(!key.equals("devID")) {
            sharedPref = context1.getSharedPreferences("IOT01", Context.MODE_PRIVATE);
            String DeviceID = sharedPref.getString("devID", null);
            if (DeviceID != null) {
                sharedPref = context1.getSharedPreferences("IOT01" + DeviceID, Context.MODE_PRIVATE);
                editor = sharedPref.edit();
                editor.remove(key);
                editor.commit();
            }
        }
    }

    /**
     * Missing keys read back as "", which the list scans rely on to find the end.
     */
    protected static String retrieveset(String key, Context context1) {
        SharedPreferences sharedPref;

        if (key.equals("devID")) {
            sharedPref = context1.getSharedPreferences("IOT01", Context.MODE_PRIVATE);
            return sharedPref.getString(key, "");
        } else {
            sharedPref = context1.getSharedPreferences("IOT01", Context.MODE_PRIVATE);
            String DeviceID = sharedPref.getString("devID", null);
            // Without a stored devID, DeviceID is null and concatenation gives the name
            // "IOT01null", a file saveset does not write to while devID is unset, so reads return
            // "".
            sharedPref = context1.getSharedPreferences("IOT01" + DeviceID, Context.MODE_PRIVATE);
            return sharedPref.getString(key, "");
        }
    }

    public static void backup()
    {
    }

    /**
     * Truncates toward zero by cutting the decimal text at the point: 2.9 gives "2.9" and then 2,
     * and -3.7 gives -3. Throws NumberFormatException when the cut text is not a plain int.
     */
    public static int getWholeNumber(double v1) {
        String v2 = Double.toString(v1);
        if (v2.indexOf(".")>0) {
            v2 = v2.substring(0, v2.indexOf("."));
        }
        return Integer.parseInt(v2);
    }

    /**
     * Turns a yyyyMMddHHmmss timestamp, read in the default time zone, into a Spanish label of how
     * long ago it was; null, empty or unparsable input yields "".
     */
    public static String procHora(String cTime)
    {

        final int TIPO_MENOS1MIN = 0;
        final int TIPO_1MIN = 1;
        final int TIPO_HORA = 2;
        final int TIPO_HORAS = 3;
        final int TIPO_DIA = 4;
        final int TIPO_DIAS = 5;
        final int TIPO_MES = 6;
        final int TIPO_MESES = 7;

        String cRegresa = "";

        if(cTime == null || cTime.length() == 0) cTime = "";
        if(cTime.length() > 0) {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            try {
                Date last = sdf.parse(cTime);

                // A future timestamp makes this negative, and it then falls through to "< 1
                // Minuto".
                long diffInSec = TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - last.getTime());

                long diffInMin = diffInSec / 60;
                long diffInHours = diffInSec / 3600;
                long diffInDays = diffInSec / (3600 * 24);
                // Months are counted as whole 30-day blocks.
                long diffInMonths = diffInSec / (3600 * 24 * 30);

                int cTipo;
                // Thresholds are in minutes: 86400 is 60 days, 43200 is 30 days, 2880 is two days,
                // 1440 is one day, 120 is two hours and 60 is one hour. Example: a stamp 150
                // minutes old gives diffInSec 9000, so TIPO_HORAS and diffInHours 2, producing
                // "hace mas de 2 horas".
                if (diffInMin >= 86400) {
                    cTipo = TIPO_MESES;
                } else if (diffInMin >= 43200) {
                    cTipo = TIPO_MES;
                } else if (diffInMin >= 2880) {
                    cTipo = TIPO_DIAS;
                } else if (diffInMin >= 1440) {
                    cTipo = TIPO_DIA;
                } else if (diffInMin >= 120) {
                    cTipo = TIPO_HORAS;
                } else if (diffInMin >= 60) {
                    cTipo = TIPO_HORA;
                } else if (diffInMin >= 1) {
                    cTipo = TIPO_1MIN;
                } else {
                    cTipo = TIPO_MENOS1MIN;
                }

                switch (cTipo) {
                    case TIPO_MENOS1MIN:
                        cRegresa = "< 1 Minuto";
                        break;
                    case TIPO_1MIN:
                        // The exact minute count, from 1 to 59.
                        cRegresa = "hace " + String.valueOf(leeini.getWholeNumber(diffInMin)) + " min.";
                        break;
                    case TIPO_HORA:
                        cRegresa = "hace mas de 1 hora";
                        break;
                    case TIPO_HORAS:
                        cRegresa = "hace mas de " + String.valueOf(leeini.getWholeNumber(diffInHours)) + " horas";
                        break;
                    case TIPO_DIA:
                        cRegresa = "hace mas de 1 día";
                        break;
                    case TIPO_DIAS:
                        cRegresa = "hace mas de " + String.valueOf(leeini.getWholeNumber(diffInDays)) + " días";
                        break;
                    case TIPO_MES:
                        cRegresa = "hace mas de 1 mes";
                        break;
                    case TIPO_MESES:
                        cRegresa = "hace mas de " + String.valueOf(leeini.getWholeNumber(diffInMonths)) + " meses";
                        break;
                }

            } catch (ParseException e) {
            }
        }
        return cRegresa;
    }

    /**
     * Stores the encoded status under the "H" companion key of the first estDnn slot whose text
     * contains cRecibido. If none of the 100 slots matches, nothing is written, and exceptions are
     * swallowed.
     */
    public static void putVal(Context cont, String cRecibido, int cEstado, int cModo, int cTipoD, String cTimers, String cTemperatura, String cVal, String cFecha)
    {
        try {
            // For example estado 1, modo 0, tipoD 1 and timers "A" give "101A" followed by the
            // temperature, cVal and date in fields of 10, 10 and 14 characters. Longer values are
            // not cut, so the width is not guaranteed.
            String cHexEstado = "" + Integer.toString(cEstado) + Integer.toString(cModo) + Integer.toString(cTipoD) +
                    String.format("%1s", cTimers) + String.format("%-10s", cTemperatura) + String.format("%-10s", cVal) + String.format("%-14s", cFecha);
            String cRegistro = "";
            // Unlike the dev scan, this loop does not stop at an empty slot. An empty cRecibido
            // matches slot 00, since every string contains "".
            for (int i = 0; i < 100; i++) {
                cRegistro = "estD" + String.format("%02d", i);
                if (retrieveset(cRegistro, cont).contains(cRecibido)) {
                    saveset(cRegistro + "H", cHexEstado, cont);
                    break;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the status putVal stored for the first matching slot, or "" when no slot matches or
     * an exception occurs.
     */
    public static String getVal(String cRecibido, Context cont)
    {
        String cEstado ="";
        try {
            String cRegistro = "";
            for (int i = 0; i < 100; i++) {
                cRegistro = "estD" + String.format("%02d", i);
                if (retrieveset(cRegistro, cont).contains(cRecibido)) {
                    return retrieveset(cRegistro + "H", cont);
                }
            }
        } catch (Exception ex) {
        }
        return cEstado;
    }

    /**
     * Blanks the matching status and always returns "".
     */
    public static String clsVal(String cRecibido, Context cont)
    {
        String cEstado ="";
        try {
            String cRegistro = "";
            for (int i = 0; i < 100; i++) {
                cRegistro = "estD" + String.format("%02d", i);
                if (retrieveset(cRegistro, cont).contains(cRecibido)) {
                    saveset(cRegistro + "H", "", cont);
                    break;
                }
            }
        } catch (Exception ex) {
        }
        return cEstado;
    }

    /**
     * Blanks all 100 estD slots and their H keys by writing "" rather than removing them; nothing
     * is written while devID is unset.
     */
    public static void eraseVal(Context cont) {

        String cEstado ="";
        String cRegistro = "";
        for (int i = 0; i < 100; i++) {
            cRegistro = "estD" + String.format("%02d", i);
            saveset(cRegistro, cEstado, cont);
            saveset(cRegistro + "H", cEstado, cont);
        }

    }
}
