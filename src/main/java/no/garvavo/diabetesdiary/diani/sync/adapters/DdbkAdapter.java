/*
 * Translates between local diary records and the Ddbk JSON entity used by the sync service. toJson
 * copies the shared fields, maps each record subclass to one numeric value, and encodes insulin
 * basal state and brand. fromJson picks the record class from valueType and restores the same
 * fields. Record times are seconds of local wall-clock time plus an offset in minutes;
 * getOffsetDateTime and the valueTime sum in fromJson convert between the two forms.
 */
package no.garvavo.diabetesdiary.diani.sync.adapters;

import android.text.TextUtils;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

import no.garvavo.diabetesdiary.diani.App;
import no.garvavo.diabetesdiary.diani.data.notification.InsulinBrand;
import no.garvavo.diabetesdiary.diani.enums.EnumUtils;
import no.garvavo.diabetesdiary.diani.enums.ValueType;
import no.garvavo.diabetesdiary.diani.sync.entities.Ddbk;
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

import org.threeten.bp.Instant;
import org.threeten.bp.OffsetDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZoneOffset;

/** Moshi adapter for the {@link Ddbk} entity. Converting to / from Json ddbkEntry. */
public class DdbkAdapter {
  @ToJson
  Ddbk toJson(Record record) {
    Ddbk ddbk = new Ddbk();
    // The box number comes from stored preferences, not from the record.
    ddbk.boxNumber = App.getDianiSharedPreferences().getDdbkBoxNumber();
    ddbk.valueType = EnumUtils.getValueTypeFromRecord(record);
    // Example: secs 10800 with an offset of 120 minutes gives instant 3600 shown at +02:00.
    ddbk.valueTime = getOffsetDateTime(record.secs, record.getOffsetMinutes());
    ddbk.value = getValue(record);
    // Offset 0 means the modification time is sent as UTC with no shift.
    ddbk.lastModified = getOffsetDateTime(record.getLastModified(), 0);
    ddbk.comment = record.comments;
    ddbk.source = record.getSourceType();
    ddbk.serverKey = record.getServerKey();
    ddbk.isReadOnly = record.getValueReadOnly();
    ddbk.isCanceled = record.getMarkedAsDeleted();

    // Steps records also send their per-minute step bytes in binValue.
    if (record instanceof StepsRecord) {
      ddbk.binValue = ((StepsRecord) record).getByteMinuteSteps();
    } else if (record instanceof InsulinRecord) {
      InsulinRecord insulinRecord = (InsulinRecord) record;
      // Basal insulin is sent with a negated value; fromJson reads any negative value back as
      // basal.
      if (insulinRecord.isBasal()) ddbk.value = -getValue(record);

      InsulinBrand insulinBrand = InsulinBrand.getBrandByValue(insulinRecord.getValueSubType());
      // NOT_SELECTED sends no brand. OTHER sends its enum name in valueSubTypeOther and leaves
      // valueSubType unset. Any other brand sends its numeric subtype.
      if (insulinBrand != InsulinBrand.NOT_SELECTED) {
        if (insulinBrand == InsulinBrand.OTHER)
          ddbk.valueSubTypeOther = insulinBrand.name();
        else ddbk.valueSubType = insulinRecord.getValueSubType();
      }
    }

    return ddbk;
  }

  @FromJson
  Record fromJson(Ddbk ddbk) {
    Record record = null;

    // Adds the offset to the epoch seconds to get local wall-clock seconds, the inverse of
    // getOffsetDateTime: instant 3600 at +02:00 gives 10800.
    long valueTime = ddbk.valueTime.toEpochSecond() + ddbk.valueTime.getOffset().getTotalSeconds();

    if (ddbk.valueType == ValueType.BLOODGLUCOSE.getValue()) {
      // These two exact values are read as the HI and LOW glucose markers instead of measurements,
      // and the time is narrowed to int for those constructors.
      if (ddbk.value == -2147483647.0) {
        record = new GlucoseRecord((int) valueTime, GlucoseRecord.HIGH_VALUE, ddbk.comment, "HI");
      } else if (ddbk.value == -2147483648.0) {
        record = new GlucoseRecord((int) valueTime, Integer.MIN_VALUE, ddbk.comment, "LOW");
      } else {
        // Value 0 is accepted
        record = new GlucoseRecord(valueTime, ddbk.value, ddbk.comment);
      }
    } else if (ddbk.valueType == ValueType.CARBS.getValue()) {
      record = new CarbRecord(valueTime, ddbk.value, ddbk.comment);
    } else if (ddbk.valueType == ValueType.INSULIN.getValue()) {
      // Stores the magnitude, so -8 becomes 8 units with basal set to true.
      InsulinRecord insulinRecord = new InsulinRecord(valueTime, Math.abs(ddbk.value), ddbk.comment);

      //Diani app using negative values as Long Lasting insulin units
      //If value is negative set the insulin as Long Lasting
      boolean longLastingInsulin = ddbk.value < 0;
      insulinRecord.setBasal(longLastingInsulin);
      if (ddbk.valueSubType != null) {
        insulinRecord.setValueSubType(ddbk.valueSubType);
      }
      // A non-empty valueSubTypeOther overrides any numeric subtype with the OTHER brand.
      if (!TextUtils.isEmpty(ddbk.valueSubTypeOther)) {
        insulinRecord.setValueSubType(InsulinBrand.OTHER.getValue());
      }
      record = insulinRecord;
    } else if (ddbk.valueType == ValueType.PHYSICALACTIVITY.getValue()) {
      record = new ActivityRecord(valueTime, ddbk.value, ddbk.comment);
    } else if (ddbk.valueType == ValueType.CONTINOUSPHYSICALACTIVITY.getValue()) {
      record = new ContinuousActivityRecord(valueTime, ddbk.value, ddbk.comment);
    } else if (ddbk.valueType == ValueType.STEPS.getValue()) {
      record = new StepsRecord(valueTime, ddbk.value, ddbk.binValue, ddbk.comment);
    } else if (ddbk.valueType == ValueType.CALORIES.getValue()) {
      record = new CaloriesRecord(valueTime, ddbk.value, ddbk.comment);
    } else if (ddbk.valueType == ValueType.MEDICATION.getValue()) {
      record = new MedicationRecord(valueTime, ddbk.value, ddbk.comment);
    } else if (ddbk.valueType == ValueType.WEIGHT.getValue()) {
      record = new WeightRecord(valueTime, ddbk.value, ddbk.comment);
    }

    // An unknown valueType leaves record null, so null is returned without setting any field.
    if (record != null) {
      if (ddbk.lastModified != null) record.setLastModified((int) ddbk.lastModified.toEpochSecond());
      record.setValueReadOnly(ddbk.isReadOnly);
      if (ddbk.source != null) record.setSourceType(ddbk.source);
      record.setServerKey(ddbk.serverKey);
      record.setDianiId(ddbk.ddbkId);
      // Keeps the offset in minutes, so a later toJson call rebuilds the same valueTime.
      record.setOffsetMinutes(ddbk.valueTime.getOffset().getTotalSeconds() / 60);
      record.setMarkedAsDeleted(ddbk.isCanceled);
      // The server's own modification time, when present, is recorded as the last upload time.
      if(ddbk.serverLastModified != null){
        record.setLastUpload((int) ddbk.serverLastModified.toEpochSecond());
      }

    }
    return record;
  }

  /**
   * Turns local wall-clock seconds and an offset into the matching OffsetDateTime, subtracting the
   * offset to get the instant.
   */
  private OffsetDateTime getOffsetDateTime(int secs, int offsetMinutes) {
    int seconds = offsetMinutes * 60;
    return OffsetDateTime.ofInstant(
        Instant.ofEpochSecond(secs - seconds),
        ZoneId.ofOffset("UTC", ZoneOffset.ofTotalSeconds(seconds)));
  }

  private double getValue(Record record) {
    if (record instanceof GlucoseRecord) {
      return ((GlucoseRecord) record).getValue();
    } else if (record instanceof CarbRecord) {
      return ((CarbRecord) record).getValue();
    } else if (record instanceof InsulinRecord) {
      return ((InsulinRecord) record).units;
    } else if (record instanceof ActivityRecord) {
      // The continuous check sits inside the activity branch, so it is reached only for records
      // that are also ActivityRecord.
      if (record instanceof ContinuousActivityRecord)
        return ((ContinuousActivityRecord) record).getValue();
      else return ((ActivityRecord) record).getValue();
    } else if (record instanceof StepsRecord) {
      return ((StepsRecord) record).getValue();
    } else if (record instanceof CaloriesRecord) {
      return ((CaloriesRecord) record).getValue();
    } else if (record instanceof MedicationRecord) {
      return ((MedicationRecord) record).getValue();
    } else if (record instanceof WeightRecord) {
      return ((WeightRecord) record).getValue();
    }
    // Record types not listed fall through to -1.
    return -1;
  }
}
