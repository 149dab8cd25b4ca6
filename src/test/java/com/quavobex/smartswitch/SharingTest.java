/*
 * Robolectric tests of sharing Living with other accounts, run on a Phone against the account and
 * sharing HTTP service and the message broker. Tests make a fresh account with account(), register
 * an offer for it through offer() or the comparte screen, and read back what that account is
 * offered with offered(). online() seeds the login keys in leeini before starting mBase, then
 * waits for the connection and for the device's state. Offers reach the device's own list through
 * offerToDevice, which publishes on CMD, and basecompa is reached through openShares. off() shuts
 * the phone down after every test.
 */
package com.quavobex.smartswitch;

import static com.quavobex.smartswitch.ScenesTest.ESTUFA;
import static com.quavobex.smartswitch.ScenesTest.LIVING;
import static com.quavobex.smartswitch.ScenesTest.LIVING_IP;
import static com.quavobex.smartswitch.ScenesTest.OWNER;
import static com.quavobex.smartswitch.ScenesTest.confirm;
import static com.quavobex.smartswitch.ScenesTest.on;
import static com.quavobex.smartswitch.ScenesTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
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

/** Sharing a device with another account: list, share, mistakes, revoke, take or decline, owner-only actions. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    /** Living as its owner's device setup stored it (config06), and as comparte offers it to another account. */
    static final String LINE = "X0" + LIVING + "|@1|@Living|@|@|@3|@2|@0|@0|@0|@0";
    /**
     * Same record as LINE except that the second empty field after the name carries OWNER and the
     * 3 after it becomes 0; tests expect exactly this string back from the server for an offered
     * account, and as dev01 after it is taken.
     */
    static final String OFFER = "X0" + LIVING + "|@1|@Living|@|@" + OWNER + "|@0|@2|@0|@0|@0|@0";
    /**
     * Topic on which commands for Living are published; offerToDevice sends on it, and queued
     * messages in PEN00 are stored as this topic, then "@@", then the payload.
     */
    static final String CMD = "cvONOFF/" + OWNER + "/" + LIVING + "/cmd";

    /**
     * JUnit makes a new test instance for each test method, so each test runs on its own Phone.
     */
    private final Phone phone = new Phone();

    @After
    public void off() {
        // JUnit runs this after every test, failed ones included.
        phone.off();
    }

    /** One line from the account and sharing service. */
    static String ask(String url) {
        // Only the first line of the reply is read and returned; an empty reply gives null, and
        // try-with-resources closes the stream either way.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(url).openStream()))) {
            return in.readLine();
        } catch (IOException e) {
            // Wrapping in an unchecked exception keeps callers and lambdas free of throws clauses;
            // any network failure fails the calling test.
            throw new IllegalStateException(e);
        }
    }

    /** A new account, as ccuenta creates it; its email. */
    static String account() {
        // nanoTime makes the address differ from call to call, so repeated runs do not ask to
        // create an account that already exists.
        String email = "share" + System.nanoTime() + "@example.com";
        // The creation reply is checked only against NO; any other line counts as success.
        assertNotEquals("NO", ask("https://www.api-host.example/utils/ssCrearCuenta.aspx?email=" + email + "&clave=1"));
        return email;
    }

    /**
     * Logs in with the password account() set and returns the reply's first line as the account
     * id, which the Q2, Q3 and Q7 payloads and the NH entries carry.
     */
    static String id(String email) {
        return ask("https://www.api-host.example/utils/ssLoguin.aspx?email=" + email + "&clave=1");
    }

    /** The owner's offer of Living to that account, as comparte sends it. */
    static void offer(String email) {
        // Registers OFFER for that email on the server and ignores the reply; offered() later
        // reads it back by the account's id.
        ask("https://api.devicehub.example/utils/ssaddShare.aspx?datos=" + OFFER + "&email=" + email + "&borra=0");
    }

    /** What the account's aceptar is offered (reading takes the offer), or NO. */
    static String offered(String id) {
        // Because reading consumes the offer, the tests call this at most once per account, at
        // their end.
        return ask("https://www.vendor-portal.example/utils/ssTestShare.aspx?datos=" + id);
    }


    /** After login: the list of this account's devices, connected, with this one's state shown. */
    private void online(String account, String record, String name) {
        // The certificate and both keys are in place before mBase starts, so it comes up logged in
        // as the given account, with the given record as dev00.
        phone.certificate();
        leeini.saveset("devID", account, phone.app);
        leeini.saveset("dev00", record, phone.app);
        phone.start(new Intent(phone.app, mBase.class));
        // Waits up to 20 s for the broker connection, then up to 15 s for the row's history
        // button, which needs the device's state.
        assertTrue("connected", phone.connected(20000));
        assertTrue("state shown", phone.until(() -> row(phone, name).findViewById(R.id.histBtn) != null, 15000));
    }

    /** The owner publishes what comparte publishes when it shares Living with that account. */
    private void offerToDevice(String email) {
        // Publishes Q2, the account id, "|:" and the email on Living's command topic; with id 42
        // and email e the payload is Q242|:e. The assertion fails if send returns false.
        assertTrue(((AWSService) phone.service(AWSService.class)).send(CMD, "Q2" + id(email) + "|:" + email));
    }

    /** Living's row, configuration (config08), share button: basecompa. */
    private void openShares() {
        // Each runUntil waits for the next screen before its view is looked up, because
        // phone.screen changes only once that activity is in front.
        row(phone, "Living").findViewById(R.id.configBtn).performClick();
        phone.runUntil(config08.class, 3000);
        phone.screen.findViewById(R.id.btnShare).performClick();
        phone.runUntil(basecompa.class, 3000);
    }

    /**
     * Works on whichever screen in front has editText and btnGrabar, which in these tests is
     * comparte.
     */
    private void share(String email) {
        ((TextView) phone.screen.findViewById(R.id.editText)).setText(email);
        phone.screen.findViewById(R.id.btnGrabar).performClick();
    }

    @Test
    public void listWhoDeviceIsSharedWith() {
        // basecompa must list the account that offerToDevice announced to the device, with P in
        // its textA column.
        online(OWNER, LINE, "Living");
        String email = account();
        offerToDevice(email);
        openShares();
        assertTrue(phone.until(() -> row(phone, R.id.textDEV, email) != null, 15000));
        assertEquals("P", ((TextView) row(phone, R.id.textDEV, email).findViewById(R.id.textA)).getText().toString());
    }

    @Test
    public void shareDeviceByEmail() {
        online(OWNER, LINE, "Living");
        String email = account();
        openShares();
        // btnAdd on basecompa opens comparte, where the email is typed and saved.
        phone.screen.findViewById(R.id.btnAdd).performClick();
        phone.runUntil(comparte.class, 3000);
        phone.run(300);  // bound to the service
        share(email);
        // Saving through comparte leads to cargado, which shows the confirmation message checked
        // next.
        phone.runUntil(cargado.class, 10000);
        assertTrue(phone.texts().contains("Se envi\u00f3 el dispositivo para su aceptaci\u00f3n."));
        // comparte keeps the share as the account id followed directly by the email, with no
        // separator: id 42 and email e give 42e.
        assertEquals(id(email) + email, leeini.retrieveset("NH00", phone.app));
        // The server now holds OFFER for the new account, the same string that offer() registers
        // directly.
        assertEquals(OFFER, offered(id(email)));
    }

    @Test
    public void shareMistakes() {
        // The keys are seeded but mBase is never started; comparte is opened directly with the
        // device id and its record as extras.
        phone.certificate();
        leeini.saveset("devID", OWNER, phone.app);
        leeini.saveset("dev00", LINE, phone.app);
        // This account is offered Living first, so the third attempt below hits the
        // already-pending case.
        String pending = account();
        offer(pending);
        phone.start(new Intent(phone.app, comparte.class).putExtra("dispID", LIVING).putExtra("linea", LINE));
        // An address made with nanoTime and never created, so the server knows no such user.
        share("nobody" + System.nanoTime() + "@example.com");
        // Each attempt waits for its own toast before the next one, since only the latest toast is
        // read.
        assertTrue(phone.until(() -> "El email no corresponde a un usuario".equals(ShadowToast.getTextOfLatestToast()), 15000));
        share("test@example.com");  // the owner's own
        assertTrue(phone.until(() -> "No podes compartirlo con vos mismo.".equals(ShadowToast.getTextOfLatestToast()), 15000));
        share(pending);
        // A pending share also ends on cargado, like a successful one, but with a different
        // message.
        phone.runUntil(cargado.class, 10000);
        assertTrue(phone.texts().contains("Ya se encontraba pendiente."));
    }

    @Test
    public void revokeShareFromItsRow() {
        online(OWNER, LINE, "Living");
        // Two accounts are offered and announced to the device, so the test can show that revoking
        // one leaves the other untouched.
        String revoked = account(), kept = account();
        for (String email : new String[] {revoked, kept}) {
            offer(email);
            offerToDevice(email);
        }
        leeini.saveset("NH00", id(revoked) + revoked, phone.app);  // as comparte keeps them
        leeini.saveset("NH01", id(kept) + kept, phone.app);
        openShares();
        assertTrue(phone.until(() -> row(phone, R.id.textDEV, kept) != null, 15000));
        confirm(phone, row(phone, R.id.textDEV, revoked).findViewById(R.id.eraseBtn));
        // Both conditions are waited for together, so a list that has not loaded yet, where the
        // revoked row would also be missing, cannot pass.
        assertTrue("row gone", phone.until(() -> row(phone, R.id.textDEV, kept) != null && row(phone, R.id.textDEV, revoked) == null, 15000));
        // Revoking clears NH00 locally and withdraws the server offer for that account, while the
        // kept account still holds OFFER.
        assertEquals("", leeini.retrieveset("NH00", phone.app));
        assertEquals("NO", offered(id(revoked)));
        assertEquals(OFFER, offered(id(kept)));
    }

    @Test
    public void takeSharedDeviceAndSwitchIt() {
        // The new account is offered Living on the server before it logs in, and it already holds
        // Estufa as dev00, so the taken device must land in dev01.
        String email = account(), id = id(email);
        offer(email);
        online(id, OFFER.replace(LIVING, ESTUFA).replace("Living", "Estufa"), "Estufa");  // one taken before
        phone.screen.findViewById(R.id.btnConfig).performClick();
        // btnConfig opens a dialog whose btnDispo leads to aceptar, the screen that shows the
        // pending offer.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDispo).performClick();
        phone.runUntil(aceptar.class, 3000);
        View accept = phone.screen.findViewById(R.id.btnAceptar);
        assertTrue(phone.until(() -> accept.getVisibility() == View.VISIBLE, 15000));
        // Accepting stores the offered record as dev01 and queues a Q7 message with the account id
        // in PEN00, on Living's command topic.
        accept.performClick();
        assertEquals(OFFER, leeini.retrieveset("dev01", phone.app));
        assertEquals(CMD + "@@Q7" + id, leeini.retrieveset("PEN00", phone.app));
        phone.runUntil(mBase.class, 3000);
        // Back on mBase the queued message is sent, which empties PEN00; the test waits for that
        // before it reads Living's state.
        assertTrue("Q7 sent", phone.until(() -> leeini.retrieveset("PEN00", phone.app).isEmpty(), 15000));
        // The state is read from the device itself before the click, so the check below detects a
        // change whichever way the device started.
        boolean was = on(LIVING_IP);
        assertTrue("state from the owner's topic", phone.until(() -> row(phone, "Living").findViewById(R.id.histBtn) != null, 15000));
        // Living's row is switched from the phone of the account it was shared with, and the
        // device's own answer must flip.
        row(phone, "Living").findViewById(R.id.myButton).performClick();
        assertTrue("switched", phone.until(() -> on(LIVING_IP) != was, 15000));
    }

    @Test
    public void declineSharedDevice() {
        // Only devID is seeded, and aceptar is started directly, without mBase.
        String email = account(), id = id(email);
        offer(email);
        leeini.saveset("devID", id, phone.app);
        phone.start(new Intent(phone.app, aceptar.class));
        View cancel = phone.screen.findViewById(R.id.btnCancelar);
        assertTrue(phone.until(() -> cancel.getVisibility() == View.VISIBLE, 15000));
        cancel.performClick();
        // Declining queues Q3 with the account id in PEN00, on Living's command topic, and stores
        // no device as dev00.
        assertEquals(CMD + "@@Q3" + id, leeini.retrieveset("PEN00", phone.app));
        assertEquals("", leeini.retrieveset("dev00", phone.app));
    }

    @Test
    public void sharedDeviceRefusesOwnerActions() {
        // 10000002 is not OWNER, and its dev00 is the record OWNER offers, so Living's row belongs
        // to another account.
        online("10000002", OFFER, "Living");
        View living = row(phone, "Living");
        // Each button's toast is checked right after its click, since only the latest toast is
        // read.
        living.findViewById(R.id.histBtn).performClick();
        assertEquals("Solo el propietario puede acceder al historial.", ShadowToast.getTextOfLatestToast());
        living.findViewById(R.id.configBtn).performClick();
        assertEquals("No tiene permisos para configurar el dispositivo.", ShadowToast.getTextOfLatestToast());
        living.findViewById(R.id.tmrBtn).performClick();
        assertEquals("No tiene permisos para configurar Timers.", ShadowToast.getTextOfLatestToast());
    }
}
