/*
 * Opens screens directly by Intent on a Phone and checks their text, where a button or the back
 * key leads, their help dialog, and the dbDispositivos helper's row methods. leadsTo reads the
 * next activity the app asked to start from Robolectric's shadow of the application, which records
 * the request without running it, then checks that the screen being left is finishing.
 * nopermission is built through an ActivityController instead, so its lifecycle can be driven step
 * by step. The phone is shut down after every test.
 */
package com.quavobex.smartswitch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;

import com.progress.progressview.ProgressView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Random;

/** The screens and the helper that nothing in the app starts yet, started as Android would. */
@RunWith(RobolectricTestRunner.class)
public class UnstartedScreensTest {
    private final Phone phone = new Phone();

    @After
    public void off() {
        phone.off();
    }

    private Activity open(Class<? extends Activity> cls) {
        return phone.start(new Intent(phone.app, cls));
    }

    /** The screen the app asks Android for next, and the one it leaves finishes. */
    private void leadsTo(Activity from, Class<? extends Activity> to) {
        // getNextStartedActivity removes the intent it returns from the recorded queue, so
        // consecutive calls see consecutive starts; with none recorded it returns null.
        Intent next = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(to.getName(), next.getComponent().getClassName());
        assertTrue(from.isFinishing());
    }

    @Test
    public void yahayShowsItsMessageAndLeadsToMBase() {
        Activity yahay = open(yahay.class);
        // The screen's texts are the assertion message, so a failure shows what was there.
        assertTrue(phone.texts(), phone.texts().contains("Tu usuario quedó registrado"));
        yahay.findViewById(R.id.btnContinuar).performClick();
        leadsTo(yahay, mBase.class);
        // A second instance is opened because the first one finished on btnContinuar; aLeft is
        // checked on the new one.
        yahay = open(yahay.class);
        yahay.findViewById(R.id.aLeft).performClick();
        leadsTo(yahay, mBase.class);
    }

    @Test
    public void nopermissionLeadsToInicioAndIgnoresBack() {
        ActivityController<nopermission> c = Robolectric.buildActivity(nopermission.class).setup();
        // Back is ignored: the screen does not finish and starts nothing.
        c.get().onBackPressed();
        assertFalse(c.get().isFinishing());
        assertNull(shadowOf(phone.app).getNextStartedActivity());
        // Coming back to the screen after it was stopped is what leads it to inicio.
        c.pause().stop().restart();
        leadsTo(c.get(), inicio.class);
        Activity np = open(nopermission.class);
        np.findViewById(R.id.btnContinuar).performClick();
        leadsTo(np, inicio.class);
    }

    @Test
    public void altaLeadsToInicioEveryWayAndHelps() {
        // 0 stands for the back key; each pass opens a new alta because the previous one finished.
        for (int id : new int[] {R.id.btnContinuar, R.id.btnHome, R.id.aLeft, 0}) {
            Activity alta = open(alta.class);
            if (id == 0) alta.onBackPressed(); else alta.findViewById(id).performClick();
            leadsTo(alta, inicio.class);
        }
        open(alta.class).findViewById(R.id.btnAyuda).performClick();
        Dialog help = ShadowDialog.getLatestDialog();
        // Help loads the nuevousuario anchor of the help page in the app's assets, and its close
        // button dismisses the dialog.
        assertEquals("file:///android_asset/help.htm#nuevousuario",
                shadowOf((WebView) help.findViewById(R.id.wvText)).getLastLoadedUrl());
        help.findViewById(R.id.btnHSal).performClick();
        assertFalse(help.isShowing());
    }

    @Test
    public void cusgShowsTheGroupRow() {
        Activity cusg = open(cusg.class);
        assertEquals(View.VISIBLE, cusg.findViewById(R.id.textName).getVisibility());
        assertTrue(phone.texts().startsWith("Nuevo grupo"));
    }

    @Test
    public void energiaShowsTheBarWithGradientAndValue() {
        ProgressView bar = open(energia.class).findViewById(R.id.bar1);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // ReflectionHelpers reads ProgressView's private fields, since the gradient colors and the
        // progress value are not otherwise exposed to the test.
        assertArrayEquals(new int[] {Color.GREEN, Color.YELLOW, Color.RED}, ReflectionHelpers.getField(bar, "gradient"));
        // The expected value is the first float of a Random seeded with 1, compared with delta 0,
        // so energia must set exactly that value.
        assertEquals(new Random(1).nextFloat(), (float) ReflectionHelpers.getField(bar, "progress"), 0f);
    }

    @Test
    public void dbDispositivosKeepsARowAsItsMethodsSay() {
        dbDispositivos db = new dbDispositivos(phone.app);
        // On a fresh database the inserted row gets id 1, which getData, updateContact and
        // deleteContact then use.
        assertTrue(db.insertContact("Luz", "555", "a@b.c", "Calle 1", "Casa"));
        assertEquals(1, db.numberOfRows());
        // try-with-resources closes the cursor before the database is changed again.
        try (Cursor row = db.getData(1)) {
            assertTrue(row.moveToFirst());
            assertEquals("Luz", row.getString(row.getColumnIndex("name")));
            assertEquals("Casa", row.getString(row.getColumnIndex("place")));
        }
        assertTrue(db.updateContact(1, "Lampara", "555", "a@b.c", "Calle 1", "Casa"));
        assertEquals(Arrays.asList("Lampara"), db.getAllCotacts());
        // deleteContact returns an Integer, here 1 for the one row removed.
        assertEquals(Integer.valueOf(1), db.deleteContact(1));
        assertEquals(0, db.numberOfRows());
        assertEquals(Arrays.asList(), db.getAllCotacts());
        db.close();
    }
}
