/*
 * Moshi maps one diary measurement record, as exchanged with the sync server, onto these public
 * fields. Each @Json name gives the server's PascalCase property for the field below it. toString
 * builds a one-line dump of every field for logging.
 */
package no.garvavo.diabetesdiary.diani.sync.entities;

import com.squareup.moshi.Json;

import java.util.Arrays;

import org.threeten.bp.OffsetDateTime;

@SuppressWarnings("unused")
public class Ddbk {
    /**
     * The boxed Integer, Long and Double fields stay null when the JSON omits the property, so
     * callers must null-check before unboxing.
     */
    @Json(name = "DdbkId")
    public Integer ddbkId;
    @Json(name = "EntityId")
    public Integer entityId;
    @Json(name = "MeasuredValueId")
    public Integer measuredValueId;
    @Json(name = "MeasuredSegmentId")
    public Integer measuredSegmentId;
    @Json(name = "PhysicalActivityId")
    public Integer physicalActivityId;
    @Json(name = "DrugFoodConsumptionId")
    public Integer drugFoodConsumptionId;
    @Json(name = "BoxNumber")
    public Long boxNumber;
    @Json(name = "ValueType")
    public Integer valueType;
    @Json(name = "ValueSubType")
    public Integer valueSubType;
    @Json(name = "ValueSubTypeOther")
    public String valueSubTypeOther;
    @Json(name = "ValueTime")
    public OffsetDateTime valueTime;
    @Json(name = "Value")
    public Double value;
    /**
     * Raw binary payload kept alongside the numeric value; toString prints its element values, not
     * the array reference.
     */
    @Json(name = "BinValue")
    public byte[] binValue;
    @Json(name = "LastModified")
    public OffsetDateTime lastModified;
    @Json(name = "Comment")
    public String comment;
    @Json(name = "Source")
    public Integer source;
    @Json(name = "ServerKey")
    public String serverKey;
    /**
     * Primitive booleans default to false when the property is absent, unlike the boxed fields,
     * which would be null.
     */
    @Json(name = "ReadOnly")
    public boolean isReadOnly;
    @Json(name = "Canceled")
    public boolean isCanceled;
    @Json(name = "ServerLastModified")
    public OffsetDateTime serverLastModified;

    /**
     * The numeric value is printed under the label "records", so search logs for that label. Only
     * comment and serverKey are wrapped in quotes.
     */
    @Override
    public String toString() {
        return "Ddbk{" +
                "ddbkId=" + ddbkId +
                ", entityId=" + entityId +
                ", measuredValueId=" + measuredValueId +
                ", measuredSegmentId=" + measuredSegmentId +
                ", physicalActivityId=" + physicalActivityId +
                ", drugFoodConsumptionId=" + drugFoodConsumptionId +
                ", boxNumber=" + boxNumber +
                ", valueType=" + valueType +
                ", valueSubType=" + valueSubType +
                ", valueSubTypeOther=" + valueSubTypeOther +
                ", valueTime=" + valueTime +
                ", records=" + value +
                ", binValue=" + Arrays.toString(binValue) +
                ", lastModified=" + lastModified +
                ", comment='" + comment + '\'' +
                ", source=" + source +
                ", serverKey='" + serverKey + '\'' +
                ", isReadOnly=" + isReadOnly +
                ", isCanceled=" + isCanceled +
                ", serverLastModified=" + serverLastModified +
                '}';
    }
}
