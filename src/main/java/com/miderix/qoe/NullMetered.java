/*
 * Implements Metered with an empty body in every method, so logging, settings, registration and
 * service start or stop calls return at once with no effect and keep no state. No argument is
 * read, so null or out-of-range values pass without error.
 */
package com.miderix.qoe;

import android.content.ContentResolver;
import android.content.Context;
import android.view.View;

public class NullMetered implements Metered {
	
	@Override
	public void logFeatureStart(String action){}

	@Override
	public void logFeatureCompleted(String action){}

	@Override
	public void logUserInput(String inputLabel){}

	@Override
	public void logApplicationOutput(String outputLabel){}

	@Override
	public void setAccceptRule(boolean rule){}

	@Override
	public void setQuestionnaireLikelihood(int questionnaireLikelihood){}

	@Override
	public void setDataCollectionInterval(int minimumInterval){}

	@Override
	public void logFireQuestionnaire(String label){}

	@Override
	public void registerApplication(Context context, ContentResolver cr){}

	@Override
	public void registerApplication(ContentResolver cr, String packageName){}

	@Override
	public void startQoEService(Context context){}

	@Override
	public void stopQoEService(Context context){}

	/**
	 * Like the one-argument overload, this ignores both the action and the view.
	 */
	@Override
	public void logFeatureStart(String action, View view){}

	@Override
	public void setLogServiceComponentName(String packageName, String logServiceIntentString){}

}
