/*
 * Drives the login, account creation, password recovery, help, password visibility and logout
 * screens end to end on a Robolectric phone, against the account service run from stubs/. The
 * tests check the screens reached, the toasts shown and the values leeini stores. Each test gets
 * its own Phone, which off() shuts after the test. Helpers fill in forms and tap buttons, then
 * wait with a timeout rather than asserting at once, because the service replies arrive later.
 * Some tests also read the service's files under stubs/run, to see what a request carried or which
 * password was recorded.
 */
package com.quavobex.smartswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** The account jobs, against the account stand-in (stubs/service.py). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * JUnit creates a new instance for each test method, so each test starts with its own Phone.
     */
    private final Phone phone = new Phone();

    @After
    public void off() {
        phone.off();
    }

    private static String newEmail() {
        // nanoTime makes every email unique, so creating an account never gets the "already
        // exists" reply left over from an earlier run.
        return "acct" + System.nanoTime() + "@example.com";
    }

    /** Starts the app and waits for the login screen. */
    private ingreso loginScreen() {
        phone.launch();
        assertTrue(phone.runUntil(ingreso.class, 5000) instanceof ingreso);
        return (ingreso) phone.screen;
    }

    private void type(int id, String text) {
        ((EditText) phone.screen.findViewById(id)).setText(text);
    }

    /** Fills the login form and taps btnLogin; the reply arrives on the app's own thread. */
    private void logIn(String email, String clave, boolean remember) {
        // Setting both fields on every call also overwrites what an earlier attempt left in them.
        type(R.id.txtEmail, email);
        type(R.id.pswL, clave);
        ((CheckBox) phone.screen.findViewById(R.id.chkData)).setChecked(remember);
        phone.screen.findViewById(R.id.btnLogin).performClick();
    }

    /** Waits for the toast with that text (the reply comes from the stand-in). */
    private void toast(String text) {
        // Polls in 100 ms steps for up to 15 s. If the expected text never appears, the final
        // assert shows the last toast text instead.
        long end = System.currentTimeMillis() + 15000;
        while (!text.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) phone.run(100);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** Logged in, mBase opens; with no device stored yet it leads on to nodisp. */
    private void landsInTheApp() {
        assertTrue(phone.runUntil(nodisp.class, 15000) instanceof nodisp);
    }

    /** The password the account stand-in now holds for that email (stubs/run/accounts.json). */
    private static String storedClave(String email) throws Exception {
        // Reads the whole accounts file on every call and returns null when no account has that
        // email.
        JSONArray accounts = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/run/accounts.json"))))
                .getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++)
            if (accounts.getJSONObject(i).getString("email").equals(email)) return accounts.getJSONObject(i).getString("clave");
        return null;
    }

    @Test
    public void logInStoresTheAccountAndOpensMBase() throws Exception {
        loginScreen();
        // Takes the log size before logging in, so the substring below holds only the requests
        // this test made.
        long logged = new File("stubs/run/service.log").length();  // the service's request log (stubs/start.sh)
        logIn("test@example.com", "1234", false);
        landsInTheApp();
        String requests = Files.readString(Paths.get("stubs/run/service.log")).substring((int) logged);
        // The login request must reach ssLoguin.aspx, and the word clave must not appear anywhere
        // in the logged requests.
        assertTrue(requests, requests.contains("ssLoguin.aspx") && !requests.contains("clave"));  // not in the URL
        Context cx = phone.app;
        assertEquals("10000001", leeini.retrieveset("devID", cx));
        assertEquals("0", leeini.retrieveset("ingGuarda", cx));
        assertEquals("cvONOFF/10000001/+/est", leeini.retrieveset("ESC", cx));
        // After login, the first pending job in JobScheduler has id 0.
        assertEquals(0, ((JobScheduler) cx.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0).getId());
    }

    @Test
    public void logInRefusesWhatTheCodeChecks() {
        loginScreen();
        logIn("a@b", "1234", false);
        toast("Debe ingresar una direccion de email");
        logIn("test@example.com", "", false);
        toast("Debe ingresar una clave");
        logIn("test@example.com", "wrong", false);
        toast("Tu email o clave son incorrectas.");
        // Routes HTTP through port 9 on localhost, so the login request cannot connect and the app
        // takes its error path. The finally block restores the old selector, so later tests reach
        // the service again.
        ProxySelector before = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {  // the service cannot be reached
            @Override public List<Proxy> select(URI uri) {
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }
            @Override public void connectFailed(URI uri, SocketAddress sa, IOException e) {}
        });
        try {
            logIn("test@example.com", "1234", false);
            toast("Error al intentar ingresar");
        } finally {
            ProxySelector.setDefault(before);
        }
        // None of the failed attempts moved away from ingreso or stored a devID.
        assertTrue(phone.screen instanceof ingreso);
        assertEquals("", leeini.retrieveset("devID", phone.app));
    }

    @Test
    public void rememberMeSkipsTheLoginOnTheNextStart() {
        loginScreen();
        logIn("test@example.com", "1234", true);
        landsInTheApp();
        // With remember-me set, a second launch goes past ingreso straight to nodisp.
        phone.launch();
        assertTrue(phone.runUntil(nodisp.class, 8000) instanceof nodisp);
    }

    @Test
    public void showHidePasswordTogglesTextAndImage() {
        ingreso login = loginScreen();
        ImageButton eye = login.findViewById(R.id.pSL1);
        eye.performClick();
        // The first tap shows the password as plain text with the shph image; the second tap masks
        // it again with shps.
        assertEquals(HideReturnsTransformationMethod.getInstance(), login.pswL.getTransformationMethod());
        assertEquals(R.drawable.shph, shadowOf(eye.getBackground()).getCreatedFromResId());
        eye.performClick();
        assertEquals(PasswordTransformationMethod.getInstance(), login.pswL.getTransformationMethod());
        assertEquals(R.drawable.shps, shadowOf(eye.getBackground()).getCreatedFromResId());
    }

    @Test
    public void createAccountLeadsThroughAltaAndTheAccountLogsIn() {
        loginScreen().findViewById(R.id.btnCrear).performClick();
        assertTrue(phone.runUntil(ccuenta.class, 5000) instanceof ccuenta);
        String email = newEmail();
        type(R.id.txtEmail, email);
        type(R.id.pswL, "nueva1");
        phone.screen.findViewById(R.id.btnCrear).performClick();
        assertTrue(phone.runUntil(alta.class, 15000) instanceof alta);
        phone.screen.findViewById(R.id.btnContinuar).performClick();
        assertTrue(phone.runUntil(ingreso.class, 5000) instanceof ingreso);
        logIn(email, "nueva1", false);
        landsInTheApp();
        assertTrue(leeini.retrieveset("devID", phone.app).length() > 0);
    }

    @Test
    public void recoverPasswordRecordsANewOneThatLogsIn() throws Exception {
        String email = newEmail();
        // Creates the account directly over HTTP with the password vieja, not through the app, so
        // recovery has a known old value to compare against.
        try (InputStream in = new URL("https://www.api-host.example/utils/ssCrearCuenta.aspx?clave=vieja&email="
                + URLEncoder.encode(email, "UTF-8")).openStream()) {
            in.readAllBytes();
        }
        loginScreen().findViewById(R.id.btnRecu).performClick();
        assertTrue(phone.runUntil(cclave.class, 5000) instanceof cclave);
        // The nadie prefix gives an email with no account, so the "not a user" reply is checked
        // first.
        type(R.id.txtEmail, "nadie" + email);
        phone.screen.findViewById(R.id.btnRecu).performClick();
        toast("El email no corresponde a un usuario");
        type(R.id.txtEmail, email);
        phone.screen.findViewById(R.id.btnRecu).performClick();
        toast("Te enviamos una nueva clave a tu email.");
        assertTrue(phone.runUntil(ingreso.class, 5000) instanceof ingreso);
        String clave = storedClave(email);
        // The recovered password must differ from vieja, and it is then used for a real login.
        assertFalse(clave.equals("vieja"));
        logIn(email, clave, false);
        landsInTheApp();
    }

    @Test
    public void helpShowsTheLoginSectionAndCloses() {
        loginScreen().findViewById(R.id.btnAyuda).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        // Help opens the bundled help page at its ingreso anchor in the dialog's WebView.
        assertEquals("file:///android_asset/help.htm#ingreso",
                shadowOf((WebView) help.findViewById(R.id.wvText)).getLastLoadedUrl());
        help.findViewById(R.id.btnHSal).performClick();
        assertFalse(help.isShowing());
    }

    @Test
    public void logOutFromMBaseAndFromNodisp() {
        // mBase with one device, as login and adding a device leave it.
        leeini.saveset("devID", "10000002", phone.app);
        leeini.saveset("ingGuarda", "1", phone.app);
        leeini.saveset("ESC", "cvONOFF/10000002/+/est", phone.app);
        leeini.saveset("dev00", "X1AB0001|@1|@Luz|@|@|@3|@0|@0|@0|@1|@0", phone.app);
        Activity base = phone.start(new Intent(phone.app, mBase.class));
        phone.run(300);
        assertTrue(phone.screen == base);
        base.findViewById(R.id.btnSalir).performClick();
        assertTrue(phone.runUntil(ingreso.class, 5000) instanceof ingreso);
        // Logging out from mBase clears devID.
        assertEquals("", leeini.retrieveset("devID", phone.app));

        logIn("test@example.com", "1234", true);  // no device stored on this phone: nodisp
        landsInTheApp();
        phone.screen.findViewById(R.id.btnSalir).performClick();
        assertTrue(phone.runUntil(ingreso.class, 5000) instanceof ingreso);
        // After logging out from nodisp, a new launch must stay on ingreso: the remember-me set
        // just before no longer skips the login.
        phone.launch();
        phone.run(2000);
        assertTrue(phone.screen instanceof ingreso);
        assertFalse(phone.screen.isFinishing());
    }
}
