package com.miderix.qoe;

import android.content.ContentResolver;
import android.content.Context;
import android.view.View;

/**
 * Quality-of-experience metering of an application: features started and completed, user input,
 * application output and questionnaire triggers, logged through a QoE log service.
 */
public interface Metered {

	void logFeatureStart(String action);

	void logFeatureStart(String action, View view);

	void logFeatureCompleted(String action);

	void logUserInput(String inputLabel);

	void logApplicationOutput(String outputLabel);

	void setAccceptRule(boolean rule);

	void setQuestionnaireLikelihood(int questionnaireLikelihood);

	void setDataCollectionInterval(int minimumInterval);

	void logFireQuestionnaire(String label);

	void registerApplication(Context context, ContentResolver cr);

	void registerApplication(ContentResolver cr, String packageName);

	void startQoEService(Context context);

	void stopQoEService(Context context);

	void setLogServiceComponentName(String packageName, String logServiceIntentString);
}
