package com.miderix.qoe;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;
import android.view.View;

/**
 * Stand-in: the metering library's shared instance. It keeps the settings it is given and writes
 * each QoE event to the log, tagged with the registered application, while the service is started.
 */
public class BasicMetered implements Metered {

	private static final String TAG = "com.miderix.qoe";
	private static BasicMetered sInstance;

	private String mApplication;
	private String mLogService;
	private boolean mStarted;
	private boolean mAcceptRule;
	private int mQuestionnaireLikelihood;
	private int mDataCollectionInterval;

	public static synchronized Metered getInstance() {
		if (sInstance == null)
			sInstance = new BasicMetered();
		return sInstance;
	}

	private void log(String event, String label) {
		if (mStarted)
			Log.i(TAG, mApplication + " " + event + " " + label + " (to " + mLogService + ")");
	}

	@Override
	public void logFeatureStart(String action) {
		log("feature_start", action);
	}

	@Override
	public void logFeatureStart(String action, View view) {
		log("feature_start", action);
	}

	@Override
	public void logFeatureCompleted(String action) {
		log("feature_completed", action);
	}

	@Override
	public void logUserInput(String inputLabel) {
		log("user_input", inputLabel);
	}

	@Override
	public void logApplicationOutput(String outputLabel) {
		log("application_output", outputLabel);
	}

	@Override
	public void setAccceptRule(boolean rule) {
		mAcceptRule = rule;
	}

	@Override
	public void setQuestionnaireLikelihood(int questionnaireLikelihood) {
		mQuestionnaireLikelihood = questionnaireLikelihood;
	}

	@Override
	public void setDataCollectionInterval(int minimumInterval) {
		mDataCollectionInterval = minimumInterval;
	}

	@Override
	public void logFireQuestionnaire(String label) {
		if (mAcceptRule || mQuestionnaireLikelihood > 0)
			log("fire_questionnaire", label);
	}

	@Override
	public void registerApplication(Context context, ContentResolver cr) {
		mApplication = context.getPackageName();
	}

	@Override
	public void registerApplication(ContentResolver cr, String packageName) {
		mApplication = packageName;
	}

	@Override
	public void startQoEService(Context context) {
		mStarted = true;
	}

	@Override
	public void stopQoEService(Context context) {
		mStarted = false;
	}

	@Override
	public void setLogServiceComponentName(String packageName, String logServiceIntentString) {
		mLogService = packageName + "/" + logServiceIntentString;
	}
}
