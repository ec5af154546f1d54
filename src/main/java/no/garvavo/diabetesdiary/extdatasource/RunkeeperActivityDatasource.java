package no.garvavo.diabetesdiary.extdatasource;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import no.garvavo.diabetesdiary.Actions;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.database.DBRecordID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity datasource backed by the RunKeeper web service.
 * The OAuth token is stored in the shared preferences and used for every request other than authorization.
 */
public class RunkeeperActivityDatasource extends ExternalActivityDatasource {
	public static String		  	sQName			= "com.runkeeper";
	public  String					mBaseUrl			= "https://api.runkeeper.com";
	public  String					mUserPath 			= "/user";
	public  String					mAllActivitiesPath	= "/fitnessActivities";
	public  String					mChangeLogPath		= "/changeLog";
	public  String					mCommentsPath		= "/comments";
    public final String  mDisplayName   = "RunKeeper";
    public final String    mShortTag       = "R";   
    public final String    mQName          = "com.runkeeper";
    public final String    mAuthUrl        = "https://runkeeper.com/apps/authorize";
    public final String    mTokenUrl       = "https://runkeeper.com/apps/token";
    public final String    mDeAuthUrl      = "https://runkeeper.com/apps/de-authorize";
    public final String    mClientId       = "YOUR_RUNKEEPER_CLIENT_ID";
    public final String    mClientSecret   = "YOUR_RUNKEEPER_CLIENT_SECRET";
		
	// JSON TAGS
	private final String JSON_TAG_ACTIVITY_ITEMS		= "items";		//(Array of) response dictionary
	private final String JSON_TAG_ACTIVITY_DURATION		= "duration";			// Activity values
	private final String JSON_TAG_ACTIVITY_DISTANCE		= "total_distance";		// Activity values
	private final String JSON_TAG_ACTIVITY_START_TIME	= "start_time";			// Activity values
	private final String JSON_TAG_ACTIVITY_TYPE			= "type";				// Activity values
	private final String JSON_TAG_ACTIVITY_URI			= "uri";				// Activity values
	private final String JSON_TAG_ACTIVITY_COUNT		= "size";				// Collection dictionary
	private final String JSON_TAG_CHANGELOG_ACTIVITIES	= "fitness_activities";	// Changelog collection dictionary
	private final String JSON_TAG_CHANGELOG_MODIFIED	= "modified";			// Changelog modified dictionary
	private final String JSON_TAG_CHANGELOG_DELETED		= "deleted";			// Changelog deleted dictionary
	
	private final String JSON_TAG_ACTIVITY_NOTES		= "notes";
	
	// PAGE PARAMS
	private final int JSON_PAGESIZE = 40;
	
	
	// SYNC PARAMS
	private final int MINIMUM_UPDATE_INTERVAL = 60;		// (60 sec) We will never process external data-sources more often than this
	private final int MAXIMUM_DELAY_BEFORE_FULLSYNC = 345600;		// (4 days) We will never use changelog for syncing more seldomly than this
	
	// UTD-FORMATS
	public final String JSON_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss";
	public final String NOEARLIERTHAN_DATE_FORMAT = "yyyy-MM-dd";	// 2011-05-01
	public final String HTTP_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss"; // 2011-07-11T09:37:16
	
	
	
	private long mLastSyncStartExternal;

	private Context mContext;
	private String mTokenKey;		// The preferencetag where we store the token (and change-status-detection)
	public OAuthHandler.OAuthSource mOAuthSource;
	public String mToken;
	
    public RunkeeperActivityDatasource(Context context) {
        super(context, sQName);
        mContext = context;
        
        // Build an OAuthSource with relevant values for initiating OAuth process.
        mOAuthSource = new OAuthHandler.OAuthSource(mDisplayName, mQName, mClientId, mClientSecret,
    			mAuthUrl, OAuthHandler.sReturnUriPre, mTokenUrl, mDeAuthUrl);
    	
    	mTokenKey = "oauth_token_" + mOAuthSource.mQName;
    	mName = mOAuthSource.mDisplayName;
    	sQName = mOAuthSource.mQName;
    	mToken = PreferenceManager.getDefaultSharedPreferences(mContext).getString(mTokenKey, "");
    }

    public List<DBRecordID> getRunkeeperRecordIds() { return getAllIdsForDatasource(); }

    
    /**
     * Fetches all records from the RunKeeper web service and replaces the stored RunKeeper entries with them.
     */
    @Override
    public void syncAllRecordsToDb() {
    	runIfThreadIsIdle(new Runnable() {
			@Override
			public void run() {
				syncAllRecordsToDbInThisThread();
			}
		});
    }
    
	
    public void syncAllRecordsToDbInThisThread() {
    	long startTime, syncStartMillis;
    	List<JSONObject> jAll;
    	int nProcessed;

    	startTime = System.currentTimeMillis(); 
    	
    	if (!isEnabled()) {
    		setExtSrcStatusString(mContext, "Datasource is disabled");
    		setErrorStatusPref(mContext, sQName, true);
    		return;
    	}

    	if (System.currentTimeMillis() - getLastSyncTime() < (MINIMUM_UPDATE_INTERVAL * 1000)) {
    		setExtSrcStatusString(mContext, "Less than " + MINIMUM_UPDATE_INTERVAL + " seconds since last update.");
    		setErrorStatusPref(mContext, sQName, true);
    		return;
    	}
    	
    	
    	setState(EXTSRC_RUNSTATE_SYNCING_DATA);
    	
    	setExtSrcStatusString(mContext, "Syncing all records...");
    	
    	syncStartMillis = System.currentTimeMillis();
    	
    	Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    	calendar.setTimeInMillis(getSyncStartLimit());
    	jAll = getAllActivityRecordsAsJSONObjects(calendar.getTime());
    	if (jAll == null) {
    		prependExtSrcStatusString(mContext, "FAILED: Could not retrieve new activities from service");
    		setErrorStatusPref(mContext, sQName, true);
    		unsetState(EXTSRC_RUNSTATE_SYNCING_DATA | EXTSRC_RUNSTATE_CANCELLING_SYNC);
    		return;
    	}
    	
    	clearAllDatasourceRecordsFromDbInThisThread();  // Does not report errors
    		
    	for (nProcessed = 0; nProcessed < jAll.size(); nProcessed++) {
    		if (Thread.interrupted()) {
    			prependExtSrcStatusString(mContext, "Cancelled : Synced " + nProcessed + " of " + jAll.size() + " activities in " + (System.currentTimeMillis() - startTime) + "ms.");
    			unsetState(EXTSRC_RUNSTATE_SYNCING_DATA | EXTSRC_RUNSTATE_CANCELLING_SYNC);
    			return;
    		}
    		insertOrUpdateRecord(jAll.get(nProcessed));	
    	}
    	
    	if (jAll.size() > 0) {
	    	putLastSyncTime(SYNCTIME_SERVER, mLastSyncStartExternal); // Remember when we synced last
	    	putLastSyncTime(SYNCTIME_LOCAL, syncStartMillis); // Remember when we synced last
	    	notifyUpdatedRecordsFromExternalDatasource();
		}
    	prependExtSrcStatusString(mContext, ((jAll.size() > 0) ? "SUCCESS : " : "FINISHED : ") + "Synced " + nProcessed + " activities in " + (System.currentTimeMillis() - startTime) + "ms.");
    	unsetState(EXTSRC_RUNSTATE_SYNCING_DATA | EXTSRC_RUNSTATE_CANCELLING_SYNC);
    }

        
    public void syncLatestChangesToDb() {
    	runIfThreadIsIdle(new Runnable() {
			@Override
			public void run() {
				syncLatestChangesToDbInThisThread();
			}
		});
    }
    
    public void syncLatestChangesToDbInThisThread() {
    	long startTime, syncStartMillis;
    	int nModified, nDeleted;
    	startTime = System.currentTimeMillis();
    	
    	if (!isEnabled()) {
    		setExtSrcStatusString(mContext, "Datasource is disabled");
    		setErrorStatusPref(mContext, sQName, true);
    		return;
    	}
    	
    	if (System.currentTimeMillis() - getLastSyncTime() < (MINIMUM_UPDATE_INTERVAL * 1000)) {
    		setExtSrcStatusString(mContext, "Less than " + MINIMUM_UPDATE_INTERVAL + " seconds since last update.");
    		return;
    	}
    	if (System.currentTimeMillis() - getLastSyncTime() > (MAXIMUM_DELAY_BEFORE_FULLSYNC * 1000)) {
    		syncAllRecordsToDbInThisThread();
    		return;
    	}
    	
    	setState(EXTSRC_RUNSTATE_SYNCING_DATA);
    	
    	setExtSrcStatusString(mContext, "Partially syncing records...");
    	
    	syncStartMillis = System.currentTimeMillis();
    	
    	
    	Map<String, String> paramMap = new HashMap<String, String>();
		SimpleDateFormat dateFormat = new SimpleDateFormat(HTTP_DATE_FORMAT, Locale.ENGLISH);
				
    	dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    	// Use the latest recorded server last-modification-timestamp
    	paramMap.put("modifiedNoEarlierThan", dateFormat.format((new Date(getLastSyncTime(SYNCTIME_SERVER)) )));
    	
    	dateFormat = new SimpleDateFormat(NOEARLIERTHAN_DATE_FORMAT, Locale.ENGLISH);
    	paramMap.put("noEarlierThan", dateFormat.format((new Date(getSyncStartLimit()))));
    	
    	// Build GET-request
    	String queryString = mChangeLogPath + "?";
    	Set<String> pKeys = paramMap.keySet();
    	for (String thisKey : pKeys) {
    		queryString = queryString + thisKey + "=" + paramMap.get(thisKey) + "&";
    	}
    	queryString = queryString.substring(0, queryString.length()-1); // remove final &
    	
    	String changeLog = getResponseStringFromUrl(queryString, false, paramMap);
    	
    	JSONArray framedList = null;
    	JSONArray deletedList = null;
    	
    	// Parse JSON
    	try {
			JSONObject frame = (new JSONObject(changeLog)).getJSONObject(JSON_TAG_CHANGELOG_ACTIVITIES);
			framedList = frame.getJSONArray(JSON_TAG_CHANGELOG_MODIFIED);
			deletedList = frame.getJSONArray(JSON_TAG_CHANGELOG_DELETED);
			
    	} catch (JSONException e1) {
   		}
    	
        if (framedList != null) {
	    	nModified = 0;
	    	while (nModified < framedList.length()) {
	    		// Insert all modified entries
	    		if (Thread.interrupted()) {
	    			unsetState(EXTSRC_RUNSTATE_SYNCING_DATA | EXTSRC_RUNSTATE_CANCELLING_SYNC);
	    			return;
	    		}
	    		try {
					JSONObject thisActivity = (framedList.getJSONObject(nModified++));
					insertOrUpdateRecord(thisActivity);	
					
				} catch (JSONException e) {
				}
	    	}
        }
        
    	if (deletedList != null) {
    		nDeleted = 0;
	    	while (nDeleted < deletedList.length()) {
	    		// Remove all deleted entries from database
	    		if (Thread.interrupted()) {
	    			unsetState(EXTSRC_RUNSTATE_SYNCING_DATA | EXTSRC_RUNSTATE_CANCELLING_SYNC);
	    			return;
	    		}
	    		try {
					String uri = deletedList.getString(nDeleted++);
					deleteActivityRecord(getExternalIdFromUri(uri));
				} catch (JSONException e) {
				}
	    		
	    	}
    	}
    	
    	if (framedList != null || deletedList != null) {	// Only store sync times if the changelog could be read
    		putLastSyncTime(SYNCTIME_SERVER, mLastSyncStartExternal); // Remember when we synced last
        	putLastSyncTime(SYNCTIME_LOCAL, syncStartMillis); // Remember when we synced last
        	notifyUpdatedRecordsFromExternalDatasource();
    	}
    	
    	if (framedList != null && deletedList != null) {
    		prependExtSrcStatusString(mContext, "SUCCESS : Db updated from changelog. " + framedList.length() + " modified. " + deletedList.length() + " deleted in " + (System.currentTimeMillis() - startTime) + "ms.");
    		} else {
    			prependExtSrcStatusString(mContext, "Could not sync records from changelog.");
    			setErrorStatusPref(mContext, sQName, true);
    		}
    			
    	unsetState(EXTSRC_RUNSTATE_SYNCING_DATA | EXTSRC_RUNSTATE_CANCELLING_SYNC);
	    	
    }

    // ---------------------------
    // Datasource Specifics:
    // ---------------------------
    
    // Sets header and returns response from individual activity
    // Returns null if exception occurs
    public JSONObject getIndividualActivity(String activityUri) {
    	JSONObject jActivity = null;
    	String responseJson;
    	Map<String, String> headerMap = new HashMap<String, String>();
    	headerMap.put("Accept", "application/vnd.com.runkeeper.FitnessActivitySummary+json");
    	
		responseJson = getResponseStringFromUrl(activityUri,
				false, headerMap);
		
		try {
			jActivity = new JSONObject(responseJson);
		} catch (JSONException e) {	}
    	return jActivity;
    }
	

    
    // Returns all records in range, returns null on all types of error
    public List<JSONObject> getAllActivityRecordsAsJSONObjects(Date maxAge) {
    	List<JSONObject> jAll = new ArrayList<JSONObject>();
    	String str = "";
    	JSONObject jO;
    	JSONArray framedList;
    	
    	// Runkeeper returns data as pages and provides links for next/prev page
    	// Will continue retrieving pages until the final page is fetched
    	
    	do {
    		if (str.length() > 0) {
    			// Fetch the next page, using the path provided by the "next"-link
    			str = getResponseStringFromUrl(str);
    		} else {	
    			// First iteration, use first JSON response page
    			str = getActivitiesJson(0, maxAge);
    		}

				try {
		   			
						jO = new JSONObject(str);
						
						if (jO.has(JSON_TAG_ACTIVITY_COUNT) 		// check so all is well
					    		&& jO.getInt(JSON_TAG_ACTIVITY_COUNT) > 0
					    		&& jO.has(JSON_TAG_ACTIVITY_ITEMS)
					    		) {
			    			
			    			framedList = jO.getJSONArray(JSON_TAG_ACTIVITY_ITEMS);
			    			for (int i = 0; i < framedList.length(); i++) {
					    		jAll.add(framedList.getJSONObject(i));
			    			}

		    			}
						// Lastly check if theres data on next page
						if (jO.has("next")) {
							str = jO.getString("next");
						} else {
							str = "";
						}

				} catch (JSONException e1) {
		   			Log.e("DiaDiary", "Json-parsing failed: "+e1.toString());
		   			return null;
		   		}

    	} while (str.length() > 0);	// Run until no URL of a next page is found
    		    	
    	return jAll;
    }
    
    public List<JSONObject> getAllActivityRecordsAsJSONObjects() {
    	return getAllActivityRecordsAsJSONObjects(new Date(0));
    }
    
 // Insert using external source-ID, parse customized comment
    public int insertOrUpdateRecord(JSONObject indiActivity) {
    	int retVal = 0;
    	Date startDate;
    	Calendar calendar;
 		SimpleDateFormat parseFormat = new SimpleDateFormat(JSON_DATE_FORMAT, Locale.ENGLISH);
		parseFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		try {
			startDate = parseFormat.parse(indiActivity.getString(JSON_TAG_ACTIVITY_START_TIME));
			
			calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			calendar.setTime(startDate);
			
			// If record is out of imported-range, prepare for its elimination
			Calendar rangeStartPoint = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			rangeStartPoint.setTimeInMillis(getSyncStartLimit());
			if (calendar.before(rangeStartPoint)) {
				// Remove record if it is imported from some time earlier and now should be removed
				removeRecordWithDataMapping(getExternalIdFromUri(indiActivity.getString(JSON_TAG_ACTIVITY_URI)));
				return 0;
			}	
						
			JSONObject detailedActivity = getIndividualActivity(indiActivity.getString(JSON_TAG_ACTIVITY_URI));
			if (detailedActivity == null)
				return 0;
			String commentGenerated = buildComment(detailedActivity);
			
			if (addActivityRecord((int)Math.floor(calendar.getTimeInMillis() / 1000), 
					(int)Math.floor(indiActivity.getInt(JSON_TAG_ACTIVITY_DURATION) / 60), // Durations are in seconds
					commentGenerated, 
					getExternalIdFromUri(indiActivity.getString(JSON_TAG_ACTIVITY_URI)),
					true))
				retVal++;
		} catch (ParseException e) {
			Log.e("DiaDiary", "Got parseerror: "+e.toString());
		} catch (JSONException e) {
			Log.e("DiaDiary", "Json-parsing of activity failed: "+e.toString());
		}
		
		if (retVal > 0) Actions.broadcastRunKeeperDataChanged(mContext);
		return retVal;
    }
    
    // Construct a descriptive comment for each activity
    // Will also include the notes from the activity, if available
    public String buildComment(JSONObject detailedActivity) {
    	String comment = "";
    	if (detailedActivity == null)
    		return "";
    	
    	String defaultType = mContext.getString(R.string.external_datasource_runkeeper_comment_default);
    	Double distance = -1.0;
    	String notes = "";

    	
    	if (detailedActivity.has(JSON_TAG_ACTIVITY_TYPE)) {
    		try {
				defaultType = detailedActivity.getString(JSON_TAG_ACTIVITY_TYPE);
			} catch (JSONException e1) {
			}
    	}
    		
    	
    	if (detailedActivity.has(JSON_TAG_ACTIVITY_DISTANCE)) {
    		try {
    			distance = Double.valueOf(detailedActivity.getString(JSON_TAG_ACTIVITY_DISTANCE));
    		} catch (NumberFormatException e) {
    			Log.e("DiaDiary", "Error parsing distance-string"+e.toString());
    		} catch (JSONException e) {
			}
    	}
    	
    	if (detailedActivity.has(JSON_TAG_ACTIVITY_NOTES)) {
    		try {
				notes = detailedActivity.getString(JSON_TAG_ACTIVITY_NOTES);
			} catch (JSONException e) {
			}
    	}
    	
    	comment = "R: " + defaultType;
    	if (distance > 0) {
    		comment = comment 
    			+ " (" 
    			+ String.format("%.0f", Math.floor((distance <= 9999) ? distance : distance / 1000))
    			+ (distance <= 9999 ? mContext.getString(R.string.external_datasource_runkeeper_comment_distance_unit) : 
						mContext.getString(R.string.external_datasource_runkeeper_comment_distance_unit_kilo)) 
	    		+ ")";
    	}

    	
    	if (notes.length() > 0) {
    		comment = comment + "\n" + mContext.getString(R.string.external_datasource_runkeeper_comment_notes);
    		comment = comment + ": " + notes;
    	} 
    	
    	comment = comment
    		+ "\n(" + mContext.getString(R.string.external_datasource_source);
		comment = comment + ": RunKeeper)";
		
    	return comment;
    }
    
    public String getActivitiesJson(int page, Date noEarlierThan) {
    	Map <String, String> params = new HashMap<String, String>();
    	
    	if (page > 0)
    		params.put("page", (String.valueOf(page)));
    	
    	if (noEarlierThan.getTime() > 0) {
    		SimpleDateFormat dateFormat = new SimpleDateFormat(NOEARLIERTHAN_DATE_FORMAT, Locale.ENGLISH);
    		params.put("noEarlierThan", dateFormat.format(noEarlierThan));
    	}
    	
    	params.put("pageSize", (String.valueOf(JSON_PAGESIZE)));

    	return(getActivitiesJson(params));
    }
    
    // Return the JSON response string for the activity list request
    public String getActivitiesJson(Map<String, String> params) {
    	String str = "";
    	
    	// Compose parameter part of GET-request
    	if (params != null && params.size() > 0) {
	    	Set<String> pKeys = params.keySet();
	    	boolean firstToAdd = true;
	    	for (String thisKey : pKeys) {
	    		str = str + ((firstToAdd) ? "?" : "&") + thisKey + "=" + params.get(thisKey);
	    		firstToAdd = false;
	    	}
    	}
    	
    	return getResponseStringFromUrl(mAllActivitiesPath + str);
    }
    
    public String getResponseStringFromUrl(String path) {
    	return getResponseStringFromUrl(path, false, new HashMap<String, String>());
    }
    
    
    
    // Fetches the response body for the given path; every entry in params is sent as a request header.
    // Returns "" on failure, and disables the datasource on 401/403 responses.
    public String getResponseStringFromUrl(String path, boolean appSpecific, Map<String, String> params) {
    
          HttpURLConnection connection = (HttpURLConnection) (appSpecific ? getApplicationSpecificBaseRequest(path) : getBaseRequest(path));
          InputStream raw;
          
          String jsonResponseStr = "";
          
          String nextVal;
          
    	for (String thisKey : params.keySet()) {
    		connection.setRequestProperty(thisKey, params.get(thisKey));
    	}
      
          try {
        	  raw = connection.getInputStream();
        	  // Tag the external synchronization milestones with the server date from latest fetch
        	  mLastSyncStartExternal = connection.getDate();
         	  BufferedReader in = new BufferedReader(new InputStreamReader(raw));
	          StringBuilder stringBuilder = new StringBuilder();

	          while ((nextVal = in.readLine()) != null) {
	               stringBuilder.append(nextVal);
                  }
              in.close();
	             
              jsonResponseStr = stringBuilder.toString();
              
    	} catch (IOException e) {
    		try {
				prependExtSrcStatusString(mContext, "Response: " + connection.getResponseCode()
						+ ". Could not fetch url: " + connection.getURL());
				setErrorStatusPref(mContext, sQName, true);
			} catch (IOException e1) {
				return "";
			}
    		jsonResponseStr = "";
    	}	    	finally { 
    		try {
    			if (connection.getResponseCode() == 401 || connection.getResponseCode() == 403 /*Forbidden */) {
	    			setDisabled();
    			}
    		} catch (IOException e) {}
    		connection.disconnect();
    		}
          
          return jsonResponseStr;
    }
    
    
    
    /**
     * Deletes all stored records of this datasource.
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
    
    public void clearAllDatasourceRecordsFromDbInThisThread() {
    	int nResult;
    	
    	// Create an awareness of records being flushed
    	setState(EXTSRC_RUNSTATE_FLUSHING_DATA);
		long startTime = System.currentTimeMillis();
    	
    	nResult = removeAllRecordsForDatasource();
    	if (nResult > 0) {
    		notifyUpdatedRecordsFromExternalDatasource();
    		Actions.broadcastRunKeeperDataChanged(mContext);
		}
    	prependExtSrcStatusString(mContext, "SUCCESS : Flushed " + nResult + " activities in " 
    			+ (System.currentTimeMillis() - startTime) + "ms.");
    	// Flush all reference times
    	putLastSyncTime(SYNCTIME_LOCAL, 0);
    	putLastSyncTime(SYNCTIME_SERVER, 0);
    	
    	unsetState(EXTSRC_RUNSTATE_FLUSHING_DATA);
    }
    
    
    
    // The external id is the last segment of the activity path.
    private String getExternalIdFromUri(String activityPath) {
    	return activityPath.split("/")[activityPath.split("/").length - 1].toString(); 
    }
    
	/**
	 * Opens a connection to the service, authorized with the user's token. The returned connection can be used to fetch data etc.
	 * Please remember to disconnect.
	 */

	public URLConnection getBaseRequest(String appendPath) {
		
		URLConnection connection = null;
		try {
			connection = new URL(mBaseUrl + appendPath).openConnection();
		} catch (MalformedURLException e) {
			addExtSrcStatusString(mContext, "Malformed Url Exception");
		} catch (IOException e) {
			//Nothing
		}
		
		connection.setRequestProperty("Authorization", "Bearer " + mToken);
		connection.setRequestProperty("Accept", "*/*");
		connection.setRequestProperty("Accept-Charset", "UTF-8");

		return connection;
	}
	
	public URLConnection getApplicationSpecificBaseRequest(String appendPath) {
		URLConnection connection = null;
		String headerB64;
		
		headerB64 = Base64.encodeToString((mOAuthSource.mClientId + ":" 
				+ mOAuthSource.mClientSecret).getBytes(), 0);
		try {
			connection = new URL(mBaseUrl + appendPath).openConnection();
		} catch (MalformedURLException e) {
			addExtSrcStatusString(mContext, "Malformed Url Exc");
		} catch (IOException e) {
			//Nothing
		}
		connection.setRequestProperty("Authorization", "Basic " + headerB64);
		connection.setRequestProperty("Accept", "*/*");
		connection.setRequestProperty("Accept-Charset", "UTF-8");

		return connection;
	}
	
	
	/* ----------------------------------------------------------
	 * Connection requests for the authorization of the user by RunKeeper (OAuth 2.0 flow)
	 * ---------------------------------------------------------- */
	
	/**
	 * Triggered if user presses OAuth-enable from config in another activity.
	 */
    @Override
    public void enableSource() {
    	// Check token, implicitly sets state to ENABLED
    	if (!checkToken(mTokenKey)) {
    		// Did not have token, launch OAuth process -> will eventually lead to enabled
    		doOAuth();
    	}
    	
    	// If token remains, enabling complete!
    }
    
    public boolean checkToken(String tokenKey) {
		// Only checks the stored token
    	// (not checking against RunKeeper onsite...)
    	boolean retVal = true;
		String token = PreferenceManager.getDefaultSharedPreferences(mContext).getString(tokenKey, "eMMTytokeN");
		if (token.equals("eMMTytokeN") || token.equals("waITautH")) {
			retVal = false;
			
			if (isEnabled()) setDisabled();
			addExtSrcStatusString(mContext,"Token does not exist");
			
		} else {
			mToken = token;
			if (!isEnabled()) setEnabled(true);
			addExtSrcStatusString(mContext,"Token exists");
		}
		
		return retVal;
    }
    
	/**
	 * Initializes OAuth process, as seen in accompanied OAuthHandler.
	 * Will open a web browser for user authentication. RunKeeper
	 * returns to a callback URI and adds authorization code when the user completes authorization with RunKeeper.
	 */
	private void doOAuth() {
		// Mark that we're waiting for authorization of RunKeeper.
		setState(EXTSRC_RUNSTATE_ENABLING);
		unsetState(EXTSRC_RUNSTATE_ENABLED);
		
		setExtSrcStatusString(mContext, "Starting authentication process.");
		
    	//Init the OAuthToken preferreces with a "Waiting for handshake token"
    	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		editor.putString(mTokenKey, "waITautH");
		editor.commit();
		
		// Register a preference listener in order to 
		// know when the token is filled in.
		// Will attempt to launch authorization site via OAuthHandler
    	PreferenceManager.getDefaultSharedPreferences(mContext)
    			.registerOnSharedPreferenceChangeListener(prefListener);
		
		if (!OAuthHandler.openAuthUrl(mContext, mOAuthSource)) {
			// Something bad happened
			Toast.makeText(mContext, String.format(mContext.getString(
					R.string.external_datasource_oauth_init_problem),
					mOAuthSource.mDisplayName),
					Toast.LENGTH_LONG).show();
		}
	}
    
	/**
	 * Aborts a pending enabling by resetting the stored token.
	 */
	public void cancelEnabling() {
    	//Reset the OAuthToken preference to "no token"
    	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		editor.putString(mTokenKey, "eMMTytokeN");
		editor.commit();
		unsetState(EXTSRC_RUNSTATE_ENABLING);
	}
	
	/**
	 * Sends the de-authorization request to the service when the worker thread is idle.
	 */
	public void deAuthorizeApp() {
		runWhenThreadIsIdle(new Runnable() {
			public void run() {
				deAuthorizeAppInThisThread();
			}
		});
	}
	
	private void deAuthorizeAppInThisThread() {
	        String parameters = "access_token=" + mToken;
	        URL url = null;
	        HttpsURLConnection connection = null;
	        BufferedWriter writer = null;
	        
	        try {
	        	// Setup and send a post-request to mDeAuthUrl with access-token as body
	        	url = new URL(mDeAuthUrl);
	        	connection = (HttpsURLConnection) url.openConnection();

	        	connection.setRequestMethod("POST");
	        	connection.setDoOutput(true);
	        	connection.setInstanceFollowRedirects(false);
	        	connection.setUseCaches(false);
		        OutputStream os = connection.getOutputStream();
		        writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
		        writer.write(parameters);
		        writer.close();
		        os.close();
		        connection.connect();
		        
		        // The response is only logged
		        connection.getResponseCode();
		        Log.v("DiaDiary", "Deauth response: " + connection.getResponseCode() + " " + connection.getResponseMessage());
		
	        } catch (MalformedURLException e) {
	        	addExtSrcStatusString(mContext, "Malformed Url Exc");
	        } catch (IOException e) {
	        } finally {
	        	if (connection != null) connection.disconnect();
	        }
	}
	
	/**
	 * Sets the enabled state. When disabling, the app is de-authorized and the stored token is reset.
	 */
	private void setEnabled(boolean flag) {
		// Bits just to remove any remaining configwait-bits
		unsetState(EXTSRC_RUNSTATE_ENABLING);
		
		if (flag) {
			setState(EXTSRC_RUNSTATE_ENABLED);
		} else {
			deAuthorizeApp();
			
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
			editor.putString(mTokenKey, "eMMTytokeN");
			editor.commit();

			unsetState(EXTSRC_RUNSTATE_ENABLED | EXTSRC_RUNSTATE_ENABLING | EXTSRC_RUNSTATE_SYNCING_DATA | EXTSRC_RUNSTATE_CANCELLING_SYNC);
			
		}
	}
	

	/**
	 * Enables this datasource if a token is stored.
	 */
	@Override
	public void setEnabled() {
		if (checkToken(mTokenKey)) {
			setEnabled(true);
			setExtSrcStatusString(mContext, "Datasource is now set enabled.");
		}
	}

	/**
	 * Disables this datasource.
	 */
	@Override
	public void setDisabled() {
		setEnabled(false);
		setExtSrcStatusString(mContext, "Datasource is now set disabled.");
	}
	
	@Override
	public boolean isEnabled() {
		return hasState(EXTSRC_RUNSTATE_ENABLED);
	}
	
	/**
	 * @param purgeData	This will schedule a job for flushing all RunKeeper-related data
	 */
	@Override
    public void disable(boolean purgeData) {
    	// Mark as disabled
		setDisabled();
    	if (purgeData) clearAllDatasourceRecordsFromDb();
    }


	private SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key) {
	        if (key.equals(mTokenKey)) {
	        	// do a good old check
	        	if (checkToken(mTokenKey)) {
	        		// token exists
	        		syncAllRecordsToDb();
	        	}
	        	
	        	// Kill listener when we have what we want
	        	sharedPreferences.unregisterOnSharedPreferenceChangeListener(prefListener);
	        }
        }   
      };

}
