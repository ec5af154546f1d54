/*
 * Maps a diary Record to its ValueType, either as the enum's number or as its constant name, by
 * testing the record's class in a fixed order. Both methods test the same classes in the same
 * order, so a new record class must be added to both to keep numbers and names in step.
 */
package no.garvavo.diabetesdiary.diani.enums;

import no.garvavo.diabetesdiary.record.ActivityRecord;
import no.garvavo.diabetesdiary.record.CaloriesRecord;
import no.garvavo.diabetesdiary.record.CarbRecord;
import no.garvavo.diabetesdiary.record.ContinuousActivityRecord;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.InsulinRecord;
import no.garvavo.diabetesdiary.record.MedicationRecord;
import no.garvavo.diabetesdiary.record.Record;
import no.garvavo.diabetesdiary.record.StepsRecord;
import no.garvavo.diabetesdiary.record.WeightRecord;

public class EnumUtils {

    public static int getValueTypeFromRecord(Record record) {
        if (record instanceof GlucoseRecord) return ValueType.BLOODGLUCOSE.getValue();
        else if (record instanceof CarbRecord) return ValueType.CARBS.getValue();
        else if (record instanceof InsulinRecord) return ValueType.INSULIN.getValue();
        else if (record instanceof ActivityRecord) {
            // The continuous check sits inside the ActivityRecord branch, so it is reached only
            // for records that are also ActivityRecord; such a record yields 4, and any other
            // ActivityRecord yields 3.
            if (record instanceof ContinuousActivityRecord)
                return ValueType.CONTINOUSPHYSICALACTIVITY.getValue();
            else return ValueType.PHYSICALACTIVITY.getValue();
        } else if (record instanceof StepsRecord) return ValueType.STEPS.getValue();
        else if (record instanceof CaloriesRecord) return ValueType.CALORIES.getValue();
        else if (record instanceof MedicationRecord) return ValueType.MEDICATION.getValue();
        else if (record instanceof WeightRecord) return ValueType.WEIGHT.getValue();

        // No match gives -1, which is not a ValueType number. A null record also gives -1, because
        // instanceof is false for null.
        return -1;
    }

    public static String getStringValueTypeFromRecord(Record record) {
        if (record instanceof GlucoseRecord) return ValueType.BLOODGLUCOSE.name();
        else if (record instanceof CarbRecord) return ValueType.CARBS.name();
        else if (record instanceof InsulinRecord) return ValueType.INSULIN.name();
        else if (record instanceof ActivityRecord) {
            if (record instanceof ContinuousActivityRecord)
                return ValueType.CONTINOUSPHYSICALACTIVITY.name();
            else return ValueType.PHYSICALACTIVITY.name();
        } else if (record instanceof StepsRecord) return ValueType.STEPS.name();
        else if (record instanceof CaloriesRecord) return ValueType.CALORIES.name();
        else if (record instanceof MedicationRecord) return ValueType.MEDICATION.name();
        else if (record instanceof WeightRecord) return ValueType.WEIGHT.name();

        // Unmatched or null records give "UNKNOWN", and DianiService uses this string as the first
        // part of the POST resource path.
        return "UNKNOWN";
    }
}
