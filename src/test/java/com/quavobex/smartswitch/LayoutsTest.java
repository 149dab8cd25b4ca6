/*
 * Inflates every file in src/main/res/layout, resolved by the same name without ".xml", inside an
 * AppCompat light theme so AppCompat attributes resolve. The path is relative, so the test must
 * run from the module directory; a layout that fails is reported by its name.
 */
package com.quavobex.smartswitch;

import static org.junit.Assert.assertNotNull;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    @Test
    public void everyLayoutOfTheAppInflates() {
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                androidx.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar));
        for (String file : new File("src/main/res/layout").list()) {
            String name = file.replace(".xml", "");
            // getIdentifier returns 0 when no layout has this name, and inflating id 0 throws.
            int id = inflater.getContext().getResources().getIdentifier(name, "layout", "com.quavobex.smartswitch");
            assertNotNull(name, inflater.inflate(id, new FrameLayout(inflater.getContext()), false));
        }
    }
}
