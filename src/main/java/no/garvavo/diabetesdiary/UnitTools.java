/*
 * Converts blood glucose and weight values between the units kept in the app and the units the
 * user has chosen, and formats records for display. Glucose is held as whole mg/dL and weight as
 * whole grams. The ...ValIn methods turn user input into those integers, and the ...ValOut and
 * ...ValOutStr methods turn them back into mmol/L or mg/dL, kg or lbs. Every conversion reads the
 * unit choice from default shared preferences through getPreferredUnit on each call, so a change
 * made by setPreferredUnit shows up on the next call without any cached state. The glucose color
 * limits are in mg/dL and are shared by the color checks and the range text helpers.
 */
package no.garvavo.diabetesdiary;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import no.garvavo.diabetesdiary.record.ActivityRecord;
import no.garvavo.diabetesdiary.record.CaloriesRecord;
import no.garvavo.diabetesdiary.record.CarbRecord;
import no.garvavo.diabetesdiary.record.ContinuousActivityRecord;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.InsulinRecord;
import no.garvavo.diabetesdiary.record.MedicationRecord;
import no.garvavo.diabetesdiary.record.StepsRecord;
import no.garvavo.diabetesdiary.record.WeightRecord;

public class UnitTools
{
    /**
     * Stored values of the glucose unit preference; getPreferredUnit results are compared against
     * these, and setPreferredUnit writes only one of them.
     */
    public static final String BLOOD_GLUCOSE_UNIT_MMOL = "MMOL";
    public static final String BLOOD_GLUCOSE_UNIT_MGDL = "MGDL";

    /**
     * Stored values of the weight unit preference; the weight methods treat any stored value other
     * than LBS as kilograms.
     */
    public static final String WEIGHT_UNIT_LBS = "LBS";
    public static final String WEIGHT_UNIT_KG = "KG";

    public static final String TRACKING_DISABLED = "NO";

    /**
     * Thresholds in mg/dL whatever unit the user prefers: isGlucoseHighColor and isGlucoseLowColor
     * compare against them directly, and the range text helpers divide them by 18, giving 10 and 4
     * in mmol/L.
     */
    public static final int LIMIT_HIGH_GLUCOSE_COLOR = 180;
    public static final int LIMIT_LOW_GLUCOSE_COLOR = 72;

    public static String timeFormat(Context context) {
        // Make sure that we use correct time format for the user,
        // based on the devices settings.
        String timeFormat = "h:mm a";
        if (DateFormat.is24HourFormat(context)) {
            timeFormat = "HH:mm";
        }
        return timeFormat;
    }

    /**
     * Parses a UTC timestamp of the form yyyy-MM-ddTHH:mm:ssZ into whole seconds since the Unix
     * epoch; null input or any text the pattern rejects gives null. A new formatter is built per
     * call, so callers share no formatter state.
     */
    public static Integer tsToSec8601(String in) {
        if (in == null)
            return null;

        SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // The Z in the pattern is matched as a literal letter, so the zone has to be set here for
        // the text to be read as UTC rather than device time.
        SIMPLE_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date d;
        try {
            d = SIMPLE_DATE_FORMAT.parse(in);
        } catch (ParseException e) {
            return null;
        }
        // Milliseconds are divided down to seconds and narrowed to int.
        return (int)(d.getTime() / 1000);
    }

    /**
     * Tracking counts as on only when the stored preference differs from the default string; a
     * missing preference reads as the default and so as off, and a null context also gives false.
     */
    public static boolean isTrackingActivated(Context context) {
        if (context == null)
            return false;

        // Check if the user has enabled tracking, or if it is disabled
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String trackingPrefs = prefs.getString(context.getString(R.string.piwik_tracking_preference_key), context.getString(R.string.piwik_tracking_default));
        return !trackingPrefs.equals(context.getString(R.string.piwik_tracking_default));
    }

    /**
     * Returns the localized unit label, not the stored code; any stored value other than MMOL,
     * including an unexpected one, yields the mg/dL label.
     */
    public static String getBgUnit(Context context) {
        if (UnitTools.getPreferredUnit(context, R.string.blood_glucose_unit_pref_key, R.string.pref_blood_glucose_measure_unit_default).equals(BLOOD_GLUCOSE_UNIT_MMOL)) {
            return context.getString(R.string.mmol);
        } else {
            return context.getString(R.string.mgdl);
        }
    }

    public static String getWeightUnit(Context context) {
        if (UnitTools.getPreferredUnit(context, R.string.weight_unit_pref_key, R.string.pref_weight_measure_unit_default).equals(WEIGHT_UNIT_LBS)) {
            return context.getString(R.string.lbs);
        } else {
            return context.getString(R.string.kg);
        }
    }

    /**
     * True only when the stored weight preference equals the given code exactly, e.g.
     * isWeightUnit(context, WEIGHT_UNIT_LBS).
     */
    public static boolean isWeightUnit(Context context, String weightUnitKey) {
        if (UnitTools.getPreferredUnit(context, R.string.weight_unit_pref_key, R.string.pref_weight_measure_unit_default).equals(weightUnitKey)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isBgUnit(Context context, String unit) {
    if (UnitTools.getPreferredUnit(context, R.string.blood_glucose_unit_pref_key, R.string.pref_blood_glucose_measure_unit_default).equals(unit)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Converts with bgValOut, then formats mmol with one decimal and mg/dL as a rounded whole
     * number; 99 mg/dL gives "5.5" under mmol and "99" under mg/dL.
     */
    public static String bgValOutStr(Context context, double bgMgDl) {
        if (isBgUnit(context, BLOOD_GLUCOSE_UNIT_MMOL))
            return MmolToString(bgValOut(context, bgMgDl));
        else
            return MgdlToString(bgValOut(context, bgMgDl));
     }

    /**
     * Return output value so it corresponds to the user preferences. For instance; Insted of showing 90 mg/dL
     * show the correct mmol value if the user prefers mmol on their blood glucose instead.
     *
     * @param bgMgDl
     */
    public static double bgValOut(Context context, double bgMgDl) {
        double bgValOut;
        // Mmol is the mg/dL value divided by 18, so 90 mg/dL becomes 5.0; under mg/dL the value
        // passes through unchanged.
        if (isBgUnit(context, BLOOD_GLUCOSE_UNIT_MMOL))
            bgValOut = MgdlToMmol(bgMgDl);
        else
            bgValOut = bgMgDl;
        return bgValOut;
    }

    public static double bgValOut(Context context, int bgMgDl) {
        return bgValOut(context, (double) bgMgDl);
    }

    /**
     * Works like bgValOutStr: 72500 grams gives "72.5" in kilograms or "159.5" in pounds, with one
     * decimal either way.
     */
    public static String weightValOutStr(Context context, double weightGram) {
        if (isWeightUnit(context, WEIGHT_UNIT_LBS))
            return LbsToString(weightValOut(context, weightGram));
        else
            return KgToString(weightValOut(context, weightGram));
    }

    /**
     * Return output value so it corresponds to the user preferences. For instance; Instead of showing 90 KG
     * show the correct lbs value if the user prefers lbs, where we store our weights in grams.
     *
     * @param weightGram
     */
    public static double weightValOut(Context context, double weightGram) {
        double weightValOut;
        if (isWeightUnit(context, WEIGHT_UNIT_LBS)) {
            weightValOut = GramToLbs(weightGram);
        }
        else {
            // Grams to kilograms, e.g. 90000 becomes 90.0.
            weightValOut = weightGram / 1000.0;
        }
        return weightValOut;
    }

    /**
     * Weights are stored in grams. Therefore, we convert the weight to grams, from lbs if the user has
     * set their preference to lbs, otherwise from kg.
     *
     * @param weight
     */
    public static int weightValIn(Context context, double weight) {
        int weightValIn;

        // Inverse of weightValOut, rounded to whole grams: 154 lbs becomes 70000 grams and 70.5 kg
        // becomes 70500.
        if (isWeightUnit(context, WEIGHT_UNIT_LBS)) {
            weightValIn = (int) Math.round(LbsToGrams(weight));
        }
        else {
            weightValIn = (int) Math.round(weight * 1000);
        }

        return weightValIn;
    }


    /**
     * Accepts a decimal comma as well as a point, so "70,5" parses as 70.5 and gives 70500 grams
     * under kilograms; text that still isn't a number makes Double.valueOf throw
     * NumberFormatException.
     */
    public static int weightValIn(Context context, String weight) {
        double valueDouble = java.lang.Double.valueOf(weight.replace(',', '.'));
        return weightValIn(context, valueDouble);
    }

    /**
     * Input in mmol/L is multiplied by 18 and rounded, so 5.5 becomes 99 mg/dL; mg/dL input is
     * only rounded.
     */
    public static int bgValIn(Context context, double bloodGlucose) {
        int bloodGlucoseConverted;

        if (isBgUnit(context, BLOOD_GLUCOSE_UNIT_MMOL)) {
            bloodGlucoseConverted = (int) Math.round(MmolToMgdl(bloodGlucose));
        }
        else {
            bloodGlucoseConverted = (int) Math.round(bloodGlucose);
        }

        return bloodGlucoseConverted;
    }

    /**
     * Same comma handling as the String weightValIn: "5,5" becomes 5.5 before conversion.
     */
    public static int bgValIn(Context context, String bloodGlucose) {
        double valueDouble = java.lang.Double.valueOf(bloodGlucose.replace(',', '.'));
        return bgValIn(context, valueDouble);
    }

    /**
     * Reads a string preference by resource IDs for key and default, and returns the default
     * resource's text when nothing is stored yet.
     */
    public static String getPreferredUnit(Context context, int keyId, int defaultValueId) {
        SharedPreferences glucOptSet = PreferenceManager.getDefaultSharedPreferences(context);
        return glucOptSet.getString(context.getString(keyId), context.getString(defaultValueId));
    }

    /**
     * Writes only the glucose unit preference; any argument other than the two glucose codes is
     * stored as MGDL, and the stored code is returned so callers learn what was kept.
     */
    public static String setPreferredUnit(Context context, String unit) {
        SharedPreferences glucOptSet = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = glucOptSet.edit();

        String bgUnitType = BLOOD_GLUCOSE_UNIT_MGDL;

        if (unit.equals(BLOOD_GLUCOSE_UNIT_MGDL) || unit.equals(BLOOD_GLUCOSE_UNIT_MMOL)) {
            bgUnitType = unit;
        }

        editor.putString(context.getString(R.string.blood_glucose_unit_pref_key), bgUnitType);
        // commit writes synchronously, so a getPreferredUnit call right after this already sees
        // the new value.
        editor.commit();
        return bgUnitType;
    }

    /**
     * Formats the high limit in the preferred unit: "10" under mmol/L (180/18 with no decimal) or
     * "180" under mg/dL.
     */
    public static String getHighBgStr(Context context) {
        if (UnitTools.getPreferredUnit(context, R.string.blood_glucose_unit_pref_key, R.string.pref_blood_glucose_measure_unit_default).equals(BLOOD_GLUCOSE_UNIT_MMOL)) {
            // Receiving this message in mmol value
            return UnitTools.MmolToStringWithDecimalIfNecessary(UnitTools.MgdlToMmol(UnitTools.LIMIT_HIGH_GLUCOSE_COLOR));
        }
        else {
            // Receiving this message in mg/dL unit
            return String.format(Locale.getDefault(), "%d", UnitTools.LIMIT_HIGH_GLUCOSE_COLOR);
        }
    }

    /**
     * Builds the normal range between the two limits: "4 - 10" under mmol/L or "72 - 180" under
     * mg/dL.
     */
    public static String getNormalBgStr(Context context) {
        if (UnitTools.getPreferredUnit(context, R.string.blood_glucose_unit_pref_key, R.string.pref_blood_glucose_measure_unit_default).equals(BLOOD_GLUCOSE_UNIT_MMOL)) {
            // Receiving this message in mmol value
            return String.format(Locale.getDefault(), "%s - %s",
                    UnitTools.MmolToStringWithDecimalIfNecessary(UnitTools.MgdlToMmol(UnitTools.LIMIT_LOW_GLUCOSE_COLOR)),
                    UnitTools.MmolToStringWithDecimalIfNecessary(UnitTools.MgdlToMmol(UnitTools.LIMIT_HIGH_GLUCOSE_COLOR)));
        }
        else {
            // Receiving this message in mg/dL unit
            return String.format(Locale.getDefault(), "%d - %d", UnitTools.LIMIT_LOW_GLUCOSE_COLOR, UnitTools.LIMIT_HIGH_GLUCOSE_COLOR);
        }
    }

    /**
     * Low-limit counterpart of getHighBgStr: "4" or "72".
     */
    public static String getLowBgStr(Context context) {
        if (UnitTools.getPreferredUnit(context, R.string.blood_glucose_unit_pref_key, R.string.pref_blood_glucose_measure_unit_default).equals(BLOOD_GLUCOSE_UNIT_MMOL)) {
            // Receiving this message in mmol value
            return UnitTools.MmolToStringWithDecimalIfNecessary(UnitTools.MgdlToMmol(UnitTools.LIMIT_LOW_GLUCOSE_COLOR));
        }
        else {
            // Receiving this message in mg/dL unit
            return String.format(Locale.getDefault(), "%d", UnitTools.LIMIT_LOW_GLUCOSE_COLOR);
        }
    }

    /**
     * These formatters use the default locale implicitly, so the decimal separator follows the
     * device, and 5.5 may print as "5,5".
     */
    static public String MmolToString(double mmol) {
        return String.format("%1$.1f", mmol);
    }

    static public String LbsToString(double lbs) {
        return String.format("%1$.1f", lbs);
    }

    /**
     * Drops the decimal only for whole values: 10.0 prints "10" while 5.5 prints "5.5", with the
     * locale's separator.
     */
    static public String MmolToStringWithDecimalIfNecessary(double mmol) {
        String formatStr = "%1$.1f";

        if ((mmol % 1) == 0) {
            formatStr = "%1$.0f";
        }

        return String.format(Locale.getDefault(), formatStr, mmol);
    }

    /**
     * Rounds half up to a whole number, so 99.5 prints "100".
     */
    static public String MgdlToString(double mgdl) {
        return String.format("%d", Math.round(mgdl));
    }

    static public String KgToString(double kg) {
        return String.format("%1$.1f", kg);
    }

    /**
     * Integer.MIN_VALUE and GlucoseRecord.HIGH_VALUE mark meter readings that have no number, so
     * their special text is shown instead; other values print in mg/dL regardless of the
     * preference.
     */
    static public String formatValueShort(GlucoseRecord record) {
        if (record.getValue() == Integer.MIN_VALUE || record.getValue() == GlucoseRecord.HIGH_VALUE)
            return record.getSpecialValueText();
        else
            return MgdlToString(record.getValue());
    }

    /**
     * Same markers as above, but a numeric value is shown in the user's preferred unit through
     * bgValOutStr.
     */
    static public String formatValueShort(Context context, GlucoseRecord record) {
        if (record.getValue() == Integer.MIN_VALUE || record.getValue() == GlucoseRecord.HIGH_VALUE)
            return record.getSpecialValueText();
        else
            return bgValOutStr(context, record.getValue());
    }

    static public String formatValueShort(InsulinRecord record) {
        return String.format("%1$.1f", record.units);
    }

    static public String formatValueShort(ActivityRecord record) {
        return String.format("%d", record.getValue());
    }

    /**
     * Prints the record's kilogram value with one decimal and ignores the weight preference; the
     * Context overload below follows the preference, and formatValueShortGram prints the raw gram
     * value.
     */
    static public String formatValueShort(WeightRecord record) {
            return String.format("%1$.1f", record.getValueKg());
    }

    static public String formatValueShortGram(WeightRecord record) {
        return String.format("%d", record.getValue());
    }


    static public String formatValueShort(ContinuousActivityRecord record) {
        return String.format("%d", record.getValue());
    }

    static public String formatValueShort(StepsRecord record) {
        return String.format("%d", record.getValue());
    }

    static public String formatValueShort(CarbRecord record) {
        return String.format("%d", record.getValue());
    }

    static public String formatValueShort(Context context, WeightRecord record) {
        return weightValOutStr(context, record.getValue());
    }

    static public String formatValueShort(MedicationRecord record) {
        return String.format("%d", record.getValue());
    }

    static public String formatValueShort(CaloriesRecord record) {
            return String.format("%d", record.getValue());
    }

    /**
     * Marker values give the meter_showed text followed by the quoted special text; numbers give
     * value, a space and the unit label, so 99 mg/dL under mmol/L gives "5.5" followed by the mmol
     * label.
     */
    static public String formatValueLong(Context context, GlucoseRecord record) {
        // Meter showed some error
        if (record.getValue() == GlucoseRecord.HIGH_VALUE || record.getValue() == Integer.MIN_VALUE) {
            return context.getResources().getString(R.string.meter_showed) + " " + "\"" + record.getSpecialValueText() + "\"";
        }
        else {
            String value = "";
            // Normal glucose value
            value += bgValOutStr(context, record.getValue()) + " ";
            value += getBgUnit(context);
            return value;
        }
    }

    /**
     * Uses 2.2 pounds per kilogram, so 90000 grams gives 198.0 lbs.
     */
    static public double GramToLbs(double weight) {
        return (weight/1000.0) * 2.2;
    }

    /**
     * Reverses GramToLbs: 198 lbs gives about 90000 grams.
     */
    static public double LbsToGrams(double weight) {
        return (weight/ 2.2f) * 1000.0;
    }

    /**
     * Both directions use 18 mg/dL per mmol/L, so 180 mg/dL is 10.0 mmol/L.
     */
    static public double MgdlToMmol(double mgdl) {
        return mgdl /  18.0;
    }

    static public double MmolToMgdl(double mmol) {
        return mmol *  18.0;
    }

    /**
     * The comparison is strictly above the limit, so 180 itself isn't high; the argument must be
     * in mg/dL because the limit is.
     */
    static public boolean isGlucoseHighColor(double glucose) {
        return (glucose > LIMIT_HIGH_GLUCOSE_COLOR);
    }

    static public boolean isGlucoseLowColor(double glucose) {
        // The lower bound of zero keeps negative markers such as Integer.MIN_VALUE out of the low
        // color; 72 itself isn't low.
        return ((glucose < LIMIT_LOW_GLUCOSE_COLOR) && (glucose >= 0));
    }

}
