/*
 * Stores the user's profile, onboarding state, tutorial flags and the choice of which record kinds
 * to track, all in one private SharedPreferences file named by APP_NAME. Each setter opens that
 * file, writes one key and commits it synchronously before returning. Each getter reads one key
 * and supplies a fixed default when the key has never been written.
 * setUserMonitoringBasedOnDiabetesType derives seven monitoring flags from the stored diabetes
 * type, so setDiabetesType must run before it.
 */
package no.garvavo.diabetesdiary.tailoring.tools;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

public class PreferenceManager {
	/**
	 * Changing this name points every method at a new, empty file, so all getters fall back to
	 * their defaults.
	 */
	private static final String APP_NAME = "diabetes_diary_prefs";
	
	/**
	 * The key strings below are what is stored on disk. Renaming a constant is harmless, but
	 * changing its value loses the stored entry.
	 */
	private static final String USER_NAME = "user_name";
	private static final String USER_PERSON = "user_person";
	private static final String USER_YEAR_OF_BIRTH = "user_birth";
	private static final String USER_DIABETES_TYPE = "user_type_diab";
	private static final String USER_GENDER = "user_gender";
	private static final String USER_THEME = "user_theme";
	private static final String USER_TAKE_INSULIN = "user_insulin";
	private static final String USER_INSULIN_UNITS_PER_DAY = "user_insulin_per_day";
	private static final String USER_FAST_ACTING_INSULIN = "user_fast_acting_insulin";
	private static final String USER_OTHER_MEDICATION = "user_other_medication";
	
	/**
	 * These flags decide which add-record buttons FloatingButtons shows, and each one reads as
	 * true until it is first set.
	 */
	private static final String USER_MONITORING_BLOOD_GLUCOSE = "user_monitoring_bg";
	private static final String USER_MONITORING_INSULIN = "user_monitoring_insulin";
	private static final String USER_MONITORING_WEIGHT = "user_monitoring_weight";
	private static final String USER_MONITORING_ACTIVITY = "user_monitoring_activity";
	private static final String USER_MONITORING_CARBS = "user_monitoring_carbs";
	private static final String USER_MONITORING_MEDICATION = "user_monitoring_medication";
	private static final String USER_MONITORING_CALORIES = "user_monitoring_calories";
	
	private static final String USER_FOLLOW_FAST_BLOOD_GLUCOSE = "user_fbg";
	private static final String USER_FOLLOW_MENSTRUAL_CYCLE = "user_fmc";
	
	/**
	 * Stored as a long; getDateFirstUse returns -1 when it is unset.
	 */
	private static final String USER_FIRST_USE_OF_APP = "user_first_use";	//recorded in ms
	
	private static final String USER_ONE_MONTH_REMINDER_DONE = "user_reminder";
	
	//gender
	public static final int USER_GENDER_MALE = 1;
	/**
	 * The gender constants run from 1 to 3, so the getter's default of -1 means no gender was
	 * chosen.
	 */
	public static final int USER_GENDER_FEMALE = 2;
	public static final int USER_GENDER_OTHER = 3;
	
	//person selection
	public static final int PERSON_SUZI = 1;
	/**
	 * getPerson returns this value when no person was stored.
	 */
	public static final int PERSON_TOM = 2;
	
	private static final String CONFIGURATION_PROCESS = "conf_pro";
	
	public static void setUserName(Context context, String userName){
		SharedPreferences sharedPreferences = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
		// commit writes to disk on the calling thread before returning. Its success result is not
		// passed back to the caller, and the same holds for every setter here.
		sharedPreferences.edit().putString(USER_NAME, userName).commit();
	}
	
	public static String getUserName(Context context){
		// Returns null when no name has been stored.
		return context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE).getString(USER_NAME, null);
	}
	
	public static void setConfigurationProcess(Context context, boolean value){
		context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE).edit().putBoolean(CONFIGURATION_PROCESS, value).commit();
	}
	
	public static boolean getConfigurationProcess(Context context){
		// Reads false until a true value has been committed.
		return context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE).getBoolean(CONFIGURATION_PROCESS, false);
	}
	
	public static void setUserYearOfBirth(Context context, int year){
		SharedPreferences sharedPreferences = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
		sharedPreferences.edit().putInt(USER_YEAR_OF_BIRTH, year).commit();
	}
	
	public static int getUserYearOfBirth(Context context){
		// Returns -1 when no year was stored, so callers that compute an age must check for it
		// first.
		return context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE).getInt(USER_YEAR_OF_BIRTH, -1);
	}
	
	public static void setDiabetesType(Context context, int diabetesType){
		SharedPreferences sharedPreferences = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
		// The value is stored as given, with no range check. setUserMonitoringBasedOnDiabetesType
		// reacts only to 1 and 2.
		sharedPreferences.edit().putInt(USER_DIABETES_TYPE, diabetesType).commit();
	}
	
	/**
	 * @return -1 if not defined, 1 for type 1, 2 for type 2
	 */
	public static int getDiabetesType(Context context){
		return context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE).getInt(USER_DIABETES_TYPE, -1);
	}
	
	/**
	 * Blood glucose and activity are always turned on, and weight is always turned off. Type 1
	 * turns on insulin and carbs, type 2 turns on calories and medication, and any other stored
	 * value, including the unset -1, leaves those four off. The seven writes are separate commits.
	 */
	public static void setUserMonitoringBasedOnDiabetesType(Context context){
		int diabetesType = getDiabetesType(context);
		
		setUserMonitoringBloodGlucose(context, true);
		setUserMonitoringInsulin(context, diabetesType == 1);
		setUserMonitoringWeight(context, false);
		setUserMonitoringActivity(context, true);
		setUserMonitoringCarbs(context, diabetesType == 1);
		setUserMonitoringCalories(context, diabetesType == 2);
		setUserMonitoringMedication(context, diabetesType == 2);
	}
	
	public static void setGender(Context context, int gender){
		SharedPreferences sharedPreferences = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
		sharedPreferences.edit().putInt(USER_GENDER, gender).commit();
	}
	
	public static int getGender(Context context){
		// Returns -1 when no gender was chosen, which is outside the 1 to 3 range of the
		// constants.
		return context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE).getInt(USER_GENDER, -1);
	}
	
	public static void setTheme(Context context, int themeId){
		SharedPreferences sharedPreferences = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
		sharedPreferences.edit().putInt(USER_THEME, themeId).commit();
	}
	
	public static int getTheme(Context context){
		// Unlike the other int getters, the default here is 1 rather than -1.
		return context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE).getInt(USER_THEME, 1);
	}
	
	/**Set if user is using the app to follow fast blood glucose values*/
	public static void setFollowFastBloodGlucose(Context context, boolean value){
		context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE).edit().putBoolean(USER_FOLLOW_FAST_BLOOD_GLUCOSE, value).commit();
	}
	
	/**Check the value set by the user ({@link} setFollowFastBloodGlucose) method. False by default*/
	public static boolean getFollowFastBloodGlucose(Context context){
		return context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE).getBoolean(USER_FOLLOW_FAST_BLOOD_GLUCOSE, false);
	}
	
	/**Set the user is using the app to follow its menstrual cycle*/
	public static void setFollowMenstrualCycle(Context context, boolean value){
		context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE).edit().putBoolean(USER_FOLLOW_MENSTRUAL_CYCLE, value).commit();
	}
	
	/**Check the value set by the user ({@link} setFollowMenstrualCycle) method. False by default*/
	public static boolean getFollowMenstrualCycle(Context context){
		return context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE).getBoolean(USER_FOLLOW_MENSTRUAL_CYCLE, false);
	}
	
	public static void setPerson(Context context, int personId){
		SharedPreferences sharedPreferences = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
		sharedPreferences.edit().putInt(USER_PERSON, personId).commit();
	}
	
	public static int getPerson(Context context){
		return context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE).getInt(USER_PERSON, PreferenceManager.PERSON_TOM);
	}
	
	public static void setUserTakeInsulin(Context context, boolean insulin){
		SharedPreferences sharedPreferences = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
		sharedPreferences.edit().putBoolean(USER_TAKE_INSULIN, insulin).commit();
	}
	
	public static boolean getUserTakeInsulin(Context context){
		// Reads false when unset, which cannot be told apart from an explicit false.
		return context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE).getBoolean(USER_TAKE_INSULIN, false);
	}
	
	public static void setUserInsulinUnitsPerDay(Context context, int units){
		SharedPreferences sharedPreferences = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
		sharedPreferences.edit().putInt(USER_INSULIN_UNITS_PER_DAY, units).commit();
	}
	
	public static int getUserInsulinUnitsPerDay(Context context){
		// Returns -1 when no daily amount was stored.
		return context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE).getInt(USER_INSULIN_UNITS_PER_DAY, -1);
	}
	
	public static void setUserFastActingInsulin(Context context, boolean isFastActing){
		SharedPreferences sharedPreferences = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
		sharedPreferences.edit().putBoolean(USER_FAST_ACTING_INSULIN, isFastActing).commit();
	}
	
	public static boolean getUserFastActingInsulin(Context context){
		return context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE).getBoolean(USER_FAST_ACTING_INSULIN, false);
	}
	
	public static void setOtherMedication(Context context, String otherMedication){
		SharedPreferences sharedPreferences = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
		sharedPreferences.edit().putString(USER_OTHER_MEDICATION, otherMedication).commit();
	}
	
	public static String getOtherMedication(Context context){
		// Returns null when nothing was stored, as with getUserName.
		return context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE).getString(USER_OTHER_MEDICATION, null);
	}
	
	public static void setTutorialActivityDone(Context context, String tutorialId, boolean isActivityDone){
		SharedPreferences sharedPreferences = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
		// The tutorial id is used directly as the key in the same file as the fixed keys above, so
		// an id must not equal any of them.
		sharedPreferences.edit().putBoolean(tutorialId, isActivityDone).commit();
	}
	
	public static boolean isTutorialActivityDone(Context context, String tutorialId){
		// Returns false until the tutorial is marked done, so every tutorial counts as not yet
		// done on a fresh install.
		return context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE).getBoolean(tutorialId, false);
	}
	
	public static boolean isUserMonitoringBloodGlucose(Context context){
		// Defaults to true, so before any setter runs every record kind counts as monitored. The
		// same holds for the other six isUserMonitoring getters.
		return context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE).getBoolean(USER_MONITORING_BLOOD_GLUCOSE, true);
	}
	
	public static void setUserMonitoringBloodGlucose(Context context, boolean value){
		SharedPreferences shar = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
		shar.edit().putBoolean(USER_MONITORING_BLOOD_GLUCOSE, value).commit();
	}
	
	public static boolean isUserMonitoringInsulin(Context context){
		return context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE).getBoolean(USER_MONITORING_INSULIN, true);
	}
	
	public static void setUserMonitoringInsulin(Context context, boolean value){
		SharedPreferences shar = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
		shar.edit().putBoolean(USER_MONITORING_INSULIN, value).commit();
	}
	
	public static boolean isUserMonitoringWeight(Context context){
		return context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE).getBoolean(USER_MONITORING_WEIGHT, true);
	}
	
	public static void setUserMonitoringWeight(Context context, boolean value){
		SharedPreferences shar = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
		shar.edit().putBoolean(USER_MONITORING_WEIGHT, value).commit();
	}
	
	public static boolean isUserMonitoringActivity(Context context){
		return context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE).getBoolean(USER_MONITORING_ACTIVITY, true);
	}
	
	public static void setUserMonitoringActivity(Context context, boolean value){
		SharedPreferences shar = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
		shar.edit().putBoolean(USER_MONITORING_ACTIVITY, value).commit();
	}
	
	public static boolean isUserMonitoringCarbs(Context context){
		return context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE).getBoolean(USER_MONITORING_CARBS, true);
	}
	
	public static void setUserMonitoringCarbs(Context context, boolean value){
		SharedPreferences shar = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
		shar.edit().putBoolean(USER_MONITORING_CARBS, value).commit();
	}
	
	public static boolean isUserMonitoringMedication(Context context){
		return context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE).getBoolean(USER_MONITORING_MEDICATION, true);
	}
	
	public static void setUserMonitoringMedication(Context context, boolean value){
		SharedPreferences shar = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
		shar.edit().putBoolean(USER_MONITORING_MEDICATION, value).commit();
	}
	
	public static boolean isUserMonitoringCalories(Context context){
		return context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE).getBoolean(USER_MONITORING_CALORIES, true);
	}
	
	public static void setUserMonitoringCalories(Context context, boolean value){
		SharedPreferences shar = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
		shar.edit().putBoolean(USER_MONITORING_CALORIES, value).commit();
	}
	
	public static void setUserWasReminded(Context context, boolean value){
		// Once this is set to true, the one-month check returns false whatever the dates are.
		context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE).edit().putBoolean(USER_ONE_MONTH_REMINDER_DONE, value).commit();
	}
	
	public static boolean wasUserReminded(Context context){
		return context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE).getBoolean(USER_ONE_MONTH_REMINDER_DONE, false);
	}
	
	public static long getDateFirstUse(Context context){
		// Returns -1 when first use was never recorded.
		return context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE).getLong(USER_FIRST_USE_OF_APP, -1);
	}
	
	public static void setDateFirstUse(Context context, long dateInMillis){
		// Expects milliseconds since the epoch, the same scale as the System.currentTimeMillis
		// call in the one-month check.
		context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE).edit().putLong(USER_FIRST_USE_OF_APP, dateInMillis).commit();
	}
	
	public static boolean checkIfUserHasToBeRemindedAfterOneMonth(Context context){
		// 31 days is 2,678,400,000 ms. If first use was never stored, getDateFirstUse gives -1, so
		// the difference is the current time plus 1, which is above that limit, and the result is
		// true unless the reminder flag is set. For example, first use 32 days ago with no
		// reminder gives true, while 30 days ago gives false.
		return !PreferenceManager.wasUserReminded(context) && (System.currentTimeMillis() - PreferenceManager.getDateFirstUse(context)) > TimeUnit.DAYS.toMillis(31);
	}
}
