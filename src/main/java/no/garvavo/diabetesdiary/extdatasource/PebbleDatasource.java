/*
 * Connects the diary to a companion app on a Pebble watch through PebbleKit: it receives
 * registrations, steps and activities from the watch, stores them as diary records, and pushes
 * back unit settings, a screen and notification configuration, and a short summary of recent
 * records. start() registers every broadcast receiver and preference listener, and stop() removes
 * them. Incoming watch dictionaries and datalog entries become updateDatabaseHandler tasks posted
 * to a Handler, which decode and de-duplicate the values and write them through a SyncDBSession.
 * Each write then broadcasts a new-records action, which this class also listens for: it reloads
 * the latest records into mRecords and sends the summary to the watch. Most settings are static
 * fields, so every instance shares them.
 */
package no.garvavo.diabetesdiary.extdatasource;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;
import com.getpebble.android.kit.util.PebbleTuple;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import no.garvavo.diabetesdiary.Actions;
import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.UnitTools;
import no.garvavo.diabetesdiary.database.FieldName;
import no.garvavo.diabetesdiary.database.Query;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.record.ActivityRecord;
import no.garvavo.diabetesdiary.record.CarbRecord;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.InsulinRecord;
import no.garvavo.diabetesdiary.record.Record;
import no.garvavo.diabetesdiary.record.RecordDateComparator;

/**
 * External datasource for the Pebble watch; numeric values are packed as value times 100 with the
 * record or activity type in the last decimal digit, and the class runs the whole exchange with
 * the watch app identified by PEBBLE_APP_UUID.
 */
public class PebbleDatasource extends ExternalActivityDatasource {

    /**
     * Record-type digits used in the last decimal place of packed values; these constants and the
     * ones below mix record types, dictionary keys, message-type values and transaction ids, so
     * equal numbers here only matter within the same role.
     */
    public static final short GLUCOSE_RECORD_IDENTIFIER = 1;
    public static final short INSULIN_RECORD_IDENTIFIER = 2;
    public static final short CARB_RECORD_IDENTIFIER = 3;
    public static final short LONG_INSULIN_RECORD_IDENTIFIER = 4;
    public static final short APPLICATION_START_IDENTIFIER = 5;
    public static final short RECORDS_EMPTY_IDENTIFIER = 4;
    public static final short MESSAGE_TYPE_IDENTIFIER = 11;
    public static final short CONFIG_SETTINGS_MESSAGE_IDENTIFIER = 3;
    public static final short SOFTWARE_VERSION = 12;
    public static final short CONFIG = 30;
    public static final short FEATURES_AVAILABLE = 33;
    public static final short CONFIG_SETTINGS = 34;
    public static final short INSULIN_TYPE_SELECTION_ENABLED = 35;
    public static final short BG_UNIT = 34;
    public static final short STATISTICS = 28;
    public static final short ACTIVITY_TRACKING = 29;
    public static final short SUMMARY_RECORDS_MESSAGE_IDENTIFIER = 1;
    public static final short GENERAL_REGISTRATION = 17;
    public static final short ACTIVITY_RECORD = 23;
    public static final short SETTINGS_MESSAGE_IDENTIFIER = 2;
    private static final short ACTIVITY_START_TIME = 25;
    private static final short ACTIVITY_GEO_INFO = 26;
    private static final short REGISTRATIONS_DATALOG = 42;
    private static final short STEPS_DATALOG = 43;
    private static final short ACTIVITY_DATALOG = 44;
    private static final short REQUEST_DATALOG = 667;

    public static final String PEBBLE_APP_STORE_API_BASE = "https://dev-portal.getpebble.com/api/";
    public static final String PEBBLE_APP_STORE_API_APP_PATH = "applications/";
    public static final String PEBBLE_APP_STORE_ID = "5409704a664bf56c6f000102";
    public static final UUID PEBBLE_APP_UUID = UUID.fromString("2ab7f844-56ed-4fa8-a510-28e43bf6b876");

    /**
     * Bit in sFeaturesAvailable that the watch sets when it can show glucose in mg/dL;
     * sendSummaryRecords sends mmol otherwise.
     */
    private static final int FEATURE_BG_UNITS = 1;
    /**
     * Datalog entries whose epoch-second timestamp is below this value are dropped before anything
     * is stored.
     */
    private static final int VALID_TIMESTAMP = 1388534400;
    /**
     * Activity-type digits taken from the last decimal place of an activity value in
     * unpackActivityValue.
     */
    private static final short RUNNING_ACTIVITY = 0;
    private static final short SKIING_ACTIVITY = 1;
    private static final short CYCLING_ACTIVITY = 2;
    private static final short WALKING_ACTIVITY = 3;
    private static final short INDOOR_ACTIVITY = 4;
    private static final short SKATING_ACTIVITY = 5;

    static final short DEFAULT_MIN_MEASUREMENT_GETOFF_TIME = 15;
    static final short DEFAULT_STEP_MEASUREMENT_GETOFF_TIME = 5;
    /**
     * Number of per-minute step bytes after the 4-byte timestamp in each steps datalog entry, so a
     * valid entry has at least 9 bytes.
     */
    private static final short MINUTE_STEPS_COUNT = 5;

    /**
     * Queue name handed to the superclass constructor.
     */
    public static String sQName = "com.pebble";

    private final Context mCtx;
    /**
     * Last blood glucose unit sent or read; null until sendBGSettings(Object) or a synchronisation
     * request sets it, and sendBGSettings() then falls back to the stored preference.
     */
    private static String sUnitsPreference;
    /**
     * First three bytes of the 7-byte config payload; static, so every instance shares and edits
     * this one array.
     */
    private static byte[] sScreenConfig = {0x03, 0x02, 0x01};
    /**
     * Defaults sent to the watch until setConfig or the setters change them; being static, they
     * are shared by all instances.
     */
    static boolean sNotificationEnabled = true;
    static boolean sInsulinTypeSelectionEnabled = true;
    static int sStepCounterPrecision = 50;
    static int sNotificationGetOffTime = 90;
    static int sNotificationSensitiveInterval = 60;
    /**
     * Set when the watch sends an ACTIVITY_TRACKING message and passed to extractActivities on
     * each sync.
     */
    private static boolean sActivityTracking = false;
    /**
     * Feature bitmask the watch reports with its software version or application start message; it
     * drops back to 0 when that message has no FEATURES_AVAILABLE key.
     */
    private static int sFeaturesAvailable = 0;

    /**
     * Kept so stop() can unregister exactly what start() registered.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceListener;
    private final List<BroadcastReceiver> mRegisteredReceivers = new ArrayList<>();

    /**
     * Throws NullPointerException on a null context, but only after the superclass constructor has
     * already received it.
     */
    public PebbleDatasource(Context ctx) {
        super(ctx, sQName);

        if (ctx == null)
            throw new NullPointerException();

        mCtx = ctx;

    }

    /**
     * Returns the shared static array itself, so writes by the caller change what sendConfig()
     * sends.
     */
    public byte[] getScreenConfig(){
        return sScreenConfig;
    }

    public void setScreenConfig(byte[] screenConfig){
        sScreenConfig = screenConfig;
    }

    /**
     * Decodes the 7-byte config layout built by sendConfig: bytes 0-2 screen config, byte 3
     * notification flag (1 means on, anything else off), byte 4 encoded step precision, bytes 5
     * and 6 interval and get-off time. config must hold at least 7 bytes.
     */
    public void setConfig(byte[] config){
        int i;
        for(i = 0; i<3;i++){
            sScreenConfig[i] = config[i];
        }
        if (config[3] != 1 ){
            setNotificationEnabled(false);
        }else{
            setNotificationEnabled(true);
        }
        // Reverses the encoding in sendConfig; the mask reads the byte as unsigned, e.g. precision
        // 10 was sent as 180, read as 180 rather than -76, giving 100 - 90 = 10.
        setStepCounterPrecision(100-(config[4]&0xFF)/2);
        setNotificationSensitiveInterval(config[5]&0xFF);
        setNotificationGetOffTime(config[6]&0xFF);
    }

    public boolean getNotificationEnabled(){
        return sNotificationEnabled;
    }

    public void setNotificationEnabled(boolean val){  // Updates only preference, no sending to Pebble
        sNotificationEnabled = val;
    }

    public int getStepCounterPrecision(){
        return sStepCounterPrecision;
    }

    public void setStepCounterPrecision(int size){ // updates only the preference, no sending to Pebble
       sStepCounterPrecision = size;
    }

    public int getNotificationGetOffTime(){
        return sNotificationGetOffTime;
    }

    public void setNotificationGetOffTime(int val){ // updates only the preference, no sending to Pebble
        sNotificationGetOffTime = val;
    }

    public int getNotificationSensitiveInterval(){
        return sNotificationSensitiveInterval;
    }

    public void setNotificationSensitiveInterval(int val){   // updates only the preference, no sending to Pebble
        sNotificationSensitiveInterval = val;
    }

    /**
     * Remembers the given unit and sends only the unit flag (0 for MMOL, 1 for anything else)
     * under transaction id 2, the id the ack handler answers by sending summary records and the
     * nack handler answers by resending settings.
     */
    public void sendBGSettings(Object bgUnit){
        sUnitsPreference = bgUnit.toString();
        final PebbleDictionary dict = new PebbleDictionary();

        dict.addUint16(MESSAGE_TYPE_IDENTIFIER, CONFIG_SETTINGS);
        if (sUnitsPreference.equalsIgnoreCase("MMOL")){
            dict.addUint8(BG_UNIT, (byte)0);
        }else{
            dict.addUint8(BG_UNIT, (byte)1);
        }
        PebbleKit.sendDataToPebbleWithTransactionId(mCtx, PEBBLE_APP_UUID, dict, 2);
    }

    /**
     * Sends the unit flag plus the insulin-type-selection flag, taking the unit from
     * sUnitsPreference or, when that is still null, from the stored preference.
     */
    public void sendBGSettings(){
        final PebbleDictionary dict = new PebbleDictionary();
        dict.addUint16(MESSAGE_TYPE_IDENTIFIER, CONFIG_SETTINGS);
        if (sUnitsPreference != null) {
            if (sUnitsPreference.equalsIgnoreCase("MMOL")) {
                dict.addUint8(BG_UNIT, (byte) 0);
            } else {
                dict.addUint8(BG_UNIT, (byte) 1);
            }
        }else {
            String bgUnit = UnitTools.getPreferredUnit(mCtx, R.string.blood_glucose_unit_pref_key, R.string.pref_blood_glucose_measure_unit_default);
            if (bgUnit.equalsIgnoreCase("MMOL")) {
                dict.addUint8(BG_UNIT, (byte) 0);
            } else {
                dict.addUint8(BG_UNIT, (byte) 1);
            }
        }
        if (sInsulinTypeSelectionEnabled)
            dict.addUint8(INSULIN_TYPE_SELECTION_ENABLED, (byte) 1);
        else
            dict.addUint8(INSULIN_TYPE_SELECTION_ENABLED, (byte) 0);

        PebbleKit.sendDataToPebbleWithTransactionId(mCtx, PEBBLE_APP_UUID, dict, 2);
    }

    public void sendConfig(){
        sendConfig(sScreenConfig, sNotificationEnabled, sStepCounterPrecision, sNotificationSensitiveInterval, sNotificationGetOffTime);
    }

    /**
     * Packs all settings into one 7-byte array under the CONFIG key with transaction id 3; the ack
     * and nack handlers take no action for id 3.
     */
    public void sendConfig(byte[] screenConfig, boolean notificationEnabled, int stepCounterPrecision, int notificationSensitiveInterval, int notificationGetOffTime){
        byte[] config = new byte[7];

        System.arraycopy(screenConfig, 0, config, 0, 3);

        if (notificationEnabled)
            config[3] = 1;
        else
            config[3] = 0;
        // Precision p becomes 200 - 2p, e.g. 50 becomes 100; values above 127 wrap in the signed
        // byte and setConfig masks them back.
        config[4] = (byte)(200-(2*stepCounterPrecision)); // step counter precision percentage is transformed here.
        config[5] = (byte)notificationSensitiveInterval;
        config[6] = (byte)notificationGetOffTime;

        final PebbleDictionary dict = new PebbleDictionary();
        dict.addUint16(MESSAGE_TYPE_IDENTIFIER, CONFIG);
        dict.addBytes(CONFIG, config);
        PebbleKit.sendDataToPebbleWithTransactionId(mCtx, PEBBLE_APP_UUID, dict, 3);
    }

    /**
     * Turns one packed registration value into a record, or null for an unknown type digit.
     * Example: 741 gives type 1 (glucose) and value (741 - 1) / 100 = 7.4.
     */
    private static Record unpackValue(Context ctx, long infoVal, int timestamp){
       // last digit is the record type, the rest is the value times 100
       short type = (short)((int)infoVal % 10);
       float val = (infoVal - type) / 100.0F;

       switch (type){
           case GLUCOSE_RECORD_IDENTIFIER:
               // Glucose is always stored in mg/dL: with an MMOL preference the watch value is
               // treated as mmol and converted and rounded, otherwise it is truncated to an int as
               // mg/dL.
               String bgUnit = UnitTools.getPreferredUnit(ctx, R.string.blood_glucose_unit_pref_key, R.string.pref_blood_glucose_measure_unit_default);
               if (bgUnit.equalsIgnoreCase("MMOL")) {
                   return new GlucoseRecord(timestamp, (int) Math.round(UnitTools.MmolToMgdl(val)));
               }else {
                   return new GlucoseRecord(timestamp, (int) val);
               }
           case INSULIN_RECORD_IDENTIFIER:
              return new InsulinRecord(timestamp, val, ctx.getResources().getString(R.string.rapid_acting_insulin));
           case CARB_RECORD_IDENTIFIER:
               return new CarbRecord(timestamp, (int) val, "");
           case LONG_INSULIN_RECORD_IDENTIFIER:
               return new InsulinRecord(timestamp, val, ctx.getResources().getString(R.string.long_acting_insulin));
           default:
               return null;
       }
  }

    /**
     * Inverse of unpackValue, keeping one decimal: 5.46 units of insulin gives 500 + round(4.6) *
     * 10 + 2 = 552. A fraction of .95 or more rounds up to 10 tenths, so 5.97 packs as 602 and
     * reads back as 6.0.
     */
    private static short packValue(double data, int identifier){
        return (short)((short)((int)data)*100 + (short)(Math.round((data-Math.floor(data))/0.1))*10 +
                identifier);
    }

    /**
     * Decodes an activity value whose last digit is the activity type and the rest the amount,
     * e.g. 453 gives type 3 (walking) and amount 45. Returns null when the value or the timestamp
     * is 0; unknown type digits get an empty type string.
     */
    private static Record unpackActivityValue(Context ctx, long infoVal, long timestamp, String geoInfo){
        if (infoVal == 0 || timestamp == 0)
            return null;
        int activity = (int)infoVal;
        int val = (int)((activity-(activity%10))/10);
        String activityType;

        switch ((short)(activity%10)){
            case RUNNING_ACTIVITY:
                activityType = ctx.getResources().getString(R.string.pebble_running_activity);
                break;
            case INDOOR_ACTIVITY:
                activityType = ctx.getResources().getString(R.string.pebble_indoor_activity);
                break;
            case WALKING_ACTIVITY:
                activityType = ctx.getResources().getString(R.string.pebble_walking_activity);
                break;
            case SKIING_ACTIVITY:
                activityType = ctx.getResources().getString(R.string.pebble_skiing_activity);
                break;
            case SKATING_ACTIVITY:
                activityType = ctx.getResources().getString(R.string.pebble_skating_activity);
                break;
            case CYCLING_ACTIVITY:
                activityType = ctx.getResources().getString(R.string.pebble_cycling_activity);
                break;
            default:
                activityType = "";
                break;
        }
        return new ActivityRecord((int)timestamp, val, activityType);
    }

    /**
     * Replaced as a whole by updateFromDatabase and read by sendSummaryRecords, possibly on
     * different threads, hence volatile and copied before use.
     */
    private volatile List<Record> mRecords = new ArrayList<>();

    /**
     * Returns up to six non-deleted records, at most two each of glucose, insulin and carbs, each
     * group newest first; fewer when the tables hold fewer.
     */
    private List<Record> getSummaryRecords(SyncDBSession session) {
        List<Record> rv = new ArrayList<>();

        // Get two latest blood glucose readings
        rv.addAll(session.queryRecords(GlucoseRecord.class, Query.where(FieldName.RECORD_DELETED + "=" + Query.value(false)),
                                                                                Query.orderby(FieldName.RECORD_SECS + " DESC"),
                                                                                Query.limit(2)));

        // Get two latest insulin readings
        rv.addAll(session.queryRecords(InsulinRecord.class, Query.where(FieldName.RECORD_DELETED + "=" + Query.value(false)),
                                                                                Query.orderby(FieldName.RECORD_SECS + " DESC"),
                                                                                Query.limit(2)));
        // Get two latest carb readings
        rv.addAll(session.queryRecords(CarbRecord.class, Query.where(FieldName.RECORD_DELETED + "=" + Query.value(false)),
                                                                                Query.orderby(FieldName.RECORD_SECS + " DESC"),
                                                                                Query.limit(2)));
        return rv;
    }

    /**
     * Picks up to two non-zero records per type and sends them with each record's seconds as the
     * dictionary key and its packed value as the entry.
     */
    private void sendSummaryRecords() {
        List<Record> records = new ArrayList<Record>(mRecords); // List may be modified in other thread
        Collections.sort(records, RecordDateComparator.OLDEST_FIRST); // database returns list ordered newest first, so reorder
        CarbRecord carb1 = null, carb2 = null;
        GlucoseRecord gl1 = null, gl2 = null;
        InsulinRecord ins1 = null, ins2 = null;

        // After the oldest-first sort, the first match of a type fills slot 1 and each later match
        // overwrites slot 2; the continue skips the remaining type checks once slot 2 is filled.
        for (Record r : records) {
            if(r instanceof  GlucoseRecord && !(r.getMarkedAsDeleted())) {
                if (((GlucoseRecord) r).getValue()!= 0) {
                    if (gl1 == null)
                        gl1 = (GlucoseRecord) r;
                    else {
                        gl2 = (GlucoseRecord) r;
                        continue;
                    }
                }
            }

            if(r instanceof  InsulinRecord && !(r.getMarkedAsDeleted())) {
                if (((InsulinRecord) r).units != 0) {
                    if (ins1 == null)
                        ins1 = (InsulinRecord) r;
                    else {
                        ins2 = (InsulinRecord) r;
                        continue;
                    }
                }
            }

            if(r instanceof  CarbRecord && !(r.getMarkedAsDeleted())) {
                if (((CarbRecord) r).getValue() != 0) {
                    if (carb1 == null)
                        carb1 = (CarbRecord) r;
                    else {
                        carb2 = (CarbRecord) r;
                        continue;
                    }
                }
            }
        }

        // create summary dict
        final PebbleDictionary dict = new PebbleDictionary();
        String bgUnit = UnitTools.getPreferredUnit(mCtx, R.string.blood_glucose_unit_pref_key, R.string.pref_blood_glucose_measure_unit_default);
        // Glucose goes out in mg/dL only when the user prefers a non-MMOL unit and the watch
        // reported FEATURE_BG_UNITS; in every other case it goes out in mmol.
        if (!bgUnit.equalsIgnoreCase("MMOL") && (sFeaturesAvailable & FEATURE_BG_UNITS) == 1) {
            if (gl1 != null)
                dict.addUint16(gl1.secs, packValue(gl1.getValue(), GLUCOSE_RECORD_IDENTIFIER));
            if (gl2 != null)
                dict.addUint16(gl2.secs, packValue(gl2.getValue(), GLUCOSE_RECORD_IDENTIFIER));
        }else{
            if (gl1 != null)
                dict.addUint16(gl1.secs, packValue(gl1.getValueMmol(), GLUCOSE_RECORD_IDENTIFIER));
            if (gl2 != null)
                dict.addUint16(gl2.secs, packValue(gl2.getValueMmol(), GLUCOSE_RECORD_IDENTIFIER));
        }

        if (ins1 != null)
            dict.addUint16(ins1.secs, packValue(ins1.units, INSULIN_RECORD_IDENTIFIER));
        if (carb1 != null)
            dict.addUint16(carb1.secs, packValue(carb1.getValue(), CARB_RECORD_IDENTIFIER));
        if (ins2 != null)
            dict.addUint16(ins2.secs, packValue(ins2.units, INSULIN_RECORD_IDENTIFIER));
        if (carb2 != null)
            dict.addUint16(carb2.secs, packValue(carb2.getValue(), CARB_RECORD_IDENTIFIER));

        // With nothing to show, a single marker entry is sent so the watch still gets an answer,
        // under transaction id SUMMARY_RECORDS_MESSAGE_IDENTIFIER, which the nack handler uses to
        // resend.
        if (dict.size() == 0)
            dict.addUint16(SUMMARY_RECORDS_MESSAGE_IDENTIFIER, RECORDS_EMPTY_IDENTIFIER);
        PebbleKit.sendDataToPebbleWithTransactionId(mCtx, PEBBLE_APP_UUID, dict, SUMMARY_RECORDS_MESSAGE_IDENTIFIER);
    }

    /**
     * Stores the data received from the Pebble in the database.
     */
    public class updateDatabaseHandler implements Runnable{
        /**
         * Dictionary from the watch or built from a datalog entry; the message type entry is
         * removed from it during run().
         */
        PebbleDictionary data;
        private boolean synchronizationRequestReceived;

        /**
         * synchRequestReceived makes run() resend the BG settings after storing, as the data
         * receiver does for application start messages.
         */
        public updateDatabaseHandler(boolean synchRequestReceived, PebbleDictionary dict) {
            synchronizationRequestReceived = synchRequestReceived;
            data = dict;
        }

        /**
         * Runs on the Handler's thread: asks the watch for its software version, stores new
         * records, then announces the change.
         */
        @Override
        public void run() {
            final PebbleDictionary askBufferDict = new PebbleDictionary();

            askBufferDict.addUint16(MESSAGE_TYPE_IDENTIFIER, SOFTWARE_VERSION);
            PebbleKit.sendDataToPebble(mCtx, PEBBLE_APP_UUID, askBufferDict);
            // open database and put into new record object

            SyncDBSession session = null;
            try {
                // The session comes from the application object's database instance and is closed
                // in the finally block even when a query throws.
                session =  new SyncDBSession(((DiabetesDiaryApplication)mCtx.getApplicationContext()).getDBInstance());

                // Tuples are copied before the message type entry is removed, so that entry is
                // unpacked too: a value of 17 has last digit 7, matches no record type and yields
                // null, so nothing is stored for it.
                List<PebbleTuple> tuples = new ArrayList<>();
                for(PebbleTuple tuple: data){
                    tuples.add(tuple);
                }
                if (data.getInteger(MESSAGE_TYPE_IDENTIFIER) == (long)GENERAL_REGISTRATION) {
                    data.remove(MESSAGE_TYPE_IDENTIFIER);
                    for (PebbleTuple pebbleTuple : tuples) {
                        // Each remaining tuple maps an epoch-second timestamp key to a packed
                        // value, the shape built by processRegistrationsDatalog.
                        long infoVal = (Long) pebbleTuple.value;
                        int timestamp = (int) pebbleTuple.key;
                        Record record = unpackValue(mCtx, infoVal, timestamp);
                        if (null != record) {
                            if (duplicateExists(session, record) == false) {
                                session.addRecord(record);
                            }
                        }
                    }
                }else if (data.getInteger(MESSAGE_TYPE_IDENTIFIER) == (long)ACTIVITY_RECORD) {
                    // An activity message carries value, start time and optionally geo info under
                    // fixed keys; a record is built only when both the value and the start time
                    // are present.
                    data.remove(MESSAGE_TYPE_IDENTIFIER);
                    String geoInfo = "";
                    Record record = null;
                    if (data.contains(ACTIVITY_GEO_INFO))
                        geoInfo = data.getString(ACTIVITY_GEO_INFO);

                    Long infoVal = null;
                    Long timestamp = null;

                    if (data.contains(ACTIVITY_RECORD))
                        infoVal = data.getInteger(ACTIVITY_RECORD);
                    if (data.contains(ACTIVITY_START_TIME))
                        timestamp = data.getInteger(ACTIVITY_START_TIME);
                    if (infoVal != null && timestamp != null)
                        record = unpackActivityValue(mCtx, infoVal, timestamp, geoInfo);
                    if (record != null) {
                        if (duplicateExists(session, record) == false) {
                            session.addRecord(record);
                        }
                    }
                }
            } finally {
                if (session != null)
                    session.close();
            }
            // After an application start the watch gets the current unit again, read fresh from
            // preferences.
            if (synchronizationRequestReceived) {
                sUnitsPreference = UnitTools.getPreferredUnit(mCtx, R.string.blood_glucose_unit_pref_key, R.string.pref_blood_glucose_measure_unit_default);
                sendBGSettings();
            }
            // The broadcast reaches mReceiver, which reloads mRecords and sends the summary, so
            // the watch sees what was just stored.
            notifyUpdatedRecordsFromExternalDatasource();
            Actions.broadcastNewRecordsPebble(mCtx);
        }
    }

    /**
     * Created with the no-argument Handler constructor, so posted tasks run on the looper of the
     * thread that built this object.
     */
    final Handler handler = new Handler();

    /**
     * Any of the four record-change actions reloads the latest records and pushes the summary to
     * the watch; this includes the action that updateDatabaseHandler broadcasts itself.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("no.garvavo.diabetesdiary.action.NEW_RECORDS_BLUETOOTH") ||
                    action.equals("no.garvavo.diabetesdiary.action.RECORDS_UPDATE_EXT_DATASOURCE") ||
                    action.equals("no.garvavo.diabetesdiary.action.RECORDS_UPDATE_MANUALLY") ||
                    action.equals("no.garvavo.diabetesdiary.action.NEW_RECORDS_PEBBLE")) {
                    updateFromDatabase();
                    // Send summary records to pebble
                    sendSummaryRecords();
                }
            }
         }
    };

    /**
     * A record counts as a duplicate when its own table already holds a row with exactly the same
     * seconds, deleted or not; a null record counts as one, so callers skip it. Any type other
     * than glucose, insulin or carbs is checked against the activity table.
     */
    private boolean duplicateExists(SyncDBSession session, Record record) {
        if (null == record)
            return true;
        if (record instanceof GlucoseRecord){
            List<Record> bgRecords = session.queryRecords(GlucoseRecord.class, Query.where(FieldName.RECORD_SECS + "==" + record.secs));
            return !bgRecords.isEmpty();
        } else if (record instanceof InsulinRecord){
            List<Record> insRecords = session.queryRecords(InsulinRecord.class, Query.where(FieldName.RECORD_SECS + "==" + record.secs));
            return !insRecords.isEmpty();
        } else if (record instanceof CarbRecord){
            List<Record> carbRecords = session.queryRecords(CarbRecord.class, Query.where(FieldName.RECORD_SECS + "==" + record.secs));
            return !carbRecords.isEmpty();
        }else { // check for activity records
            List<Record> activityRecords = session.queryRecords(ActivityRecord.class, Query.where(FieldName.RECORD_SECS + "==" + record.secs));
            return !activityRecords.isEmpty();
        }
    }

    /**
     * Replaces mRecords with a fresh summary set; this casts the context itself, not its
     * application context, to DiabetesDiaryApplication.
     */
    private void updateFromDatabase() {
        SyncDBSession session = null;
        try {
            session = new SyncDBSession(((DiabetesDiaryApplication)mCtx).getDBInstance());
            mRecords = getSummaryRecords(session);
        }
        finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Hands the work to runIfThreadIsIdle.
     */
    @Override
    public void clearAllDatasourceRecordsFromDb() {
        runIfThreadIsIdle(new Runnable() {
            @Override
            public void run() {
                clearAllDatasourceRecordsFromDbInThisThread();
            }
        });
    }

    /**
     * The flushing state brackets the removal, and notification and broadcast happen only when at
     * least one record was removed.
     */
    public void clearAllDatasourceRecordsFromDbInThisThread() {
        setState(EXTSRC_RUNSTATE_FLUSHING_DATA);
        if (removeAllRecordsForDatasource() > 0) {
            notifyUpdatedRecordsFromExternalDatasource();
            Actions.broadcastNewRecordsPebble(mContext);
        }
        unsetState(EXTSRC_RUNSTATE_FLUSHING_DATA);
    }

    /**
     * Layout read here: bytes 4-7 little-endian timestamp, bytes 8-9 little-endian 16-bit packed
     * value; entries shorter than 10 bytes or older than VALID_TIMESTAMP are rejected with false.
     */
    private boolean processRegistrationsDatalog(byte[] data) {
        if (data == null || data.length < 10)
            return false;
        final PebbleDictionary dict = new PebbleDictionary();
        byte[] timestamp = new byte[4];
        System.arraycopy(data, 4, timestamp, 0, 4);
        ByteBuffer buffer = ByteBuffer.wrap(timestamp);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // Swapping the two bytes into a default big-endian buffer reads them as little-endian:
        // data[8] = 0xE5 and data[9] = 0x02 give 0x02E5 = 741.
        byte [] buff = {data[9], data[8]};
        ByteBuffer value = ByteBuffer.wrap(buff);

        int timestampValue;
        short val;
        try{
            timestampValue = buffer.getInt();
            val = value.getShort();
        }catch(Exception ex){
            return false;
        }

        if(timestampValue < VALID_TIMESTAMP)// check if the timestamp value is valid
            return false;

        // Builds the same shape as a GENERAL_REGISTRATION message from the watch, with timestamp
        // as key and packed value as entry, so updateDatabaseHandler handles both alike.
        dict.addInt32(MESSAGE_TYPE_IDENTIFIER, GENERAL_REGISTRATION);
        dict.addInt32(timestampValue, val);
        if (dict.size() > 0) {
            updateDatabaseHandler handler = new updateDatabaseHandler(false, dict);
            this.handler.post(handler);
        }
        return true;
    }

    /**
     * Layout: bytes 0-3 little-endian timestamp, then MINUTE_STEPS_COUNT bytes of steps, one per
     * minute.
     */
    private boolean processStepsDatalog(byte[] data) {
        if (data == null || data.length < 4 + MINUTE_STEPS_COUNT)
            return false;

        byte[] timestamp = new byte[4];
        System.arraycopy(data, 0, timestamp, 0, 4);
        ByteBuffer buffer = ByteBuffer.wrap(timestamp);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        int timestampValue;
        try{
            timestampValue = buffer.getInt();
        }catch(Exception ex){
            return false;
        }

        // Moves the timestamp back from the last minute to the first of the five, e.g. T becomes T
        // - 240.
        timestampValue = timestampValue-(4*60);   // (4*60) = (MINUTE_STEPS_COUNT-1) * 60, last 4min's of measurements

        if(timestampValue < VALID_TIMESTAMP)// check if the timestamp value is valid
            return false;
        byte [] val = new byte[MINUTE_STEPS_COUNT];
        int i = 0;
        while (i < MINUTE_STEPS_COUNT){
            if ((data[i+4]&0xFF) < 0){
                return false;
            } else {
                val[i] = data[i+4];
            }
            i++;
        }
        // The validated steps go to updateStepsRecords, and a sync is scheduled ten minutes later
        // instead of writing at once.
        updateStepsRecords(timestampValue, val);
        scheduledSyncLatestChangesToDb(10*60*1000); // steps recorded should be synced with scheduler
        return true;
    }

    /**
     * Layout: bytes 4-7 little-endian start timestamp, bytes 8-11 little-endian 32-bit packed
     * activity value, read through a byte-reversed big-endian buffer as in
     * processRegistrationsDatalog.
     */
    private boolean processActivityDatalog(byte[] data) {
        if (data == null || data.length < 12)
            return false;
        final PebbleDictionary dict = new PebbleDictionary();
        byte[] timestamp = new byte[4];
        System.arraycopy(data, 4, timestamp, 0, 4);
        ByteBuffer buffer = ByteBuffer.wrap(timestamp);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        byte [] buff = {data[11], data[10], data[9], data[8]};
        ByteBuffer value = ByteBuffer.wrap(buff);

        int timestampValue;
        int val;
        try{
            timestampValue = buffer.getInt();
            val = value.getInt();
        }catch(Exception ex){
            return false;
        }
        if(timestampValue < VALID_TIMESTAMP)// check if the timestamp value is valid
            return false;

        // Mirrors an ACTIVITY_RECORD message from the watch so the same branch in
        // updateDatabaseHandler stores it.
        dict.addInt32(MESSAGE_TYPE_IDENTIFIER, ACTIVITY_RECORD);
        dict.addInt32(ACTIVITY_START_TIME, timestampValue);
        dict.addInt32(ACTIVITY_RECORD, val);
        if (dict.size() > 0) {
            updateDatabaseHandler handler = new updateDatabaseHandler(false, dict);
            this.handler.post(handler);
        }
        return true;
    }

    /**
     * Unregisters the preference listener and every receiver start() added, then empties the list
     * so a second stop() unregisters nothing twice.
     */
    public void stop() {
        PreferenceManager.getDefaultSharedPreferences(mCtx).unregisterOnSharedPreferenceChangeListener(mSharedPreferenceListener);
        for (BroadcastReceiver receiver : mRegisteredReceivers)
            mCtx.unregisterReceiver(receiver);
        mRegisteredReceivers.clear();
    }

    /**
     * Calling stop() first keeps repeated start() calls from registering each receiver twice;
     * mRecords is loaded before any summary can be sent.
     */
    public void start() {
        stop();
        updateFromDatabase();

        // Register broadcast receiver
        IntentFilter f = new IntentFilter();
        f.addAction("no.garvavo.diabetesdiary.action.NEW_RECORDS_BLUETOOTH");
        f.addAction("no.garvavo.diabetesdiary.action.RECORDS_UPDATE_MANUALLY");
        f.addAction("no.garvavo.diabetesdiary.action.RECORDS_UPDATE_EXT_DATASOURCE");
        f.addAction("no.garvavo.diabetesdiary.action.NEW_RECORDS_PEBBLE");
        mCtx.registerReceiver(mReceiver, f);
        mRegisteredReceivers.add(mReceiver);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mCtx);
        // Any change to the glucose unit preference is pushed to the watch at once.
        mSharedPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if (key.equals(mCtx.getResources().getString(R.string.blood_glucose_unit_pref_key))) {
                    String bgUnit = UnitTools.getPreferredUnit(mCtx, R.string.blood_glucose_unit_pref_key, R.string.pref_blood_glucose_measure_unit_default);
                    sendBGSettings(bgUnit);
                }
            }
        };
        sharedPref.registerOnSharedPreferenceChangeListener(mSharedPreferenceListener);

        // A rejected summary or settings message is sent again under the same transaction id.
        mRegisteredReceivers.add(PebbleKit.registerReceivedNackHandler(mCtx, new PebbleKit.PebbleNackReceiver(PEBBLE_APP_UUID) {
            @Override
            public void receiveNack(Context context, final int transactionId){
                switch (transactionId){
                    case SUMMARY_RECORDS_MESSAGE_IDENTIFIER:
                        sendSummaryRecords();
                        break;
                    case SETTINGS_MESSAGE_IDENTIFIER:
                        sendBGSettings();
                        break;
                        default:
                }
            }
        }));

        // Once the watch acknowledges the settings, the summary follows, so summaries arrive after
        // the unit they depend on.
        mRegisteredReceivers.add(PebbleKit.registerReceivedAckHandler(mCtx, new PebbleKit.PebbleAckReceiver(PEBBLE_APP_UUID) {
            @Override
            public void receiveAck(Context context, final int transactionId){
                switch (transactionId){
                    case SETTINGS_MESSAGE_IDENTIFIER:
                        sendSummaryRecords();
                }
            }
        }));

        // On every watch connection, the app asks the watch for its pending datalog data and sends
        // the current summary.
        mRegisteredReceivers.add(PebbleKit.registerPebbleConnectedReceiver(mCtx, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent){
                final PebbleDictionary dict = new PebbleDictionary();

                dict.addUint16(MESSAGE_TYPE_IDENTIFIER, REQUEST_DATALOG);
                if (dict.size() > 0) {
                    PebbleKit.sendDataToPebble(mCtx, PEBBLE_APP_UUID, dict);
                }
                // Send summary records to pebble
                sendSummaryRecords();
            }
        }));

        // Datalog entries are sorted by tag; unknown tags are ignored, and the boolean results of
        // the process methods are discarded.
        mRegisteredReceivers.add(PebbleKit.registerDataLogReceiver(mCtx, new PebbleKit.PebbleDataLogReceiver(PEBBLE_APP_UUID) {
            @Override
            public void receiveData(Context context, UUID logUuid, Long timestamp, final Long tag, byte[] data){  // timestamp is not used
                switch (tag.intValue()){
                   case REGISTRATIONS_DATALOG:
                        processRegistrationsDatalog(data); // called from UI thread
                        break;
                    case STEPS_DATALOG:
                        processStepsDatalog(data); // called from UI thread
                        break;
                    case ACTIVITY_DATALOG:
                        processActivityDatalog(data); // called from UI thread
                        break;
                    default:
                        break;
                    }
            }
        }));

        // Each message is acknowledged first; the settings fields are updated on this thread and
        // storage is posted to the Handler.
        mRegisteredReceivers.add(PebbleKit.registerReceivedDataHandler(mCtx, new PebbleKit.PebbleDataReceiver(PEBBLE_APP_UUID) {
            @Override
            public void receiveData(Context context, final int transactionId, final PebbleDictionary data){  // this function is called from the UI thread
                PebbleKit.sendAckToPebble(context, transactionId);
                boolean synchronizationRequestReceived = false;
                // The value 5 is APPLICATION_START_IDENTIFIER.
                if (data.getInteger(MESSAGE_TYPE_IDENTIFIER) == 5)
                    synchronizationRequestReceived = true;
                if (data.getInteger(MESSAGE_TYPE_IDENTIFIER) == SOFTWARE_VERSION || data.getInteger(MESSAGE_TYPE_IDENTIFIER) == APPLICATION_START_IDENTIFIER){
                    Long features = data.getUnsignedIntegerAsLong(FEATURES_AVAILABLE);
                    if (features != null)
                        sFeaturesAvailable = features.intValue();
                    else
                        sFeaturesAvailable = 0;
                }
                if (data.getInteger(MESSAGE_TYPE_IDENTIFIER) == ACTIVITY_TRACKING)
                    sActivityTracking = (data.getInteger(ACTIVITY_TRACKING) > 0);

                if (synchronizationRequestReceived) {
                    sUnitsPreference = UnitTools.getPreferredUnit(context, R.string.blood_glucose_unit_pref_key, R.string.pref_blood_glucose_measure_unit_default);
                    sendBGSettings();
                }
                // Only registration and activity messages reach the database handler; the other
                // message types only update the static fields above.
                if (data != null && (data.size() > 0 && (data.getInteger(MESSAGE_TYPE_IDENTIFIER) == GENERAL_REGISTRATION
                        || data.getInteger(MESSAGE_TYPE_IDENTIFIER) == ACTIVITY_RECORD))) {
                    updateDatabaseHandler handler = new updateDatabaseHandler(synchronizationRequestReceived, data);
                    PebbleDatasource.this.handler.post(handler);
                }
            }
        }));

    }

    @Override
    public void syncAllRecordsToDb() {
    }

    /**
     * Runs a sync now if the worker thread is idle.
     */
    public void syncLatestChangesToDb() {
        runIfThreadIsIdle(new Runnable() {
            @Override
            public void run() {
                syncLatestChangesToDbInThisThread();
            }
        });
    }

    /**
     * Queues a sync to run after delay milliseconds once the worker thread is idle; the steps
     * datalog uses 10 minutes.
     */
    public void scheduledSyncLatestChangesToDb(long delay) {
        runWhenThreadIsIdle(new Runnable() {
            @Override
            public void run() {
                syncLatestChangesToDbInThisThread();
            }
        }, delay);
    }

    /**
     * Does nothing while the source is disabled, and the activity-tracking flag last reported by
     * the watch decides how extractActivities runs.
     */
    public void syncLatestChangesToDbInThisThread() {
        if (!isEnabled())
            return;

        extractActivities(sActivityTracking);
    }

    @Override
    public void enableSource() {
        setState(EXTSRC_RUNSTATE_ENABLED);
    }

    /**
     * Disables first, so the clear runs with the source already off.
     */
    @Override
    public void disable(boolean clearDB) {
        setDisabled();
        if (clearDB)
            clearAllDatasourceRecordsFromDb();
    }

    @Override
    public void setDisabled() {
        setEnabled(false);
    }

    @Override
    public boolean isEnabled() {
        return hasState(EXTSRC_RUNSTATE_ENABLED);
    }

    @Override
    public void setEnabled() {
        setEnabled(true);
    }

    /**
     * Enabled is one bit of the superclass run state, set and cleared without touching other state
     * bits such as flushing.
     */
    private void setEnabled(boolean enabled) {
        if (enabled)
            setState(EXTSRC_RUNSTATE_ENABLED);
        else
            unsetState(EXTSRC_RUNSTATE_ENABLED);
    }

}
