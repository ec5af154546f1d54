package no.garvavo.diabetesdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Glucose is stored in mg/dL and weight in grams; input and output follow the unit preferences. */
@RunWith(RobolectricTestRunner.class)
public class UnitToolsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void glucoseFollowsThePreferredUnit() {
        // Default unit is mmol/L, and a comma is taken as decimal separator
        assertEquals(99, UnitTools.bgValIn(context, "5,5"));
        assertEquals(5.5, UnitTools.bgValOut(context, 99), 1e-9);
        assertEquals(context.getString(R.string.mmol), UnitTools.getBgUnit(context));

        UnitTools.setPreferredUnit(context, UnitTools.BLOOD_GLUCOSE_UNIT_MGDL);
        assertEquals("MGDL", PreferenceManager.getDefaultSharedPreferences(context).getString("PREF_BG_NAME", null));
        assertEquals(99, UnitTools.bgValIn(context, "99"));
        assertEquals(99.0, UnitTools.bgValOut(context, 99), 1e-9);
        assertEquals(90.0, UnitTools.MmolToMgdl(5.0), 1e-9);

        // Colour limits are in mg/dL: above 180 is high, below 72 (but not the negative markers) low
        assertFalse(UnitTools.isGlucoseHighColor(180));
        assertTrue(UnitTools.isGlucoseHighColor(181));
        assertTrue(UnitTools.isGlucoseLowColor(71));
        assertFalse(UnitTools.isGlucoseLowColor(no.garvavo.diabetesdiary.record.GlucoseRecord.LOW_VALUE));
    }

    @Test
    public void weightFollowsThePreferredUnit() {
        assertEquals(72500, UnitTools.weightValIn(context, "72,5"));
        assertEquals(72.5, UnitTools.weightValOut(context, 72500), 1e-9);

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.weight_unit_pref_key), UnitTools.WEIGHT_UNIT_LBS).commit();
        assertEquals(72727, UnitTools.weightValIn(context, 160));
        assertEquals(159.5, UnitTools.weightValOut(context, 72500), 1e-9);
    }
}
