package com.quavobex.smartswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.shawnlin.numberpicker.NumberPicker;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The timer jobs against the stand-ins of stubs/ (stubs/start.sh): the list of a device's timers, adding each
 * kind, switching one off and on, deleting one, the mistakes the editors catch, help and the way back.
 */
@RunWith(RobolectricTestRunner.class)
public class TimersTest {
    private static final String OWNER = "10000001";           // stubs/accounts.json
    private static final String LIVING = "cv-SW24A160E3F101";  // stubs/devices.json: two timers
    private static final String ESTUFA = "cv-SW24A160E3F103";  // stubs/devices.json: thermometer, no timers
    private static final String CONSUMO = "cv-CO24A160E3F104"; // stubs/devices.json: no timers
    /**
     * The texts a row shows for a sun timer stored by stored(). row() matches each text by
     * contains, so the spacing must stay as it is.
     */
    private static final String[] SUN = {"30", "min antes del amanecer", "encender los       S"};  // stored()'s
    /**
     * Taken from the clock, so this run's timers are told apart from any earlier run left on the
     * same device.
     */
    private final String name = "T" + System.currentTimeMillis() % 1000000;
    private Phone phone;

    /** A phone where the app has run before (AWSService saved its certificate) and the owner is logged in. */
    @Before
    public void loggedIn() {
        Application app = RuntimeEnvironment.getApplication();
        phone = new Phone();
        phone.certificate();
        leeini.saveset("devID", OWNER, app);  // what ingreso stores
        leeini.saveset("ESC", "cvONOFF/" + OWNER + "/+/est", app);
    }

    @After
    public void off() {
        phone.off();
    }

    /** Opens a device's timer list as its row's timer button does; true once the device's empty reply came. */
    private boolean list(String device) {
        // The old list is finished first so that phone.screen becomes the new baseTimer.
        if (phone.screen instanceof baseTimer) phone.screen.finish();  // the user leaves the list in front first
        // xTmr names the device for baseTimer. UltimoT is cleared so the loop below only sees a
        // reply to this request.
        leeini.saveset("xTmr", OWNER + "/" + device, phone.app);
        leeini.saveset("UltimoT", "", phone.app);
        phone.run(100);
        phone.start(new Intent(phone.app, baseTimer.class));
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; phone.run(100))
            if (leeini.retrieveset("UltimoT", phone.app).matches("W\\d\\d")) return true;
        return false;
    }

    private void send(String device, String command) {
        assertTrue(command, phone.service(AWSService.class).send("cvONOFF/" + OWNER + "/" + device + "/cmd", command));
    }

    /** The device with these sun timers only (what earlier runs left is deleted), and its list in front. */
    private void stored(String device, String... timers) {
        assertTrue("listed", list(device));
        int left = ((ListView) phone.screen.findViewById(R.id.lstV1)).getAdapter().getCount();
        // Slots are deleted from the last one down, e.g. with 2 left, A01 and then A00.
        for (int i = left - 1; i >= 0; i--)
            send(device, String.format("A%02d", i));
        for (int i = 0; i < timers.length; i++) // as grabaTimer publishes cargaSol's record
            send(device, String.format("X%02d14011E00010080000000%-25s", i, timers[i]));
        if (left + timers.length > 0) assertTrue("listed", list(device)); // else AWSService drops a repeated W00
    }

    /** The row of the list in front that shows all these texts, once it does (null after 8 s). */
    private View row(String... texts) {
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; ) {
            phone.run(100);
            // While another screen is in front, lv is null and the loop keeps waiting.
            ListView lv = phone.screen instanceof baseTimer ? phone.screen.findViewById(R.id.lstV1) : null;
            for (int i = 0; lv != null && i < lv.getChildCount(); i++) {
                String shown = Phone.texts(lv.getChildAt(i));
                boolean all = true;
                // Every text must be found in the row, not just one.
                for (String t : texts) all &= shown.contains(t);
                if (all) return lv.getChildAt(i);
            }
        }
        return null;
    }

    private void click(int id) {
        phone.screen.findViewById(id).performClick();
        // Runs 200 ms so the click's work and any screen change take place before the next step.
        phone.run(200);
    }

    /** From the list of a device, btnAdd and the editor's tab: the editor, with the timer's name typed. */
    private void editor(String device, int tab, Class<?> cls) {
        stored(device);
        click(R.id.btnAdd);
        // Tab 0 means staying on the editor that btnAdd opens.
        if (tab != 0) click(tab);
        assertTrue(cls.isInstance(phone.screen));
        ((TextView) phone.screen.findViewById(R.id.txtNombre)).setText(name);
    }

    private void picker(int id, int value) {
        ((NumberPicker) phone.screen.findViewById(id)).setValue(value);
    }

    /** Grabar: grabaTimer publishes the record, then the list shows the row; it is deleted from its row. */
    private void savedAndShown(String device, String... texts) {
        Activity editor = phone.screen;
        click(R.id.btnGrabar);  // grabaTimer publishes, then leads to mBase
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end
                && (phone.screen == editor || phone.screen instanceof grabaTimer); ) phone.run(100);
        assertTrue("saved", phone.screen != editor && !(phone.screen instanceof grabaTimer));
        // Runs in 1 s steps until the screen in front stays the same for a whole step.
        for (Activity shown = null; shown != phone.screen; phone.run(1000)) shown = phone.screen; // where mBase leads
        list(device);
        // The timer's own name first, then the texts the row must show.
        String[] all = new String[texts.length + 1];
        all[0] = name;
        System.arraycopy(texts, 0, all, 1, texts.length);
        View r = row(all);
        assertNotNull(String.join(", ", all), r);
        // Deletes the timer again so the device is left as it was found.
        r.findViewById(R.id.eraseBtn).performClick();
        phone.run(1500);
    }

    @Test
    public void listShowsEachTimerUntilTheEmptyReply() {
        assertTrue(list(LIVING));
        assertNotNull(row("Luz manana", "07:30", "[Evento] Encender dias indicados"));
        assertNotNull(row("Apagar vacaciones", "22:00", "2030/01/15", "[Evento] Apagar"));
    }

    @Test
    public void addsAnEventOnWeekdays() {
        editor(ESTUFA, 0, cargaUnico.class);
        click(R.id.chkRepetir);
        click(R.id.btnLun);
        picker(R.id.txtHora, 6);
        picker(R.id.txtMin, 45);
        savedAndShown(ESTUFA, "06:45", "[Evento] Encender dias indicados");
    }

    @Test
    public void addsACountdown() {
        editor(ESTUFA, R.id.tabTimer, cargaUtimer.class);
        picker(R.id.txtDia, 1);
        savedAndShown(ESTUFA, "[Timer] Encender");
    }

    @Test
    public void addsACycle() {
        editor(ESTUFA, R.id.tabCiclo, cargaciclo.class);
        picker(R.id.txtHoraOn, 0);
        picker(R.id.txtMinOn, 30);
        picker(R.id.txtHoraOff, 12);
        savedAndShown(ESTUFA, "[Ciclo] On 00:30 Off 12:00");
    }

    @Test
    public void addsSunriseOrSunset() {
        editor(ESTUFA, R.id.tabSol, cargaSol.class);
        click(R.id.btnSab);
        picker(R.id.txtT, 30);
        savedAndShown(ESTUFA, SUN);
    }

    @Test
    public void addsASensorThreshold() {
        editor(ESTUFA, R.id.tabAcc, cargaAcc.class);
        picker(R.id.txtEntero, 25);
        savedAndShown(ESTUFA, "25", "[Term\u00f3metro] encender a mas de");
    }

    @Test
    public void grabaTimerPublishesOnceTheServiceConnects() {
        // The editor as Android brings it back after it ended the app: AWSService is not connected yet.
        leeini.saveset("xTmr", OWNER + "/" + CONSUMO, phone.app);
        // Started straight into the editor, with no list before it.
        phone.start(new Intent(phone.app, cargaUtimer.class));
        ((TextView) phone.screen.findViewById(R.id.txtNombre)).setText(name);
        savedAndShown(CONSUMO, "[Timer] Encender");
    }

    @Test
    public void switchesATimerOffAndOnFromItsRow() {
        stored(ESTUFA, name);
        View r = row(SUN);
        assertTrue(((CompoundButton) r.findViewById(R.id.swON)).isChecked());
        r.findViewById(R.id.swON).performClick();
        r = row(SUN);
        assertNotNull("switched off, the row still shows it", r);
        assertFalse(((CompoundButton) r.findViewById(R.id.swON)).isChecked());
        r.findViewById(R.id.swON).performClick();
        r = row(SUN);
        assertTrue("switched on", ((CompoundButton) r.findViewById(R.id.swON)).isChecked());
        r.findViewById(R.id.eraseBtn).performClick();
        phone.run(1500);
    }

    @Test
    public void deletesATimerFromItsRow() {
        stored(ESTUFA, name + "a", name + "b");
        row(name + "a").findViewById(R.id.eraseBtn).performClick();
        View b = row(name + "b");
        assertNotNull(b);
        assertNull("deleted", row(name + "a"));
        b.findViewById(R.id.eraseBtn).performClick();
        phone.run(1500);
    }

    @Test
    public void editorRefusesATimerWithoutNameOrFreeSlot() {
        phone.start(new Intent(phone.app, cargaUnico.class));
        click(R.id.btnGrabar);
        assertEquals("Tenes que darle un nombre.", ShadowToast.getTextOfLatestToast());
        ((TextView) phone.screen.findViewById(R.id.txtNombre)).setText(name);
        click(R.id.chkRepetir);
        click(R.id.btnLun);
        // Filling tmr00 to tmr29 leaves the editor no free slot.
        for (int i = 0; i < 30; i++) // as the list stores each timer the device reports
            leeini.saveset(String.format("tmr%02d", i), "11180601071E7D000000Luz manana               ", phone.app);
        click(R.id.btnGrabar);
        assertEquals("No hay posiciones libres. Debe borrar un Timer para agregar otro.", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.screen instanceof cargaUnico);
    }

    @Test
    public void helpAtTimersAndCancelAndBackLeadToTheList() throws Exception {
        list(LIVING);
        click(R.id.btnAyuda);
        WebView help = ShadowDialog.getLatestDialog().findViewById(R.id.wvText);
        assertEquals("file:///android_asset/help.htm#timers", shadowOf(help).getLastLoadedUrl());
        // The anchor exists in the asset, so the help opens at the timers section.
        assertTrue(new String(phone.app.getAssets().open("help.htm").readAllBytes()).contains("id=\"timers\""));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnHSal).performClick();
        click(R.id.btnAdd);
        click(R.id.btnCancelar);
        assertTrue(phone.screen instanceof baseTimer);
        click(R.id.btnAdd);
        click(R.id.tabSol);
        // Back from the sun tab also returns to the list, as Cancelar does.
        phone.screen.onBackPressed();
        phone.run(200);
        assertTrue(phone.screen instanceof baseTimer);
    }
}
