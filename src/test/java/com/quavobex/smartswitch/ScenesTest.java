/*
 * Drives the app's scene screens (mBase, basescena, basescena2 and mBase1) through a fresh Phone
 * for each test. Each test seeds records with leeini.saveset, taps views, then checks the stored
 * records with leeini.retrieveset. owner() always fills dev00 and dev01 first, so the first scene
 * a screen saves is expected at dev02. The helpers row and confirm find list rows by their text
 * and accept confirmation dialogs. on and switched poll the switches' /get answer to check the
 * runs done over MQTT and over HTTP.
 */
package com.quavobex.smartswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

/** Scenes: made in basescena from mBase's add dialog, edited, run, favourite and deleted from the list. */
@RunWith(RobolectricTestRunner.class)
public class ScenesTest {
    static final String OWNER = "10000001";                                          // stubs/accounts.json
    static final String LIVING = "cv-SW24A160E3F101", ESTUFA = "cv-SW24A160E3F103"; // its switches, stubs/devices.json
    static final String LIVING_IP = "127.0.0.11", ESTUFA_IP = "127.0.0.13";

    /**
     * JUnit builds a new test instance for each test, so each test gets its own Phone, already on
     * Wi-Fi and with a location.
     */
    private final Phone phone = new Phone();

    @After
    public void off() {
        // Ends screens, services and MQTT connections so that none of them carries over into the
        // next test.
        phone.off();
    }

    /** The owner logged in, with the two switches it set up (records as config06 stores them). */
    private void owner() {
        // The first test in the JVM fetches the certificate, which can take up to 60 s; later
        // tests only copy the key store.
        phone.certificate();
        leeini.saveset("devID", OWNER, phone.app);
        // The device record is "X0" plus the switch id, then fields joined by "|@", with the name
        // in the third field.
        leeini.saveset("dev00", "X0" + LIVING + "|@1|@Living|@|@|@3|@2|@0|@0|@0|@0", phone.app);
        leeini.saveset("dev01", "X0" + ESTUFA + "|@3|@Estufa|@|@|@3|@2|@0|@0|@0|@0", phone.app);
    }

    /** A scene record as basescena writes it: Living on, Estufa off; X4 is a favourite one. */
    private static String scene(String kind, String name, boolean living, boolean estufa) {
        // For example, scene("X3", "Noche", true, false) gives
        // "X3|@Noche|@10000001/cv-SW24A160E3F101|@1|@10000001/cv-SW24A160E3F103|@0".
        return kind + "|@" + name + "|@" + OWNER + "/" + LIVING + "|@" + (living ? 1 : 0)
                + "|@" + OWNER + "/" + ESTUFA + "|@" + (estufa ? 1 : 0);
    }

    /** The row of the screen's list that shows this text (in the view with this id), once the list has drawn them all. */
    static View row(Phone phone, int id, String text) {
        ListView list = phone.screen.findViewById(R.id.lstV1);
        View found = null;
        // Every position is built afresh with getView, so rows scrolled out of sight are found
        // too; if several rows match, the first one is kept.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView view = row == null ? null : row.findViewById(id);
            if (found == null && view != null && text.equals(view.getText().toString())) found = row;
        }
        return found;
    }

    static View row(Phone phone, String name) {
        View row = row(phone, R.id.textName, name);
        // A missing row fails the test with the screen's name instead of a NullPointerException
        // later on.
        if (row == null) throw new AssertionError("no row " + name + " in " + phone.screen.getClass().getSimpleName());
        return row;
    }

    /** Taps a row's button and answers its confirmation with Si. */
    static void confirm(Phone phone, View button) {
        button.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the app time to act on the answer before the test reads the records.
        phone.run(100);
    }

    /** The switch's state as it answers on the local network (/get: ON or OFF). */
    static boolean on(String address) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL("http://" + address + "/get").openStream()))) {
            // Only the first line of the reply counts; anything other than ON reads as off.
            return "ON".equals(in.readLine());
        } catch (IOException e) {
            // An unreachable switch fails the test here.
            throw new IllegalStateException(e);
        }
    }

    /** Runs the phone until both switches are in the given states. */
    private boolean switched(boolean living, boolean estufa) {
        // Checks again every 200 ms of app time for up to 15 s; false means the switches never
        // reached those states.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; phone.run(200))
            if (on(LIVING_IP) == living && on(ESTUFA_IP) == estufa) return true;
        return false;
    }

    @Test
    public void createSceneFromAddDialog() {
        owner();
        phone.start(new Intent(phone.app, mBase.class));
        phone.screen.findViewById(R.id.btnConfig).performClick();
        // btnConfig opens the add dialog, and its btnEscena asks for basescena, which runUntil
        // then starts.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnEscena).performClick();
        phone.runUntil(basescena.class, 3000);
        View living = row(phone, "Living");
        ((CheckBox) living.findViewById(R.id.checkBox)).setChecked(true);
        ((Switch) living.findViewById(R.id.swON)).setChecked(true);
        ((CheckBox) row(phone, "Estufa").findViewById(R.id.checkBox)).setChecked(true);
        ((TextView) phone.screen.findViewById(R.id.pss1)).setText("Noche");
        phone.screen.findViewById(R.id.btnGrabar).performClick();
        phone.runUntil(mBase.class, 3000);
        assertEquals(scene("X3", "Noche", true, false), leeini.retrieveset("dev02", phone.app));
        // The scenes group starts closed; tapping its header shows the rows so the new scene can
        // be found.
        row(phone, "\u00a4 Escenas").findViewById(R.id.cusSep1).performClick();  // opens the scenes
        row(phone, "Noche");
    }

    @Test
    public void sceneNeedsNameAndDevice() {
        owner();
        phone.start(new Intent(phone.app, basescena.class));
        phone.screen.findViewById(R.id.btnGrabar).performClick();
        // Saving with an empty name is refused before the devices are checked.
        assertEquals("Tenes que ingresar un nombre.", ShadowToast.getTextOfLatestToast());
        ((TextView) phone.screen.findViewById(R.id.pss1)).setText("Noche");
        phone.screen.findViewById(R.id.btnGrabar).performClick();
        assertEquals("Tenes que seleccionar al menos un dispositivo.", ShadowToast.getTextOfLatestToast());
        // Neither refused save stores anything at dev02.
        assertEquals("", leeini.retrieveset("dev02", phone.app));
    }

    @Test
    public void editSceneFromItsRow() {
        owner();
        leeini.saveset("dev02", scene("X4", "Noche", true, false), phone.app);  // a favourite
        phone.start(new Intent(phone.app, mBase.class));
        // A favourite (X4) is listed under Favoritos, so its row shows without opening the scenes.
        row(phone, "Noche").findViewById(R.id.configBtn).performClick();  // under Favoritos, scenes closed
        phone.runUntil(basescena.class, 3000);
        assertEquals("Noche", ((TextView) phone.screen.findViewById(R.id.pss1)).getText().toString());
        View living = row(phone, "Living"), estufa = row(phone, "Estufa");
        assertTrue(((CheckBox) living.findViewById(R.id.checkBox)).isChecked());
        assertTrue(((Switch) living.findViewById(R.id.swON)).isChecked());
        assertTrue(((CheckBox) estufa.findViewById(R.id.checkBox)).isChecked());
        assertFalse(((Switch) estufa.findViewById(R.id.swON)).isChecked());
        ((CheckBox) living.findViewById(R.id.checkBox)).setChecked(false);
        ((Switch) estufa.findViewById(R.id.swON)).setChecked(true);
        ((TextView) phone.screen.findViewById(R.id.pss1)).setText("Tarde");
        phone.screen.findViewById(R.id.btnGrabar).performClick();
        phone.runUntil(mBase.class, 3000);
        // The unticked Living is left out of the record, while the X4 kind stays.
        assertEquals("X4|@Tarde|@" + OWNER + "/" + ESTUFA + "|@1", leeini.retrieveset("dev02", phone.app));
        row(phone, "Tarde");  // still under Favoritos
    }

    @Test
    public void editSceneKeepsTheOtherScenes() {
        owner();
        String both = scene("X3", "Noche", true, false);
        leeini.saveset("dev02", both, phone.app);
        // It shares dev02's name and Living entry, so saving must go by the record's key rather
        // than its name.
        leeini.saveset("dev03", "X3|@Noche|@" + OWNER + "/" + LIVING + "|@1", phone.app);  // within dev02's record
        phone.start(new Intent(phone.app, basescena.class).putExtra("dispID", "dev03"));  // as its row's button
        ((TextView) phone.screen.findViewById(R.id.pss1)).setText("Tarde");
        phone.screen.findViewById(R.id.btnGrabar).performClick();
        // dev02 is unchanged.
        assertEquals(both, leeini.retrieveset("dev02", phone.app));
        assertEquals("X3|@Tarde|@" + OWNER + "/" + LIVING + "|@1", leeini.retrieveset("dev03", phone.app));
    }

    @Test
    public void runSceneInCloudMode() {
        owner();
        // Each target is the opposite of the switch's current state, so a pass shows that the
        // scene changed both.
        boolean living = !on(LIVING_IP), estufa = !on(ESTUFA_IP);
        leeini.saveset("dev02", scene("X4", "Noche", living, estufa), phone.app);
        phone.start(new Intent(phone.app, mBase.class));
        // Waits for AWSService's connection broadcast before tapping, since the cloud run needs
        // MQTT.
        assertTrue("connected", phone.connected(20000));
        row(phone, "Noche").findViewById(R.id.myButton).performClick();
        assertTrue("both switched over MQTT", switched(living, estufa));
    }

    @Test
    public void runSceneInLocalMode() {
        owner();
        leeini.saveset("chkLocal", "1", phone.app);  // "Usar solo la red local", whose scan stored the addresses:
        leeini.saveset("ip00", LIVING_IP, phone.app);
        leeini.saveset("ip01", ESTUFA_IP, phone.app);
        boolean living = !on(LIVING_IP), estufa = !on(ESTUFA_IP);
        leeini.saveset("dev02", scene("X4", "Noche", living, estufa), phone.app);
        // It is started directly, without going through mBase.
        phone.start(new Intent(phone.app, mBase1.class));  // where mBase sends it in that mode
        row(phone, "Noche").findViewById(R.id.myButton).performClick();
        assertTrue("both switched over HTTP", switched(living, estufa));
    }

    @Test
    public void favouriteAndDeleteSceneFromList() {
        owner();
        leeini.saveset("dev02", scene("X3", "Noche", true, false), phone.app);
        leeini.saveset("dev03", scene("X3", "Tarde", false, true), phone.app);
        phone.start(new Intent(phone.app, mBase.class));
        row(phone, "\u00a4 Escenas").findViewById(R.id.cusSep1).performClick();
        confirm(phone, row(phone, "Noche").findViewById(R.id.favoBtn));
        // Making it a favourite rewrites only its kind, from X3 to X4.
        assertEquals(scene("X4", "Noche", true, false), leeini.retrieveset("dev02", phone.app));
        confirm(phone, row(phone, "Noche").findViewById(R.id.eraseBtn));
        // Deleting dev02 moves Tarde down from dev03 and leaves dev03 empty.
        assertEquals(scene("X3", "Tarde", false, true), leeini.retrieveset("dev02", phone.app));
        assertEquals("", leeini.retrieveset("dev03", phone.app));
    }

    @Test
    public void deletingTheOnlyDeviceOfASceneTakesTheSceneAndKeepsWhatFollows() {
        owner();
        String estufa = leeini.retrieveset("dev01", phone.app);
        // A scene whose only device is Living, placed between Living and Estufa.
        leeini.saveset("dev01", "X3|@Noche|@" + OWNER + "/" + LIVING + "|@1", phone.app);  // Living alone
        leeini.saveset("dev02", estufa, phone.app);
        phone.start(new Intent(phone.app, mBase.class));
        confirm(phone, row(phone, "Living").findViewById(R.id.eraseBtn));
        // Deleting Living also removes its scene, so Estufa moves up two keys, from dev02 to
        // dev00.
        assertEquals(estufa, leeini.retrieveset("dev00", phone.app));
        assertEquals("", leeini.retrieveset("dev01", phone.app));
        // The list screen may be shown afresh after the delete, so the test waits for mBase again.
        phone.runUntil(mBase.class, 3000);
        row(phone, "Estufa");
    }

    @Test
    public void secondEditorTicksEveryDeviceAndSaves() {
        owner();
        String more = "";
        // Eighteen more switches, dev02 to dev19, with ids made from Living's id plus i; more
        // collects each one's on-entry in key order.
        for (int i = 2; i < 20; i++) {  // more devices than the screen shows
            leeini.saveset(String.format("dev%02d", i), "X0" + LIVING + i + "|@1|@Otro|@|@|@3|@2|@0|@0|@0|@0", phone.app);
            more += "|@" + OWNER + "/" + LIVING + i + "|@1";
        }
        phone.start(new Intent(phone.app, basescena2.class));
        phone.run(300);
        ListView list = phone.screen.findViewById(R.id.lstV1);
        // Fewer than 20 row views exist, so rows the screen does not show must still be ticked
        // when saved.
        assertTrue(list.getChildCount() < 20);
        // The second row shows Estufa, which this editor already ticked.
        View estufa = list.getChildAt(1);
        assertTrue(((CheckBox) estufa.findViewById(R.id.checkBox)).isChecked());
        ((Switch) estufa.findViewById(R.id.swON)).setChecked(false);
        ((TextView) phone.screen.findViewById(R.id.pss1)).setText("Noche");
        phone.screen.findViewById(R.id.btnGrabar).performClick();
        phone.runUntil(mBase.class, 3000);
        // dev20 is the first free key after dev00 to dev19; it holds Living on and Estufa off,
        // then all 18 unseen switches on.
        assertEquals(scene("X3", "Noche", true, false) + more, leeini.retrieveset("dev20", phone.app));
    }
}
