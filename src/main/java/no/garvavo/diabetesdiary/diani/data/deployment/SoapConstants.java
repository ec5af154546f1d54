/*
 * Collects constants for SOAP calls to the upload service: endpoint pieces, XML namespaces,
 * operation names, SOAPAction strings and element names for request fields. Each action string is
 * the namespace plus "IUpload/" plus a method name, and the complete and box-details URLs are
 * built from the same prefix and host, so changing one piece changes every value derived from it.
 */
package no.garvavo.diabetesdiary.diani.data.deployment;

public abstract class SoapConstants {
    public static final int PORT = 443;

    public static final int TIMEOUT = 40000;

    public static final String
            NAMESPACE = "http://tempuri.org/",
            NAMESPACE_SYSTEM = "http://schemas.datacontract.org/2004/07/System";

    public static final String SIMPLE_URL = "services.upload.example";

    public static final String PREFIX = "https://";
    public static final String FILE = "/Upload.svc/android";

    /**
     * Joins prefix, host and service path into the full upload endpoint, with no trailing slash.
     */
    public static final String
            COMPLETE_URL = PREFIX + SIMPLE_URL + FILE;

    public static final String BOX_TYPE_CODE = "BoxTypeCode";

    public static final String BOX_TYPE_CODE_VALUE = "Virtual";

    public static final String METHOD_GET_AVAILABLE_BOX_NUMBERS = "GetAvailableBoxNumbers";

    /**
     * Example of the action pattern: the namespace followed by "IUpload/GetAvailableBoxNumbers";
     * the other actions are built the same way from their method names.
     */
    public static final String ACTION_GET_AVAILABLE_BOX_NUMBERS = NAMESPACE + "IUpload/" + METHOD_GET_AVAILABLE_BOX_NUMBERS;

    public static final String METHOD_UPLOAD_FILE = "UploadTextFile";

    public static final String ACTION_FILE_UPLOAD = NAMESPACE + "IUpload/" + METHOD_UPLOAD_FILE;

    public static final String FILE_CONTENT = "content";

    public static final String FILENAME = "filename";

    public static final String BOX_NUMBER = "boxNumber";

    public static final String DEVICE = "device";

    public static final String METHOD_UPLOAD_HR_STRING = "UploadXiaomiHrString";

    public static final String ACTION_UPLOAD_HR = NAMESPACE + "IUpload/" + METHOD_UPLOAD_HR_STRING;

    public static final String METHOD_UPLOAD_STATUS = "UploadXiaomiStatus";

    public static final String ACTION_UPLOAD_STATUS = NAMESPACE + "IUpload/" + METHOD_UPLOAD_STATUS;

    public static final String METHOD_UPLOAD_STEPS = "UploadXiaomiSteps";

    public static final String ACTION_UPLOAD_STEPS = NAMESPACE + "IUpload/" + METHOD_UPLOAD_STEPS;

    public static final String METHOD_UPLOAD_STEPS_STRING = "UploadXiaomiStepsString";

    public static final String ACTION_UPLOAD_STEPS_STRING = NAMESPACE + "IUpload/" + METHOD_UPLOAD_STEPS_STRING;

    public static final String METHOD_GET_LAST_SEGMENT = "GetLastMeasuredDataTime";

    public static final String ACTION_GET_LAST_SEGMENT = NAMESPACE + "IUpload/" + METHOD_GET_LAST_SEGMENT;

    /**
     * String.replace swaps every occurrence of "services" in the host for "odata", so a host
     * starting "services." becomes one starting "odata.", before the data service path is
     * appended.
     */
    public static final String BOX_DETAILS_URL = PREFIX + SIMPLE_URL.replace("services", "odata") + "/AdministrationDataService.svc/BoxDetails";

    public static final String ADDRESSING = "http://www.w3.org/2005/08/addressing";

    public static final String ANONYMOUS = ADDRESSING + "/anonymous";

    /**
     * WS-Security extension namespace, kept next to the addressing namespace for building SOAP
     * headers.
     */
    public static final String WSSECURITYSECTEXT =
            "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

    /**
     * Element names for the fields carried by the upload requests, such as battery, sampling and
     * measurement values.
     */
    public static final String
            DEBUG_INFO = "debugInfo",
            INTENSITY = "intensity",
            ACTIVITY_TYPE = "activityType",
            PHYSICAL_QUANTITY = "physicalQuantityCode",
            BATTERY_STATUS = "batteryStatus",
            BATTERY_PERCENTAGE = "batteryPercentage",
            BATTERY_CYCLES = "chargingCycles",
            BATTERY_LAST_CHARGE = "lastCharging",
            MEASUREMENT_TIME = "measurementTime",
            INVOCATION_TYPE = "bandDataFetchInvocationType",
            SEGMENTS_ONLY = "segmentOnly",
            SAMPLING_SECONDS = "samplingSeconds",
            SAMPLING_SECONDS_HR = "hrSamplingSeconds",
            HR_STRING = "hr";
    public static final String STEPS = "steps";

}
