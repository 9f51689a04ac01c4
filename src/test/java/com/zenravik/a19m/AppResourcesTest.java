/*
 * Robolectric tests of the app's generated resource table and its launcher entry, run on a 360x760
 * dp mdpi screen after TestSupport.start. One test walks every int field of each nested R class by
 * reflection, looks each name up through Resources.getIdentifier and requires the same number
 * back. The other resolves the launcher intent, builds MainActivity from it and checks that its
 * two main views are shown.
 */
package com.zenravik.a19m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp-mdpi")
public class AppResourcesTest {

    @Before
    public void setUp() {
        TestSupport.start();
    }

    /** A wrong pin would silently bind another resource: every R.java field the app holds must name it. */
    @Test
    public void everyHeldResourceKeepsTheNumberThatRJavaGivesIt() throws Exception {
        Resources r = RuntimeEnvironment.getApplication().getResources();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        int checked = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getDeclaredFields()) {
                // Skips int[] fields, such as styleable arrays; only single int ids can be looked
                // up by name.
                if (f.getType() != int.class) continue;
                String t = type.getSimpleName();
                int found = r.getIdentifier(f.getName(), t, pkg);
                // A second lookup with dots in place of underscores covers resource names that
                // contain dots, which R.java writes with underscores.
                if (found == 0) found = r.getIdentifier(f.getName().replace('_', '.'), t, pkg);
                // Fields that no lookup resolves, such as styleable attribute indexes, are left
                // out rather than failed.
                if (found == 0) continue;
                assertEquals(t + "/" + f.getName(), f.getInt(null), found);
                checked++;
            }
        }
        // Keeps the test from passing vacuously, e.g. if R had no nested classes or every lookup
        // returned 0.
        assertTrue("checked " + checked, checked > 100);
    }

    @Test
    public void theLauncherIntentStartsMainActivity() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        TestSupport.settle();
        assertTrue(activity.findViewById(R.id.nav_view).isShown());
        assertTrue(activity.findViewById(R.id.fragment_container).isShown());
    }
}
