/*
 * Checks resources without any sensors. Each listed layout must inflate under both the light and
 * the dark app theme. Each custom keyboard XML must hold the ten digit keys, the decimal point,
 * minus and delete, plus the unit codes given for that keyboard. Keyboards are loaded through
 * android.inputmethodservice.Keyboard, and only the first code of each key counts.
 */
package com.belnonor.android.nrpdriver;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The screens' layouts under both themes, and the key codes that the settings screens switch on. */
public class ResourcesTest extends AppTestBase {

    @Test
    public void everyLayoutInflatesWithBothThemes() {
        int[] layouts = {R.layout.activity_measure, R.layout.activity_sensor_assignment, R.layout.activity_settings_cont_av,
                R.layout.activity_settings_trace, R.layout.fragment_avercount, R.layout.fragment_trace_measure,
                R.layout.sensor_assignment_list_entry, R.layout.sensor_list_item};
        for (int theme : new int[]{R.style.MyAppThemeLight, R.style.MyAppThemeDark}) {
            // Wrapping the app in each theme lets theme attributes used by the layouts resolve. An
            // attribute that cannot resolve makes inflate throw and fails the test.
            Context context = new ContextThemeWrapper(app, theme);
            for (int layout : layouts) assertNotNull(LayoutInflater.from(context).inflate(layout, null));
        }
    }

    @Test
    public void keyboardsSendTheDigitAndUnitCodes() {
        // The plain keyboard is checked for the common keys only, with no unit codes.
        assertKeys(R.xml.keyboard);
        assertKeys(R.xml.keyboard_db, 193306);
        assertKeys(R.xml.keyboard_hz, 193307, 193308, 193309, 193310);
        assertKeys(R.xml.keyboard_s, 193311, 193312, 193313, 193314);
        assertKeys(R.xml.keyboard_w, 193301, 193302, 193303, 193304, 193305);
        // The percent and points keyboards must both carry the same unit code.
        assertKeys(R.xml.keyboard_percent, 193315);
        assertKeys(R.xml.keyboard_points, 193315);
    }

    private void assertKeys(int xml, int... units) {
        Set<Integer> codes = new HashSet<Integer>();
        // Only codes[0] of each key is collected, so a code placed later in a key's array is not
        // counted.
        for (Keyboard.Key key : new Keyboard(app, xml).getKeys()) codes.add(key.codes[0]);
        // 48 to 57 are the character codes of '0' to '9'.
        for (int code = 48; code <= 57; code++) assertTrue(String.valueOf(code), codes.contains(code));
        // 46 is '.', 45 is '-' and -5 is Keyboard.KEYCODE_DELETE.
        for (int code : new int[]{46, 45, -5}) assertTrue(String.valueOf(code), codes.contains(code));
        for (int code : units) assertTrue(String.valueOf(code), codes.contains(code));
    }
}
