package no.garvavo.diabetesdiary.server;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.LogUtils;
import no.garvavo.diabetesdiary.Utils;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.diastat.Period;
import no.garvavo.diabetesdiary.diastat.PeriodSet;
import no.garvavo.diabetesdiary.diastat.Trend;
import no.garvavo.diabetesdiary.diastat.TrendSet;
import no.garvavo.diabetesdiary.record.ActivityRecord;
import no.garvavo.diabetesdiary.record.CaloriesRecord;
import no.garvavo.diabetesdiary.record.CarbRecord;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.InsulinRecord;
import no.garvavo.diabetesdiary.record.Record;

import org.xmlrpc.android.XMLRPCException;
import org.xmlrpc.android.XMLRPCSSLClient;

/**
 * <p>This handles constructing datasets for sending to server,
 * and sending those datasets to the server.</p>
 */
public class SendToServerJob {

    // Shared preferences
    public static final String DATASERVER_URL_PREF_NAME = "dataserverurl";
    /**
     * Blank defaults make a missing preference fail the check in updateServerInfoFromPreferences.
     */
    private static final String DATASERVER_URL_PREF_DEFAULT = "";
    public static final String DATASERVER_USERNAME_PREF_NAME = "dataserverusername";
    private static final String DATASERVER_USERNAME_PREF_DEFAULT = "";
    public static final String DATASERVER_PASSWORD_PREF_NAME = "dataserverpassword";
    private static final String DATASERVER_PASSWORD_PREF_DEFAULT = "";

    // Shared data
    private String mDataServerUrl;
    private String mDataServerUsername;
    private String mDataServerPassword;

    // Environment variables
    private Context mContext;
    private final DiabetesDiaryApplication mApplication;

    /**
     * Establish a new connection to the server. Then, check the database for fresh data. Then,
     * send fresh data to the server.
     *
     * @param dbSession        The database session from which to get data.
     * @param lastUpdatedTimes The database times
     * @return A map containing updated times for all the database tables.
     */
    public Map<String, Date> doSendToServerData(SyncDBSession dbSession, Map<String, Date> lastUpdatedTimes) {
        // With a blank URL, username or password, nothing is sent. Every type gets the epoch,
        // which marks it as not sent. If that map is passed back in as lastUpdatedTimes, every
        // item modified after 1970 is selected again.
        if (updateServerInfoFromPreferences() == false) {
            Map<String, Date> returnMap = new HashMap<String, Date>();
            returnMap.put("serverlastsuccessfulsendrecords", new Date(0));
            returnMap.put("serverlastsuccessfulsendtrends", new Date(0));
            returnMap.put("serverlastsuccessfulsendperiodic", new Date(0));
            ServerManager.addSendJobStatusString(mContext, "ERROR: Server url or credentials blank");
            return returnMap;
        }

        // A new client is built on each job, so preference changes take effect on the next send.
        // Every RPC in this job goes through this client.
        mRpcClient = new XMLRPCSSLClient(mDataServerUrl,
                mDataServerUsername,
                mDataServerPassword,
                Utils.getShortImei(mContext, 5), 3);

        ServerManager.setSendJobStatusString(mContext, "Starting send job");
        Map<String, Date> successTimes = sendAllUpdatedData(dbSession, lastUpdatedTimes);
        return successTimes;
    }

    /**
     * @param lastUpdatedTimes The last successful send times, per data type.
     * @return The new successful send times, or the epoch for each type whose send failed.
     */
    private Map<String, Date> sendAllUpdatedData(SyncDBSession dbSession, Map<String, Date> lastUpdatedTimes) {
        // Update all the records, then all the trends, then all the periods.
        Map<String, Date> successTimes = new HashMap<String, Date>();

        // The time is taken before the send starts. Anything modified while the send runs is newer
        // than this stamp and goes out on the next run.
        Date recordsUpdateTime = new Date();
        // lastUpdatedTimes must contain all three keys. A missing key gives a null date, and that
        // throws when it is formatted or compared. The three sends are independent, so a failure
        // in one does not skip the others.
        if( (sendAllUpdatedRecords(dbSession, lastUpdatedTimes.get("serverlastsuccessfulsendrecords")) == true)) {
            successTimes.put("serverlastsuccessfulsendrecords", recordsUpdateTime);
        } else {
            successTimes.put("serverlastsuccessfulsendrecords", new Date(0));
        }

        Date trendsUpdateTime = new Date();
        if (sendAllUpdatedTrends(dbSession, lastUpdatedTimes.get("serverlastsuccessfulsendtrends")) == true) {
            successTimes.put("serverlastsuccessfulsendtrends", trendsUpdateTime);
        } else {
            successTimes.put("serverlastsuccessfulsendtrends", new Date(0));
        }

        Date periodsUpdateTime = new Date();
        if (sendAllUpdatedPeriods(dbSession, lastUpdatedTimes.get("serverlastsuccessfulsendperiodic")) == true) {
            successTimes.put("serverlastsuccessfulsendperiodic", periodsUpdateTime);
        } else {
            successTimes.put("serverlastsuccessfulsendperiodic", new Date(0));
        }
        Log.v("testus", "sendAllUpdatedData() returning successTimes: " + successTimes.toString());
        return successTimes;
    }

    /**
     * This gets each record that has had its data updated since it was last successfully sent to
     * the server. If the record has never been sent to the server, it will be sent at this time.
     *
     * @param recordLastUpdated The last time that the records were updated.
     */
    private boolean sendAllUpdatedRecords(SyncDBSession dbSession, Date recordLastUpdated) {
        List<Record> updatedRecords = getUpdatedRecordList(dbSession, recordLastUpdated);

        // The status line reports the count before any send is attempted.
        ServerManager.addSendJobStatusString(mContext, updatedRecords.size() + " new or updated records since\n" + recordLastUpdated.toLocaleString() + ".");

        // An empty set counts as success, so the caller's time for records still advances.
        if (updatedRecords.size() == 0) {
            Log.d(TAG, debugPrefix + ":sendAllUpdatedRecords(): ERROR: Nothing to send");
            return true;
        }

        List<Map<String, Object>> updatedRecordsList = multipleRecordsSerializer(updatedRecords);
        boolean resultSucceeded = handleRpcCall("storeObservations", updatedRecordsList);

        if (!resultSucceeded) {
            Log.d(TAG, debugPrefix + "ERROR: Sending of " + updatedRecordsList.size() + " observation records failed.");
        }
        return resultSucceeded;
    }

    /**
     * Get the list of records from the database which have been updated since the supplied date.
     *
     * @param sinceDate      The records returned were updated since this date.
     * @return          A list of all the records updated since the supplied date.
     */
    public List<Record> getUpdatedRecordList(SyncDBSession dbSession, Date sinceDate) {
        List<Record> allRecords = dbSession.queryAllRecords();
        List<Record> updatedRecordList = new ArrayList<Record>();

        for(Record record : allRecords) {
            // lastModified is in seconds and is scaled to compare with the millisecond date. The
            // comparison is strict, so a record modified exactly at sinceDate is not selected.
            if(record.getLastModified()*1000L > sinceDate.getTime()) {
                updatedRecordList.add(record);
                // This is a read path with a side effect: a record without a server key is given
                // one and written back before it is sent.
                if(record.getServerKey() == null) {
                    Log.e(TAG, "Record didn't have a server key " + record);
                    record.setServerKey(ServerUtils.generateServerKey(record, true));
                    dbSession.updateRecord(record);
                }
            }
        }
        return updatedRecordList;
    }

    /**
     * Take a list of records and return a list of Maps representing the records. This is used to
     * send to the records to the server, as a list of Maps is a basic XMLRPC
     * struct (library can send/receive them).
     *
     * @param recordsList   A List of all the records to be serialized.
     * @return details      details of all the records
     */
    private List<Map<String, Object>> multipleRecordsSerializer(List<Record> recordsList) {
        List<Map<String, Object>> details = new ArrayList<Map<String, Object>>();
        for (Record record : recordsList) {
            details.add(recordSerializer(record));
        }

        return details;
    }

    /**
     * Serialize the data from the supplied record to an XMLRPC struct (i.e. a Map<String,Object>)
     *
     * @param record    The record that needs to be serialized.
     * @return map      an XMLRPC struct (Map<String, Object>) with the record's data (+ other data that's necessary for deserialization)
     */
    private Map<String, Object> recordSerializer(Record record) {
        Map<String, Object> map = new HashMap<String, Object>();

        // Exact class matching is used rather than instanceof. A subclass, or any other record
        // type, falls through every branch.
        if (record.getClass() == GlucoseRecord.class) {
            GlucoseRecord newRecord = (GlucoseRecord) record;
            map.put("type", "blood");
            map.put("value", newRecord.getValue());
            // 1000L forces long arithmetic, so large second values do not overflow int.
            map.put("timestamp", new Date(newRecord.secs * 1000L));
            map.put("key", newRecord.getServerKey());

        } else if (record.getClass() == CarbRecord.class) {
            CarbRecord newRecord = (CarbRecord) record;
            map.put("type", "carb");
            // The value's field name differs per type ("value", "gram", "minutes", "units"). Each
            // name is part of the storeObservations payload.
            map.put("gram", newRecord.getValue());
            map.put("timestamp", new Date(newRecord.secs * 1000L));
            map.put("key", newRecord.getServerKey());

        } else if (record.getClass() == ActivityRecord.class) {
            ActivityRecord newRecord = (ActivityRecord) record;
            map.put("type", "activity");
            map.put("minutes", newRecord.getValue());
            map.put("timestamp", new Date(newRecord.secs * 1000L));
            map.put("key", newRecord.getServerKey());

        } else if (record.getClass() == InsulinRecord.class) {
            InsulinRecord newRecord = (InsulinRecord) record;
            map.put("type", "insulin");
            map.put("units", newRecord.units);
            map.put("timestamp", new Date(newRecord.secs * 1000L));
            map.put("key", newRecord.getServerKey());

        } else if (record.getClass() == CaloriesRecord.class) {
            CaloriesRecord newRecord = (CaloriesRecord) record;
            map.put("type", "calories");
            map.put("units", newRecord.getValue());
            map.put("timestamp", new Date(newRecord.secs * 1000L));
            map.put("key", newRecord.getServerKey());
        }
        // An unmatched record type returns an empty map, and that map is still added to the list
        // that is sent.
        return map;
    }

    /***************************************************************
     * SEND TRENDS
     ***************************************************************/

    /**
     * This gets each trend that has had its data updated since it was last successfully sent to
     * the server. If the trend has never been sent to the server, it will be sent at this time.
     *
     * @param trendsLastUpdated The last time that the trends were updated.
     */
    private boolean sendAllUpdatedTrends(SyncDBSession dbSession, Date trendsLastUpdated) {
        List<Trend> updatedTrends = getUpdatedTrendList(dbSession, trendsLastUpdated);

        ServerManager.addSendJobStatusString(mContext, updatedTrends.size() + " new or updated trends since:\n" + trendsLastUpdated.toLocaleString() + ".");
        if(updatedTrends.size() == 0) {
            Log.d(TAG, debugPrefix + ":sendAllUpdatedTrends(): ERROR: Nothing to send");
            return true;
        }

        List<Map<String, Object>> updatedTrendsList = multipleTrendsSerializer(updatedTrends);

        boolean resultSucceeded = handleRpcCall("storeObservations", updatedTrendsList);
        if(resultSucceeded == false) {
            Log.d(TAG, debugPrefix + "ERROR: Sending of " + updatedTrendsList.size() + " trends failed.");
        }
        return resultSucceeded;
    }

    /**
     * Get the list of trends from the database that have been updated since the supplied date.
     *
     * @param sinceDate      The trends returned were updated since this date.
     * @return          A list of all the trends updated since the supplied date.
     */
    private List<Trend> getUpdatedTrendList(SyncDBSession dbSession, Date sinceDate) {
        List<Trend> updatedTrendList = new ArrayList<Trend>();

        // For each trend in each trend set...
        for(TrendSet trendSet : dbSession.queryTrendSets()) {
            for(Trend trend : trendSet.getTrends()) {
                // If the trend was updated since the given 'sinceDate'
                if( new Date(Long.valueOf(trend.getLastModified()) * 1000).after(sinceDate) ) {
                    updatedTrendList.add(trend);
                }
            }
        }

        return updatedTrendList;
    }

    /**
     * Take a set of trends and return a list of Maps representing the trends in the trend
     * list. (This is then used to send all the trends to the server.)
     *
     * @param trendsList    A List of all the trends to be serialized.
     * @return details      A list of maps containing all the data from all the trends in
     *                      the supplied trends list.
     */
    private List<Map<String, Object>> multipleTrendsSerializer(List<Trend> trendsList) {
        List<Map<String, Object>> details = new ArrayList<Map<String, Object>>();

        for (Trend trend : trendsList) {
            details.add(trendSerializer(trend));
        }
        return details;
    }

    /**
     * Serialize the data from the supplied trend to an XMLRPC struct (i.e. a Map<String,Object>)
     *
     * @param trend The trend that needs to be serialized.
     * @return map  an XMLRPC struct (Map<String, Object>) with the trend's data (+ other data that's necessary for deserialization)
     */
    private Map<String, Object> trendSerializer(Trend trend) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("type", "trend");
        map.put("end_value", trend.value);
        // end is in seconds. The product is cast to long milliseconds for the Date.
        map.put("end_timestamp", new Date((long)(trend.end * 1000)));
        map.put("length", trend.length);
        map.put("slope", trend.deriv);
        // The timestamp sent is the last-modified time, not the trend's end time.
        map.put("timestamp", new Date(Long.valueOf(trend.getLastModified()) * 1000));
        map.put("key", trend.getServerKey());
        return map;
    }

    /***************************************************************
     * SEND PERIODS
     ***************************************************************/

    /**
     * This gets each period that has had its data updated since it was last successfully sent to
     * the server. If the period has never been sent to the server, it will be sent at this time.
     *
     * @param periodsLastUpdated The last time that the periods were updated.
     * @return True if there was nothing to send or the server accepted the periods.
     */
    private boolean sendAllUpdatedPeriods(SyncDBSession dbSession, Date periodsLastUpdated) {
        List<Period> updatedPeriods = getUpdatedPeriodList(dbSession, periodsLastUpdated);

        ServerManager.addSendJobStatusString(mContext, updatedPeriods.size() + " new or updated periods since:\n" + periodsLastUpdated.toLocaleString() + ".");
        if(updatedPeriods.size() == 0) {
            Log.d(TAG, debugPrefix + ":sendAllUpdatedPeriods(): ERROR: Nothing to send");
            return true;
        }

        List<Map<String, Object>> updatedPeriodsList = multiplePeriodsSerializer(updatedPeriods);
        boolean resultSucceeded = handleRpcCall("storeObservations", updatedPeriodsList);

        if(resultSucceeded == false) {
            Log.d(TAG, debugPrefix + "ERROR: Sending of " + updatedPeriods.size() + " periods failed.");
        }
        return resultSucceeded;
    }

    /**
     * Get the list of periods from the database that have been updated since the supplied date.
     *
     * @return A list of all the periods updated since the supplied date.
     */
    private List<Period> getUpdatedPeriodList(SyncDBSession dbSession, Date sinceDate) {
        List<Period> updatedPeriodList = new ArrayList<Period>();

        // For each period in each period set...
        for(PeriodSet periodSet : dbSession.queryPeriodSets(SyncDBSession.GET_ALL_PERIODSET)) {
            for(Period period : periodSet.getPeriods()) {
                // If the period was updated since the given 'sinceDate'
                if( new Date(Long.valueOf(period.getLastModified()) * 1000).after(sinceDate) ) {
                    updatedPeriodList.add(period);
                }
            }
        }
        return updatedPeriodList;
    }

    /**
     * Take a set of periods and return a list of Maps representing the periods in the periods
     * list. (This set can then be used to send all the periods to the server.)
     *
     * @param periodsList   A List of all the periods to be serialized.
     * @return details      A list of Maps containing all the data from all the periods in
     *                      the supplied periods list.
     */
    private List<Map<String, Object>> multiplePeriodsSerializer(List<Period> periodsList) {
        List<Map<String, Object>> details = new ArrayList<Map<String, Object>>();
        for (Period period : periodsList) {
            details.add(periodSerializer(period));
        }
        return details;
    }

    /**
     * Serialize the data from the supplied period to an XMLRPC struct (i.e. a Map<String,Object>)
     *
     * @param period The period that needs to be serialized.
     * @return map  an XMLRPC struct (Map<String, Object>) with the period's data (+ other data that's necessary for deserialization)
     */
    private Map<String, Object> periodSerializer(Period period) {
        Map<String, Object> map = new HashMap<String, Object>();

        // The arrays are boxed into lists so the XMLRPC library can send them as arrays.
        List<Double> values = new ArrayList<Double>();
        for (int i = 0; i < period.value.length; i++) {
            values.add(period.value[i]);
        }

        List<Double> variances = new ArrayList<Double>();
        for (int i = 0; i < period.variance.length; i++) {
            variances.add(period.variance[i]);
        }

        // length is the period span in seconds: DAY 86400, WEEK 604800, MONTH 2592000. A type not
        // listed sends 0.
        int length = 0;
        switch (period.type) {
            case DAY:
                length = 24 * 3600;
                break;
            case WEEK:
                length = 7 * 24 * 3600;
                break;
            case MONTH:
                // A month is fixed at 30 days regardless of the calendar.
                length = 30 * 24 * 3600;
                break;
            default:
                break;
        }

        map.put("type", "periodicity");
        map.put("values", values);
        map.put("variances", variances);
        map.put("length", length);
        // pValue is narrowed to float before sending.
        map.put("power", (float) period.pValue);
        map.put("timestamp", new Date(Long.valueOf(period.getLastModified()) * 1000));
        map.put("key", period.getServerKey());
        return map;
    }

    /***************************************************************
     * EARLY HELPER FUNCTIONS
     ***************************************************************/

    /**
     * Update the server information based on the settings found in the preferences file.
     *
     * @return True if all of the server settings have been set to non-blank values.
     */
    private boolean updateServerInfoFromPreferences() {
        mDataServerUrl =
                PreferenceManager.getDefaultSharedPreferences(mContext).getString(DATASERVER_URL_PREF_NAME,
                        DATASERVER_URL_PREF_DEFAULT);
        mDataServerUsername =
                PreferenceManager.getDefaultSharedPreferences(mContext).getString(DATASERVER_USERNAME_PREF_NAME,
                        DATASERVER_USERNAME_PREF_DEFAULT);
        mDataServerPassword =
                PreferenceManager.getDefaultSharedPreferences(mContext).getString(DATASERVER_PASSWORD_PREF_NAME,
                        DATASERVER_PASSWORD_PREF_DEFAULT);
        // All three settings must be non-empty. The client is only built after this passes.
        if (mDataServerUrl.length() < 1
                || mDataServerUsername.length() < 1
                || mDataServerPassword.length() < 1) {
            return false;
        }

        return true;
    }

    /***************************************************************
     * Client
     ***************************************************************/

    /**
     * The RPC Client used for sending data to the server.
     */
    private XMLRPCSSLClient mRpcClient;

    /**
     * Call the specified XMLRPC method with the specified 'data' struct. Returns true if the
     * server reported success; on failure, the error is passed to the ServerManager and false
     * is returned.
     */
    private boolean handleRpcCall(String server, List<Map<String, Object>> data) {
        boolean result = false;
        try {
            ServerManager.addSendJobStatusString(mContext, "Calling server...");
            // mRpcClient must already be set by doSendToServerData. The response is expected to be
            // a struct holding "status" and, on success, "keys".
            Map<String, Object> response = (Map<String, Object>) mRpcClient.call(server, data);

            try {
                // The status is compared case-insensitively. A missing status, a missing reason or
                // a non-array "keys" throws here, and the inner catch reports that as
                // SERVERSEND_RETURNTYPEERROR.
                if (((String) response.get("status")).equalsIgnoreCase("FAILED")) {
                    String reason = (String) response.get("reason");
                    String description = (String) response.get("description");
                    // Only these two reasons are passed to ServerManager. Any other FAILED reason
                    // just leaves result false.
                    if (reason.equalsIgnoreCase("ZopeError")) {
                        // Handle a zope server error.
                        ServerManager.handleServerSendError(mContext, mApplication, ServerManager.ServerSendErrorCode.SERVERSEND_ZOPEERROR, description);
                    } else if (reason.equalsIgnoreCase("ERROR_DATA_DISABLED")) {
                        // Handle a server ERROR_DATA_DISABLED error.
                        ServerManager.handleServerSendError(mContext, mApplication, ServerManager.ServerSendErrorCode.SERVERSEND_DATASENDDISABLED, description);
                    }
                } else {
                    // The server responded with success; list the returned keys
                    Object[] updateResults = (Object[]) response.get("keys");

                    String retlist = "";
                    for (Object eachresult : updateResults) {
                        // The key summary in the log is capped once it passes 30 characters. The
                        // status count still uses every key.
                        if (retlist.length() > 30) {
                            retlist += "...";
                            break;
                        } else {
                            retlist += ((String) eachresult).toString() + ", ";
                        }
                    }
                    ServerManager.addSendJobStatusString(mContext, "Successfully sent " + updateResults.length + " items.");
                    Log.d(TAG, debugPrefix + " : handleRpcCall to method \"" + server + "\" : Returned objects in array (" + updateResults.length + "): " + retlist);
                    result = true;
                }

            } catch (Exception e) {
                // Any parse failure of a response is reported as a return-type error, and result
                // stays false.
                ServerManager.addSendJobStatusString(mContext, "ERROR: Server returned unknown exception:\n" + e.toString());
                ServerManager.handleServerSendError(mContext, mApplication, ServerManager.ServerSendErrorCode.SERVERSEND_RETURNTYPEERROR, "Call to method: " + server + " returned unknown datatype exception: " + e.toString());
            }

        } catch (XMLRPCException e) {
            Log.d(TAG, debugPrefix + " : handleRpcCall to method \"" + server + "\" : Got XMLRPCException while sending data to server: " + e.toString());
            // The exception is mapped to an error code before ServerManager handles it.
            ServerManager.ServerSendErrorCode ssCode = ServerManager.ServerSendErrorCode.get(e);
            ServerManager.handleServerSendError(mContext, mApplication, ssCode, "XMLRPCException occured: " + e.toString());
            ServerManager.addSendJobStatusString(mContext, "ERROR: Server returned unknown exception:\n" + e.toString());
        }

        return result;
    }


    /******************
     * CONSTRUCTORS/STATIC VARIABLES
     *****************/
    // Logging
    public static final String TAG = LogUtils.makeLogTag("SendToServerJob");
    public static final String debugPrefix = "SendToServerJob: ";


    /**
     * The RPC client is not created here. It stays null until doSendToServerData passes the
     * preference check.
     */
    public SendToServerJob(Context context, DiabetesDiaryApplication application) {
        this.mContext = context;
        this.mApplication = application;
    }

}
