/*
 * Holds the diary's goals: it builds each goal from answers saved in the default shared
 * preferences and scores it against rows recorded in the database. One shared instance builds
 * every goal when it is created. It rebuilds the whole set when the database content, the theme,
 * the person or the blood glucose unit changes, while each answer from a question callback is
 * saved and then rebuilds only its own goal. Building a goal reads its answers and checks them,
 * then derives its status (completion percent, a view and a text), its objective text, its
 * questions and its feedback, in that order, because later steps read earlier results. Registered
 * listeners hear of updated and selected goals, and goals that are both active and fully answered
 * can be exported as JSON.
 */
package no.garvavo.diabetesdiary.goals;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.UnitTools;
import no.garvavo.diabetesdiary.database.DBListener;
import no.garvavo.diabetesdiary.database.DBManager;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.tailoring.tools.Theme;
import no.garvavo.diabetesdiary.tailoring.tools.ThemeInterface;

import org.json.JSONArray;

/**
 * Implements the database and theme listener interfaces so the callbacks at the end of the class
 * can trigger a full rebuild of every goal.
 */
public class GoalsManager implements DBListener, ThemeInterface {
  
  /**
   * Ids of the goal picker list; an answer arriving with GOAL_LIST_ANSWER is not stored but read
   * as an index into ALL_GOALS, see onListEntryAnswered.
   */
  public final static String     GOAL_LIST_QUESTION                         = "goal_list_q";
  public final static String     GOAL_LIST_ANSWER                           = "goal_list_a";
  public final static String     GOAL_ID                                    = "goal_id";

  public final static String     GOAL_LIST                                  = "goal_list";

  /**
   * Each group below holds a goal id plus the question ids and the shared-preference keys that
   * store its answers; the answer keys are read by isGoalFilledCorrectly, defineGoalObjective,
   * defineStatus and printGoalToTrack, and removed by deleteGoal.
   */
  public final static String     GOAL_ACTIVITY_TIME                         = "goal_activity_time";
  public final static String     GOAL_ACTIVITY_TIME_QUESTION                = "goal_activity_q_time";
  public final static String     GOAL_ACTIVITY_TIME_ANSWER                  = "goal_activity_a_time";

  public final static String     GOAL_ACTIVITY_FREQUENCE                    = "goal_activity_freq";
  public final static String     GOAL_ACTIVITY_QUESTION_FREQ                = "goal_activity_q_freq";
  public final static String     GOAL_ACTIVITY_ANSWER_FREQ                  = "goal_activity_a_freq";
  /**
   * Holds a value from 1 to 4 that defineStatus turns into a counting window of 1, 7, 30 or 360
   * days.
   */
  public final static String     GOAL_ACTIVITY_ANSWER_PERIODICITY_FREQ      = "goal_activity_a_period_freq";

  /**
   * Range bounds are stored in the mg/dL scale whatever unit is displayed (see setAnswer); the
   * goal id also serves as the id of its question.
   */
  public final static String     GOAL_BLOOD_GLUCOSE_RANGE                   = "goal_bg_range";
  public final static String     GOAL_BLOOD_GLUCOSE_RANGE_QUESTION          = "goal_bg_range_q";
  public final static String     GOAL_BLOOD_GLUCOSE_RANGE_ANSWER_MIN        = "goal_bg_range_a_min";
  public final static String     GOAL_BLOOD_GLUCOSE_RANGE_ANSWER_MAX        = "goal_bg_range_a_max";

  /**
   * Like the activity frequency goal, the check goal pairs a count with a 1 to 4 periodicity
   * answer.
   */
  public final static String     GOAL_BLOOD_GLUCOSE_CHECK                   = "goal_bg_check";
  public final static String     GOAL_BLOOD_GLUCOSE_CHECK_QUESTION          = "goal_bg_check_q";
  public final static String     GOAL_BLOOD_GLUCOSE_CHECK_ANSWER            = "goal_bg_check_a";
  public final static String     GOAL_BLOOD_GLUCOSE_CHECK_ANSWER_FREQUENCE  = "goal_bg_check_a_freq";

  public final static String     GOAL_CARBS                                 = "goal_carbs";
  public final static String     GOAL_CARBS_QUESTION                        = "goal_carbs_q";
  public final static String     GOAL_CARBS_ANSWER_MIN                      = "goal_carbs_min";
  public final static String     GOAL_CARBS_ANSWER_MAX                      = "goal_carbs_a_max";

  public final static String     GOAL_WEIGHT                                = "goal_weight";
  public final static String     GOAL_WEIGHT_START_QUESTION                 = "goal_weight_start_q";
  public final static String     GOAL_WEIGHT_START_ANSWER                   = "goal_weight_start_a";
  public final static String     GOAL_WEIGHT_TARGET_QUESTION                = "goal_weight_target_q";
  public final static String     GOAL_WEIGHT_TARGET_ANSWER                  = "goal_weight_target_a";

  public final static String     GOAL_LONG_TERM                             = "goal_long_term";
  public final static String     GOAL_LONG_TERM_QUESTION                    = "goal_long_term_q";
  public final static String     GOAL_LONG_TERM_ANSWER                      = "goal_long_term_a";

  /**
   * These two are prefixes, not full keys: the goal id is appended to give one confidence key and
   * one home-display key per goal, for example goals_active_goal_carbs.
   */
  public final static String     GOALS_VCS_ANSWER                           = "goals_vcs_";
  public final static String     GOALS_ACTIVE_ANSWER                        = "goals_active_";

  // every known goal id, in the order of the goal list
  public final static String[]   ALL_GOALS                                  = { GOAL_ACTIVITY_TIME, GOAL_ACTIVITY_FREQUENCE, GOAL_BLOOD_GLUCOSE_RANGE, GOAL_BLOOD_GLUCOSE_CHECK, GOAL_CARBS, GOAL_WEIGHT, GOAL_LONG_TERM };

  /**
   * Application context taken when the instance is created; field initializers run before the
   * constructor body, so it is set before buildGoals uses it.
   */
  private Context                ctx                                        = DiabetesDiaryApplication.getBaseApplication().getApplicationContext();
  /**
   * Holder of the shared instance, created lazily by getInstance.
   */
  private static GoalsManager    instance                                   = null;

  /**
   * Created on the first addListener call and null until then, which is why the send methods check
   * for null.
   */
  private List<GoalsManagerInterface> listeners;

  /**
   * Goals keyed by goal id; buildGoals assigns a whole new map, while updateGoal replaces a single
   * entry.
   */
  private HashMap<String, Goal>  goals;
  
  private Theme                  theme                                      = Theme.getInstance();
  /**
   * Session through which defineStatus runs its raw queries; it has to exist before the first
   * buildGoals call.
   */
  private SyncDBSession          session                                    = null;

  /**
   * Registers for database, preference and theme changes, opens the query session and builds every
   * goal last, because building reads the context and runs queries through the session.
   */
  protected GoalsManager() {
    DiabetesDiaryApplication application = (DiabetesDiaryApplication) DiabetesDiaryApplication.getBaseApplication();
    application.getDBInstance().addListener(this);
    // rebuild the goals when the bg unit changes
    getSharedPreferences(ctx).registerOnSharedPreferenceChangeListener(mSharedPreferenceListener);
    this.session = new SyncDBSession(application.getDBInstance());
    theme.addListener(this);
    buildGoals();

  }

  /********** preferences management * **********/
  /*
   * manage the setting of an answer to a question
   */
  public boolean setAnswer(Context ctx, String answerID, Object answer) {
    if (answerID == null)
      return false;
    
    SharedPreferences prefs = getSharedPreferences(ctx);
    // check which type is answer
    if (answer instanceof Float) {
      // to manage the bg unit in the setting
      if ((answerID.equals(GOAL_BLOOD_GLUCOSE_RANGE_ANSWER_MIN) || answerID.equals(GOAL_BLOOD_GLUCOSE_RANGE_ANSWER_MAX)) && UnitTools.getBgUnit(ctx).equals(ctx.getString(R.string.mmol))) {
        // A range bound typed in mmol/L goes through UnitTools.MmolToMgdl before saving, so stored
        // bounds share one scale with the mgdl column that defineStatus queries; every other float
        // is saved as given.
        double value = UnitTools.MmolToMgdl((Float) answer);
        return prefs.edit().putFloat(answerID, (float) value).commit();
      } else
        return prefs.edit().putFloat(answerID, (Float) answer).commit();
    } else if (answer instanceof Integer) {
      return prefs.edit().putInt(answerID, (Integer) answer).commit();
    } else if (answer instanceof Boolean) {
      return prefs.edit().putBoolean(answerID, (Boolean) answer).commit();
    }
    return prefs.edit().putString(answerID, answer.toString()).commit();
  }

  /*
   * to manage a deletion of an answer
   */
  public boolean deleteAnswer(Context ctx, String answerID) {
    if (answerID == null)
      return false;

    SharedPreferences prefs = getSharedPreferences(ctx);
    return prefs.edit().remove(answerID).commit();
  }

  /**
   * Builds the per-goal confidence key by appending the goal id to GOALS_VCS_ANSWER; returns null
   * for a null id.
   */
  public String prepareVCSAnswerID(String goal_id) {
    if (goal_id == null)
      return null;

    return GOALS_VCS_ANSWER + goal_id;
  }

  /**
   * True only for the seven ids listed in ALL_GOALS; most public methods use this as their gate
   * before reading answers.
   */
  public boolean isGoalIDCorrect(String goalID) {
    if (goalID == null)
      return false;
    
    return Arrays.asList(ALL_GOALS).contains(goalID);
  }

  /*
   * to build the key of the "display on home" answer of a goal
   */
  public String prepareActiveAnswerID(String goal_id) {
    if (goal_id == null)
      return null;
    return GOALS_ACTIVE_ANSWER + goal_id;
  }

  /**
   * Reads the default preferences of the application context, so callers share one preference
   * store whatever context they pass; a null context gives null, which the check methods absorb
   * through their catch.
   */
  public SharedPreferences getSharedPreferences(Context ctx) {
    if (ctx == null)
      return null;
    else
      return PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
  }

  /********** singleton ***********/
  public static GoalsManager getInstance() {
    if (instance == null) {
      instance = new GoalsManager();
    }
    return instance;
  }

  /**
   * The list allows duplicates, so a listener added twice is notified twice.
   */
  public void addListener(GoalsManagerInterface gmi) {
    if (listeners == null)
      listeners = new ArrayList<GoalsManagerInterface>();
    listeners.add(gmi);
  }

  /**
   * Removes a single occurrence of the listener; does nothing before any listener was added.
   */
  public void removeListener(GoalsManagerInterface gmi) {
    if (listeners == null || listeners.size() < 1)
      return;
    listeners.remove(gmi);
  }

  /**
   * Assembles one Goal from stored answers. Correctness is decided first because defineStatus and
   * defineGoalObjective return null for an incomplete goal, and feedback is made after the
   * questions are added because it reads the completion percent from the status. A null id yields
   * a goal carrying only its id.
   */
  private Goal buildGoal(String id) {
    Goal goal = new Goal(this.ctx);
    goal.setId(id);
    
    if(id == null)
      return goal;
    
    String keyToRead = prepareActiveAnswerID(id);
    // A goal whose display flag was never answered reads as inactive.
    goal.setIsActive(getSharedPreferences(this.ctx).getBoolean(keyToRead, false));

    goal.setIsCorrect(isGoalFilledCorrectly(goal));
    
    if(goal.getIsCorrect() == false) {
      String keyToSet = prepareActiveAnswerID(id);
      setAnswer(ctx, keyToSet, true);
    }
    
    // The status stays null for an incomplete goal, a failed query or a goal with no status
    // branch, which then also leaves the feedback null.
    goal.setStatus(defineStatus(goal));
    goal.setGoalDescription(defineGoalObjective(goal));

    // depending of the id goal, init question list accordingly
    
    if (id.equals(GOAL_ACTIVITY_TIME)) {
      goal.setGoalImage(R.drawable.activity_man);
      goal.setGoalTitle(ctx.getString(R.string.goal_physical_activity_duration_title));

      // Question Physical activity time
      List<String> answersID = new ArrayList<String>();
      answersID.add(GOAL_ACTIVITY_TIME_ANSWER);

      Question qActTime = new Question(ctx, GOAL_ACTIVITY_TIME_QUESTION, id, ctx.getString(R.string.goal_physical_activity_duration_how_long), 2, answersID);

      goal.addQuestion(qActTime);

    } else if (id.equals(GOAL_ACTIVITY_FREQUENCE)) {
      goal.setGoalImage(R.drawable.activity_man);
      goal.setGoalTitle(ctx.getString(R.string.goal_physical_activity_regularly_title));

      // Question Physical activity FREQ

      List<String> answersID = new ArrayList<String>();
      answersID.add(GOAL_ACTIVITY_ANSWER_FREQ);
      answersID.add(GOAL_ACTIVITY_ANSWER_PERIODICITY_FREQ);

      Question qActFreq = new Question(ctx, GOAL_ACTIVITY_QUESTION_FREQ, id, ctx.getString(R.string.goal_physical_activity_frequence), 6, answersID);

      goal.addQuestion(qActFreq);

    } else if (id.equals(GOAL_BLOOD_GLUCOSE_RANGE)) {
      goal.setGoalImage(R.drawable.blood_glucose_drop);
      goal.setGoalTitle(ctx.getString(R.string.goal_blood_glucose_level_title));

      // Question blood glucose range

      List<String> answersID = new ArrayList<String>();
      answersID.add(GOAL_BLOOD_GLUCOSE_RANGE_ANSWER_MIN);
      answersID.add(GOAL_BLOOD_GLUCOSE_RANGE_ANSWER_MAX);

      // The question text embeds the current glucose unit, one reason the unit preference listener
      // rebuilds every goal.
      Question qBGRange = new Question(ctx, GOAL_BLOOD_GLUCOSE_RANGE, id, ctx.getString(R.string.goal_blood_glucose_level_range, UnitTools.getBgUnit(ctx)), 9, answersID);

      goal.addQuestion(qBGRange);

    } else if (id.equals(GOAL_BLOOD_GLUCOSE_CHECK)) {
      goal.setGoalImage(R.drawable.blood_glucose_drop);
      goal.setGoalTitle(ctx.getString(R.string.goal_blood_glucose_check_title));

      // Question blood glucose check

      List<String> answersID = new ArrayList<String>();
      answersID.add(GOAL_BLOOD_GLUCOSE_CHECK_ANSWER);
      answersID.add(GOAL_BLOOD_GLUCOSE_CHECK_ANSWER_FREQUENCE);

      Question qBGCheck = new Question(ctx, GOAL_BLOOD_GLUCOSE_CHECK, id, ctx.getString(R.string.goal_blood_glucose_check_how_many_times), 6, answersID);

      goal.addQuestion(qBGCheck);

    } else if (id.equals(GOAL_CARBS)) {
      goal.setGoalImage(R.drawable.carbohydrates_cutlery);
      goal.setGoalTitle(ctx.getString(R.string.goal_carbs_title));

      // Question carbs
      List<String> answersID = new ArrayList<String>();
      answersID.add(GOAL_CARBS_ANSWER_MIN);
      answersID.add(GOAL_CARBS_ANSWER_MAX);

      Question qCarbs = new Question(ctx, GOAL_CARBS, id, ctx.getString(R.string.goal_carbs_per_day), 3, answersID);
      goal.addQuestion(qCarbs);

    } else if (id.equals(GOAL_WEIGHT)) {
      goal.setGoalImage(R.drawable.weight);
      goal.setGoalTitle(ctx.getString(R.string.goal_weight_title));

      // Question weight start
      List<String> answersIDStart = new ArrayList<String>();
      answersIDStart.add(GOAL_WEIGHT_START_ANSWER);
      // The weight goal asks two separate questions, each with one answer key, for the starting
      // and the target weight.
      Question qWeightStart = new Question(ctx, GOAL_WEIGHT_START_QUESTION, id, ctx.getString(R.string.goal_weight_starting_weight), 8, answersIDStart);
      goal.addQuestion(qWeightStart);

      // Question weight target
      List<String> answersIDTarget = new ArrayList<String>();
      answersIDTarget.add(GOAL_WEIGHT_TARGET_ANSWER);
      Question qWeightTarget = new Question(ctx, GOAL_WEIGHT_TARGET_QUESTION, id, ctx.getString(R.string.goal_weight_target_weight), 8, answersIDTarget);
      goal.addQuestion(qWeightTarget);

    } else if (id.equals(GOAL_LONG_TERM)) {
      goal.setGoalImage(R.drawable.goal);
      goal.setGoalTitle(ctx.getString(R.string.goal_long_term_title));

      // Question long term goal
      List<String> answersID = new ArrayList<String>();
      answersID.add(GOAL_LONG_TERM_ANSWER);

      Question qGoalLongTerm = new Question(ctx, GOAL_LONG_TERM_QUESTION, id, ctx.getString(R.string.goal_long_term_current_objective), 1, answersID);
      goal.addQuestion(qGoalLongTerm);
    } else {
      return goal;
    }
    
    //create the feedback object
    goal.setFeedback(defineFeedBack(goal));
    
    // Question vcs for all
    List<String> answersIDvcs = new ArrayList<String>();
    answersIDvcs.add(GOALS_VCS_ANSWER);

    Question qConfidence = new Question(ctx, GOALS_VCS_ANSWER, id, ctx.getString(R.string.goal_how_confident_am_i), 4, answersIDvcs);
    goal.addQuestion(qConfidence);

    List<String> answersIDActive = new ArrayList<String>();
    answersIDActive.add(GOALS_ACTIVE_ANSWER);

    Question qActive = new Question(ctx, GOALS_ACTIVE_ANSWER, id, ctx.getString(R.string.goal_display_home), 7, answersIDActive);
    goal.addQuestion(qActive);

    return goal;
  }
  
  /**
   * Maps the completion percent to a message and a trophy drawable: 25 or less gives the starting
   * message with trophy 0, 26 to 49 bronze, 50 to 89 silver, and 90 and above gold. For example, a
   * completion of 75 lands in the silver band. Returns null when the goal or its status is
   * missing.
   */
  private Feedback defineFeedBack(Goal goal) {
    
    if(goal == null || goal.getStatus() == null)
      return null;
    
    Feedback feedback = new Feedback();
    
    int completion = goal.getStatus().getGlobalCompletion();
    if(completion <= 25) {
      feedback.setFeedback(ctx.getString(R.string.goal_motivation_get_started));
      feedback.setTrophyToDisplay(0);
    }
    else if (completion <= 49) {
      feedback.setFeedback(ctx.getString(R.string.goal_motivation_low_progress));
      feedback.setTrophyToDisplay(R.drawable.trophy_bronze);
    }
    else if (completion <= 89) {
      feedback.setFeedback(ctx.getString(R.string.goal_motivation_high_progress));
      feedback.setTrophyToDisplay(R.drawable.trophy_silver);
    }
    else {
      feedback.setFeedback(ctx.getString(R.string.goal_motivation_accomplished));
      feedback.setTrophyToDisplay(R.drawable.trophy_gold);
    }
    return feedback;
  }

  /*
   * to define if a selected is fill correctly or not
   */
  private boolean isGoalFilledCorrectly(Goal goal) {
    if (goal == null || isGoalIDCorrect(goal.getId()) == false)
      return false;

    String id = goal.getId();

    if (id.equals(GOAL_ACTIVITY_TIME)) {

      int time = checkIntegerPreference(GOAL_ACTIVITY_TIME_ANSWER);
      // Zero minutes is accepted; only the -1 of a missing answer fails.
      return (time >= 0);
    } else if (id.equals(GOAL_ACTIVITY_FREQUENCE)) {

      int freq = checkIntegerPreference(GOAL_ACTIVITY_ANSWER_FREQ);
      int periodicity = checkIntegerPreference(GOAL_ACTIVITY_ANSWER_PERIODICITY_FREQ);

      return (freq > 0 && periodicity >= 1 && periodicity <= 4);
    } else if (id.equals(GOAL_BLOOD_GLUCOSE_RANGE)) {

      float min = checkFloatPreference(GOAL_BLOOD_GLUCOSE_RANGE_ANSWER_MIN);
      float max = checkFloatPreference(GOAL_BLOOD_GLUCOSE_RANGE_ANSWER_MAX);

      // Both bounds are compared in the stored mg/dL scale, and equal bounds are rejected because
      // max must be strictly above min.
      return (min >= 0 && max > min);
    } else if (id.equals(GOAL_BLOOD_GLUCOSE_CHECK)) {

      int nbTest = checkIntegerPreference(GOAL_BLOOD_GLUCOSE_CHECK_ANSWER);
      int periodicity = checkIntegerPreference(GOAL_BLOOD_GLUCOSE_CHECK_ANSWER_FREQUENCE);

      return (nbTest > 0 && periodicity >= 1 && periodicity <= 4);
    } else if (id.equals(GOAL_CARBS)) {

      float mini = checkFloatPreference(GOAL_CARBS_ANSWER_MIN);
      float maxi = checkFloatPreference(GOAL_CARBS_ANSWER_MAX);

      return (mini >= 0 && maxi > mini);
    } else if (id.equals(GOAL_WEIGHT)) {

      float startW = checkFloatPreference(GOAL_WEIGHT_START_ANSWER);
      float targetW = checkFloatPreference(GOAL_WEIGHT_TARGET_ANSWER);

      // Both weights only need to be positive; the start may lie above or below the target, which
      // defineStatus reads as losing or gaining.
      return (startW > 0 && targetW > 0);
    } else if (id.equals(GOAL_LONG_TERM)) {
      // The long-term goal counts as filled only with non-empty text.
      String text = getSharedPreferences(ctx).getString(GOAL_LONG_TERM_ANSWER, null);
      return (text != null && text.length() > 0);
    }

    return false;
  }

  /**
   * Builds the user-facing objective sentence from the stored answers, or returns null for an
   * incomplete or unknown goal.
   */
  private String defineGoalObjective(Goal goal) {
    if (goal == null || goal.getIsCorrect() == false || isGoalIDCorrect(goal.getId()) == false)
      return null;

    String id = goal.getId();

    if (id.equals(GOAL_ACTIVITY_TIME)) {
      int time = checkIntegerPreference(GOAL_ACTIVITY_TIME_ANSWER);
      return ctx.getString(R.string.goal_physical_activity_duration_objective, time);
    } else if (id.equals(GOAL_ACTIVITY_FREQUENCE)) {
      int freq = checkIntegerPreference(GOAL_ACTIVITY_ANSWER_FREQ);
      int periodicity = checkIntegerPreference(GOAL_ACTIVITY_ANSWER_PERIODICITY_FREQ);
      // The periodicity picks its label by index from the goal_how_many_times_list resource array;
      // an index past the end of the array gives null instead of an exception.
      String[] items = ctx.getResources().getStringArray(R.array.goal_how_many_times_list);
      if (periodicity >= 1 && periodicity < items.length) {
        return ctx.getString(R.string.goal_physical_activity_regularly_objective, freq, items[periodicity]);
      }
      return null;
    } else if (id.equals(GOAL_BLOOD_GLUCOSE_RANGE)) {
      float min = checkFloatPreference(GOAL_BLOOD_GLUCOSE_RANGE_ANSWER_MIN);
      float max = checkFloatPreference(GOAL_BLOOD_GLUCOSE_RANGE_ANSWER_MAX);
      
      // Stored bounds are in mg/dL, so they are converted back for users who display mmol/L,
      // keeping the text in the unit they see.
      if (UnitTools.getBgUnit(ctx).equals(ctx.getString(R.string.mmol))) {
        min = (float) UnitTools.MgdlToMmol(min);
        max = (float) UnitTools.MgdlToMmol(max);
      }
      return ctx.getString(R.string.goal_blood_glucose_level_objective, min, max, UnitTools.getBgUnit(ctx));
    } else if (id.equals(GOAL_BLOOD_GLUCOSE_CHECK)) {

      int nbTest = checkIntegerPreference(GOAL_BLOOD_GLUCOSE_CHECK_ANSWER);
      int periodicity = checkIntegerPreference(GOAL_BLOOD_GLUCOSE_CHECK_ANSWER_FREQUENCE);

      String[] items = ctx.getResources().getStringArray(R.array.goal_how_many_times_list);
      if (periodicity >= 0 && periodicity < items.length) {
        return ctx.getString(R.string.goal_blood_glucose_check_objective, nbTest, items[periodicity]);
      } 
      return null;
    } else if (id.equals(GOAL_CARBS)) {
      float mini = checkFloatPreference(GOAL_CARBS_ANSWER_MIN);
      float maxi = checkFloatPreference(GOAL_CARBS_ANSWER_MAX);

      return ctx.getString(R.string.goal_carbs_objective, mini, maxi);

    } else if (id.equals(GOAL_WEIGHT)) {
      float startW = checkFloatPreference(GOAL_WEIGHT_START_ANSWER);
      float targetW = checkFloatPreference(GOAL_WEIGHT_TARGET_ANSWER);

      return ctx.getString(R.string.goal_weight_objective, startW, targetW);
    } else if (id.equals(GOAL_LONG_TERM)) {
      SharedPreferences prefs = getSharedPreferences(ctx);
      // An empty default keeps the formatted text free of a null.
      String longtermgoal = prefs.getString(GOAL_LONG_TERM_ANSWER, "");

      return ctx.getString(R.string.goal_long_term_objective, longtermgoal);
    }

    return null;
  }

  /*
   * to define the status of a specific goal
   */
  private Status defineStatus(Goal goal) {
    Cursor cursor = null;
    try {
      if (goal == null || goal.getIsCorrect() == false || isGoalIDCorrect(goal.getId()) == false)
        return null;

      String id = goal.getId();
      String query = null;
      Status status = new Status();
      Calendar currentTime = Calendar.getInstance();
      // The current time in seconds, the scale the date columns are compared against in every
      // query below.
      long id_now = currentTime.getTimeInMillis() / 1000;

      LinearLayout layout = new LinearLayout(this.ctx);
      layout.setOrientation(LinearLayout.VERTICAL);

      if (id.equals(GOAL_ACTIVITY_TIME)) {
        int goal_minutes = checkIntegerPreference(GOAL_ACTIVITY_TIME_ANSWER);

        float id_begin = id_now - 7 * 86400; // minus last week in seconds

        // One row per table joined by UNION ALL: how many sessions lasted strictly longer than the
        // goal minutes, and how many sessions there were in total, over the last seven days and
        // skipping rows marked deleted.
        query = "SELECT SUM(CASE WHEN minutes >" + goal_minutes + " THEN 1 ELSE 0 END),Count(_id) FROM activity WHERE date >" + id_begin + " AND markedDeleted=0 UNION ALL SELECT SUM(CASE WHEN minutes >" + goal_minutes + " THEN 1 ELSE 0 END),Count(_id) FROM continuousactivity WHERE date >" + id_begin + " AND markedDeleted=0 ";
        int count = 0;
        int occurence2 = 0;

        try {
          cursor = this.session.rawQuery(query);
          if (cursor.moveToFirst()) {
            // Adds the rows of both tables together to get one pair of counts.
            do {
              //simply sum the two db
              count += cursor.getInt(0);
              occurence2 += cursor.getInt(1);

            } while (cursor.moveToNext());
          }
        } catch (Exception e) {
          Log.e("GOALS MANAGER QUERY", "GOAL_ACTIVITY_TIME:" + e.toString());
          return null;
        }
        // Closed and nulled here so the finally block does not close the same cursor again.
        if (cursor != null) {
          cursor.close();
          cursor = null;
        }
        // For example, 3 of 4 sessions beating the goal gives 75; with no qualifying session the
        // completion is left unset.
        if (count > 0 && (occurence2 >= count))
          status.setGlobalCompletion(count * 100 / occurence2);

        TextView tv1 = new TextView(this.ctx);
        tv1.setText(this.ctx.getString(R.string.goal_physical_activity_duration_total_exercices));
        tv1.setGravity(Gravity.LEFT);
        tv1.setTextColor(Color.BLACK);
        layout.addView(tv1);
        
        TextView tv2 = new TextView(this.ctx);
        tv2.setText(String.valueOf(occurence2));
        tv2.setGravity(Gravity.LEFT);
        tv2.setTextColor(Color.BLACK);
        tv2.setTypeface(null, Typeface.BOLD);
        layout.addView(tv2);
        
        TextView tv3 = new TextView(this.ctx);
        tv3.setText(this.ctx.getString(R.string.goal_physical_activity_duration_total_exercices_goal_reached));
        tv3.setGravity(Gravity.LEFT);
        tv3.setTextColor(Color.BLACK);
        layout.addView(tv3);
        
        TextView tv4 = new TextView(this.ctx);
        tv4.setText(String.valueOf(count));
        tv4.setGravity(Gravity.LEFT);
        tv4.setTextColor(Color.BLACK);
        tv4.setTypeface(null, Typeface.BOLD);
        layout.addView(tv4);
        
        //avoid to have null description
        status.setDesc(this.ctx.getString(R.string.goal_physical_activity_duration_total_exercices) + occurence2 + ". " + this.ctx.getString(R.string.goal_physical_activity_duration_total_exercices_goal_reached) + count);
        
      } else if (id.equals(GOAL_ACTIVITY_FREQUENCE)) {
        int goal_freq = checkIntegerPreference(GOAL_ACTIVITY_ANSWER_FREQ);
        int goal_periodicity = checkIntegerPreference(GOAL_ACTIVITY_ANSWER_PERIODICITY_FREQ);
        
        float id_begin;
        // Turns the stored periodicity into the start of the counting window; the correctness
        // check keeps it within 1 to 4, so the default branch is not reached for a complete goal.
        switch (goal_periodicity) {
        case 1: // per 1 day
          id_begin = id_now - 86400; // minus today day in seconds
          break;
        case 2: // per 7 days
          id_begin = id_now - 7 * 86400; // minus last week in seconds
          break;
        case 3: // per 30 days
          id_begin = id_now - 30 * 86400; // minus last month in seconds
          break;
        case 4: // per 360 days
          id_begin = id_now - 360 * 86400; // minus last year in seconds
          break;
        default:
          return null;
        }

        // Counts sessions from both tables from the start of the window, inclusive, skipping rows
        // marked deleted.
        query = "SELECT COUNT(_id) FROM activity WHERE date>=" + id_begin + " AND markedDeleted=0 UNION ALL SELECT COUNT(_id) FROM continuousactivity WHERE date>="+id_begin+" AND markedDeleted=0 ";
        
        int numberEl = 0;

        try {
          cursor = this.session.rawQuery(query);
          if (cursor.moveToFirst()) {
            do {

              numberEl += cursor.getInt(0);
            } while (cursor.moveToNext());
          }
        } catch (Exception e) {
          Log.e("GOALS MANAGER QUERY", "ACT_FREQ:" + e.toString());
          return null;
        }

        if (cursor != null) {
          cursor.close();
          cursor = null;
        }
        // The correctness check requires goal_freq above zero, so the division is defined; for
        // example, 5 sessions against a goal of 3 gives 166, clamped to 100.
        int completion = numberEl * 100 / goal_freq;
        if (completion > 100)
          completion = 100;

        status.setGlobalCompletion(completion);

        TextView tv1 = new TextView(this.ctx);
        tv1.setText(this.ctx.getString(R.string.goal_physical_activity_regularly_number));
        tv1.setGravity(Gravity.LEFT);
        tv1.setTextColor(Color.BLACK);
        layout.addView(tv1);

        TextView tv2 = new TextView(this.ctx);
        tv2.setText(String.valueOf(numberEl));
        tv2.setTextColor(Color.BLACK);
        tv2.setGravity(Gravity.LEFT);
        tv2.setTypeface(null, Typeface.BOLD);
        layout.addView(tv2);
        
        status.setDesc(this.ctx.getString(R.string.goal_physical_activity_regularly_number) + numberEl);

      } else if (id.equals(GOAL_BLOOD_GLUCOSE_RANGE)) {
        float min = checkFloatPreference(GOAL_BLOOD_GLUCOSE_RANGE_ANSWER_MIN);
        float max = checkFloatPreference(GOAL_BLOOD_GLUCOSE_RANGE_ANSWER_MAX);

        float id_begin = id_now - 7 * 86400; // minus last week in seconds

        int goaled = 0;
        int higher = 0;
        int lower = 0;
        int total = 0;

        // One row with three counts over the last seven days: readings inside the range (bounds
        // included), below min and above max. The bounds are the stored mg/dL values, compared
        // directly with the mgdl column.
        query = "SELECT SUM( CASE WHEN mgdl >= " + min + "  AND mgdl <= " + max + " THEN 1 ELSE 0 END ) as goal,SUM( CASE WHEN mgdl <" + min + " THEN 1 ELSE 0 END ) as lower,SUM( CASE WHEN mgdl > " + max + " THEN 1 ELSE 0 END ) as higher FROM bloodglucose WHERE date >=" + id_begin + " AND markedDeleted=0";

        try {
          cursor = this.session.rawQuery(query);
          if (cursor.moveToFirst()) {
            goaled = cursor.getInt(0);
            lower = cursor.getInt(1);
            higher = cursor.getInt(2);
            total = goaled + lower + higher;
          }
        } catch (Exception e) {
          Log.e("GOALS MANAGER QUERY", "BG_RANGE:" + e.toString());
          return null;
        }

        if (cursor != null) {
          cursor.close();
          cursor = null;
        }

        // For example, 6 readings in range, 2 below and 2 above give 60; with none in range the
        // completion is left unset.
        if (goaled > 0 && (total >= goaled))
          status.setGlobalCompletion(goaled * 100 / total);

        TextView tv1 = new TextView(this.ctx);
        tv1.setText(this.ctx.getString(R.string.goal_previous_week));
        tv1.setTextColor(Color.BLACK);
        tv1.setGravity(Gravity.LEFT);
        tv1.setTypeface(null, Typeface.ITALIC);
        layout.addView(tv1);

        LinearLayout ll1 = new LinearLayout(ctx);
        ll1.setGravity(Gravity.LEFT);
        ll1.setOrientation(LinearLayout.HORIZONTAL);

        TextView tv_1 = new TextView(this.ctx);
        tv_1.setText(this.ctx.getString(R.string.goal_higher));
        tv_1.setTextColor(Color.BLACK);
        ll1.addView(tv_1);

        TextView tv_2 = new TextView(this.ctx);
        tv_2.setText(String.valueOf(higher));
        tv_2.setTextColor(Color.BLACK);
        tv_2.setPadding(10, 0, 0, 0);
        ll1.addView(tv_2);

        layout.addView(ll1);

        LinearLayout ll2 = new LinearLayout(this.ctx);
        ll2.setGravity(Gravity.LEFT);
        ll2.setOrientation(LinearLayout.HORIZONTAL);

        TextView tv_3 = new TextView(this.ctx);
        tv_3.setText(this.ctx.getString(R.string.goal_good));
        tv_3.setTextColor(Color.BLACK);
        ll2.addView(tv_3);

        TextView tv_4 = new TextView(this.ctx);
        tv_4.setText(String.valueOf(goaled));
        tv_4.setTextColor(Color.BLACK);
        ll2.setPadding(10, 0, 0, 0);
        ll2.addView(tv_4);

        layout.addView(ll2);

        LinearLayout ll3 = new LinearLayout(this.ctx);
        ll3.setGravity(Gravity.LEFT);
        ll3.setOrientation(LinearLayout.HORIZONTAL);

        TextView tv_5 = new TextView(this.ctx);
        tv_5.setText(this.ctx.getString(R.string.goal_lower));
        tv_5.setTextColor(Color.BLACK);
        ll3.addView(tv_5);

        TextView tv_6 = new TextView(this.ctx);
        tv_6.setText(String.valueOf(lower));
        tv_6.setTextColor(Color.BLACK);
        tv_6.setPadding(10, 0, 0, 0);
        ll3.addView(tv_6);

        layout.addView(ll3);
        
        // Text form of the same three counts.
        status.setDesc(this.ctx.getString(R.string.goal_previous_week) + " " + this.ctx.getString(R.string.goal_higher) + higher + " " + this.ctx.getString(R.string.goal_good) + goaled + " " + this.ctx.getString(R.string.goal_lower) + lower);

      } else if (id.equals(GOAL_BLOOD_GLUCOSE_CHECK)) {
        int goal_number = checkIntegerPreference(GOAL_BLOOD_GLUCOSE_CHECK_ANSWER);
        int goal_periodicity = checkIntegerPreference(GOAL_BLOOD_GLUCOSE_CHECK_ANSWER_FREQUENCE);

        float id_begin;
        switch (goal_periodicity) {
        case 1: // per 1 day
          id_begin = id_now - 86400; // minus today day in seconds
          break;
        case 2: // per 7 days
          id_begin = id_now - 7 * 86400; // minus last week in seconds
          break;
        case 3: // per 30 days
          id_begin = id_now - 30 * 86400; // minus last month in seconds
          break;
        case 4: // per 360 days
          id_begin = id_now - 360 * 86400; // minus last year in seconds
          break;
        default:
          return null;
        }

        // Counts every glucose reading in the window.
        query = "SELECT COUNT(_id) FROM bloodglucose WHERE date>=" + id_begin + " AND markedDeleted=0";
        
        int numberEl = 0;

        try {
          cursor = this.session.rawQuery(query);
          if (cursor.moveToFirst()) {
            numberEl = cursor.getInt(0);
          }
        } catch (Exception e) {
          Log.e("GOALS MANAGER QUERY", "BG_CHECK:" + e.toString());
          return null;
        }

        if (cursor != null) {
          cursor.close();
          cursor = null;
        }

        // goal_number is above zero for a complete goal; for example, 10 readings against a goal
        // of 14 gives 71, and any surplus is clamped to 100.
        int completion = numberEl * 100 / goal_number;
        if (completion > 100)
          completion = 100;

        status.setGlobalCompletion(completion);

        TextView tv1 = new TextView(this.ctx);
        tv1.setText(this.ctx.getString(R.string.goal_blood_glucose_check_number));
        tv1.setGravity(Gravity.LEFT);
        tv1.setTextColor(Color.BLACK);
        layout.addView(tv1);

        TextView tv2 = new TextView(this.ctx);
        tv2.setText(String.valueOf(numberEl));
        tv2.setTextColor(Color.BLACK);
        tv2.setGravity(Gravity.LEFT);
        tv2.setTypeface(null, Typeface.BOLD);
        layout.addView(tv2);
        
        status.setDesc(this.ctx.getString(R.string.goal_blood_glucose_check_number) + numberEl);
        
      } else if (id.equals(GOAL_CARBS)) {
        float mini = checkFloatPreference(GOAL_CARBS_ANSWER_MIN);
        // The max answer acts as the upper limit of the accepted daily range.
        float perfect = checkFloatPreference(GOAL_CARBS_ANSWER_MAX);

        float id_begin = id_now - 7 * 86400; // minus last week in seconds

        int higher = 0;
        int lower = 0;
        int good = 0;
        int total = 0;

        // One row per calendar day of the last week, grouped by the day of the month of the UTC
        // date and summing the grams; days without carb rows give no row and are not counted.
        query = "SELECT strftime('%d',datetime(date, 'unixepoch')) AS day, SUM(gram) FROM carbo WHERE date >=" + id_begin + " AND markedDeleted=0 GROUP BY day";

        try {
          cursor = this.session.rawQuery(query);
          
          if (cursor.moveToFirst()) {
            do {

              // Each day falls into exactly one class, because a complete goal has min below max:
              // above the max, below the min, or inside the range with both ends included.
              float carbs = cursor.getFloat(1);
              if (carbs > perfect)
                higher++;
              if (carbs < mini)
                lower++;

              if (carbs >= mini && carbs <= perfect)
                good++;
              total++;
            } while (cursor.moveToNext());
          }
        } catch (Exception e) {
          Log.e("GOALS MANAGER QUERY", "GOAL_CARBS:" + e.toString());
          return null;
        }

        if (cursor != null) {
          cursor.close();
          cursor = null;
        }

        // For example, 4 of 5 logged days inside the range give 80.
        if (good > 0 && (total >= good))
          status.setGlobalCompletion(good * 100 / total);

        TextView tv1 = new TextView(this.ctx);
        tv1.setText(this.ctx.getString(R.string.goal_previous_week));
        tv1.setTextColor(Color.BLACK);
        tv1.setGravity(Gravity.LEFT);
        tv1.setTypeface(null, Typeface.ITALIC);
        layout.addView(tv1);

        LinearLayout ll1 = new LinearLayout(this.ctx);
        ll1.setGravity(Gravity.LEFT);
        ll1.setOrientation(LinearLayout.HORIZONTAL);

        TextView tv_1 = new TextView(this.ctx);
        tv_1.setText(this.ctx.getString(R.string.goal_higher));
        tv_1.setTextColor(Color.BLACK);
        ll1.addView(tv_1);

        TextView tv_2 = new TextView(this.ctx);
        tv_2.setText(String.valueOf(higher));
        tv_2.setTextColor(Color.BLACK);
        tv_2.setPadding(10, 0, 0, 0);
        ll1.addView(tv_2);

        layout.addView(ll1);

        LinearLayout ll2 = new LinearLayout(this.ctx);
        ll2.setGravity(Gravity.LEFT);
        ll2.setOrientation(LinearLayout.HORIZONTAL);

        TextView tv_3 = new TextView(this.ctx);
        tv_3.setText(this.ctx.getString(R.string.goal_good));
        tv_3.setTextColor(Color.BLACK);
        ll2.addView(tv_3);

        TextView tv_4 = new TextView(this.ctx);
        tv_4.setText(String.valueOf(good));
        tv_4.setTextColor(Color.BLACK);
        tv_4.setPadding(10, 0, 0, 0);
        ll2.addView(tv_4);

        layout.addView(ll2);

        LinearLayout ll3 = new LinearLayout(this.ctx);
        ll3.setGravity(Gravity.LEFT);
        ll3.setOrientation(LinearLayout.HORIZONTAL);

        TextView tv_5 = new TextView(this.ctx);
        tv_5.setText(this.ctx.getString(R.string.goal_lower));
        tv_5.setTextColor(Color.BLACK);
        ll3.addView(tv_5);

        TextView tv_6 = new TextView(this.ctx);
        tv_6.setText(String.valueOf(lower));
        tv_6.setTextColor(Color.BLACK);
        tv_6.setPadding(10, 0, 0, 0);
        ll3.addView(tv_6);

        layout.addView(ll3);
        
        status.setDesc(this.ctx.getString(R.string.goal_previous_week) + " " + this.ctx.getString(R.string.goal_higher) + higher + " " + this.ctx.getString(R.string.goal_good) + good + " " + this.ctx.getString(R.string.goal_lower) + lower);

      } else if (id.equals(GOAL_WEIGHT)) {
        float startWeight = checkFloatPreference(GOAL_WEIGHT_START_ANSWER);
        float targetWeight = checkFloatPreference(GOAL_WEIGHT_TARGET_ANSWER);
        int lastWeight = 0;

        // Takes only the latest weight row by date.
        query = "SELECT weightvalue FROM weight ORDER BY date DESC LIMIT 1"; 
        
        try {
          cursor = this.session.rawQuery(query);
          
          if (cursor.moveToFirst()) {
            lastWeight = cursor.getInt(0);
          }
        } catch (Exception e) {
          Log.e("GOALS MANAGER QUERY", "GOAL_WEIGHT:" + e.toString());
          return null;
        }
        if (cursor != null) {
          cursor.close();
          cursor = null;
        }

        // With no weight row, or a stored value of zero, there is no status and so no feedback.
        if (lastWeight == 0)
          return null;

        // The stored integer is divided by 1000 before it is compared with the answers; for
        // example, 82500 becomes 82.5.
        float currentWeight = ((float) lastWeight) / 1000;

        int completion = 0;

        // Losing weight: for start 90, target 80 and current 85, the completion is 100 - (5 * 100
        // / 10) = 50. At or below the target it is 100, and at or above the start it stays 0.
        if (startWeight >= targetWeight) { // weight lose
          if (currentWeight <= targetWeight)
            completion = 100;
          else if (currentWeight < startWeight)
            completion = (int) (100 - (((currentWeight - targetWeight) * 100) / (startWeight - targetWeight)));
        } else { // weight gain
          // Gaining weight: for start 60, target 70 and current 64, the completion is 100 - (6 *
          // 100 / 10) = 40. A current weight at or below the start stays 0.
          if (currentWeight >= targetWeight)
            completion = 100;
          else if (currentWeight > startWeight)
            completion = (int) (100 - (((targetWeight - currentWeight) * 100) / (targetWeight - startWeight)));
        }
        status.setGlobalCompletion(completion);

        // The remaining-weight row and the description are added only while the goal is unmet.
        if (completion < 100) {
          LinearLayout gain_lose_ll = new LinearLayout(this.ctx);
          gain_lose_ll.setGravity(Gravity.LEFT);
          gain_lose_ll.setOrientation(LinearLayout.HORIZONTAL);

          TextView gain_lose_tv = new TextView(this.ctx);
          gain_lose_tv.setText(this.ctx.getString(R.string.goal_weight_number_of_kg_to_lose));
          gain_lose_tv.setTextColor(Color.BLACK);
          gain_lose_ll.addView(gain_lose_tv);

          TextView gain_lose_value_tv = new TextView(this.ctx);
          // Shows the current weight minus the target.
          gain_lose_value_tv.setText(String.valueOf(currentWeight - targetWeight));
          gain_lose_value_tv.setTextColor(Color.BLACK);
          gain_lose_value_tv.setPadding(10, 0, 0, 0);
          gain_lose_ll.addView(gain_lose_value_tv);

          layout.addView(gain_lose_ll);
          
          status.setDesc(this.ctx.getString(R.string.goal_weight_number_of_kg_to_lose) + (currentWeight - targetWeight));
        }
      } else {
        return null;
      }

      // The layout is attached last, after the branch has filled it.
      status.setStatus(layout);

      return status;
    }
    finally {
      // close the cursor when a query failed before it was closed
      if(cursor != null)
        cursor.close();
    }
  }

  /*
   * to build all the goals
   */

  private void buildGoals() {
    // Assigns a fresh map of newly built goals, so every call rebuilds all seven and reruns every
    // status query. Called from the constructor and from the database, theme, person and unit
    // callbacks; unlike updateGoal, this path does not notify listeners.
    this.goals = new HashMap<String, Goal>();

    // create all the different goals
    // create each time when user take a theme

    Goal goal_bg = buildGoal(GOAL_BLOOD_GLUCOSE_RANGE);
    Goal goal_bg_check = buildGoal(GOAL_BLOOD_GLUCOSE_CHECK);
    Goal goal_activity_time = buildGoal(GOAL_ACTIVITY_TIME);
    Goal goal_activity_freq = buildGoal(GOAL_ACTIVITY_FREQUENCE);
    Goal goal_carbs = buildGoal(GOAL_CARBS);
    Goal goal_weight = buildGoal(GOAL_WEIGHT);
    Goal goal_long_term = buildGoal(GOAL_LONG_TERM);

    // add all goals
    this.goals.put(goal_bg.getId(), goal_bg);
    this.goals.put(goal_bg_check.getId(), goal_bg_check);
    this.goals.put(goal_activity_time.getId(), goal_activity_time);
    this.goals.put(goal_activity_freq.getId(), goal_activity_freq);
    this.goals.put(goal_carbs.getId(), goal_carbs);
    this.goals.put(goal_weight.getId(), goal_weight);
    this.goals.put(goal_long_term.getId(), goal_long_term);

  }

  /*
   * to rebuild only a goal
   */
  private void updateGoal(String goal_id) {

    // Rebuilds one known goal, replaces its map entry and tells listeners; unknown ids are
    // ignored. Each answer callback ends here so the goal's status and text reflect the answer
    // just stored.
    if (isGoalIDCorrect(goal_id) == false)
      return;

    Goal newGoal = buildGoal(goal_id);
    this.goals.put(goal_id, newGoal);

    sendListenersOnGoalUpdated(goal_id);
  }

  /*
   * to manage some withdraw to settings but return -1 when problem with an answer
   */
  private int checkIntegerPreference(String answerID) {

    // Returns the stored int, or -1 when the key is missing, when it holds another type (getInt
    // throws ClassCastException, which is caught) or when the preferences are null; the
    // correctness checks treat -1 as unanswered.
    try {
      SharedPreferences prefs = getSharedPreferences(this.ctx);
      return prefs.getInt(answerID, -1);
    } catch (Exception e) {
      return -1;
    }
  }

  /*
   * to manage some withdraw to settings but return -1f when problem with an answer
   */
  private float checkFloatPreference(String answerID) {

    // Same as the int reader for floats: a missing key, a key holding another type or null
    // preferences all give -1f.
    try {
      SharedPreferences prefs = getSharedPreferences(this.ctx);
      return prefs.getFloat(answerID, -1f);
    } catch (Exception e) {
      return -1f;
    }
  }

  /*
   * to manage a bg change
   */
  private void onBgUnitChanged() {
    // rebuild all goals so they use the new unit
    buildGoals();
  }

  /**
   * Returns the live map itself, so caller changes alter the manager's state, and a reference kept
   * across buildGoals goes stale when a new map is assigned.
   */
  public HashMap<String, Goal> getGoals() {
    return this.goals;
  }

  /**
   * Returns null for an id that has not been built.
   */
  public Goal getGoal(String goalID) {
    if (this.goals == null)
      return null;

    return this.goals.get(goalID);
  }

  /**
   * Removes the goal-specific answer keys, then the per-goal confidence and home-display keys, and
   * rebuilds the goal, which leaves it incomplete. Unknown ids and a missing context do nothing.
   */
  public void deleteGoal(String goalID) {
    if (this.ctx == null || isGoalIDCorrect(goalID) == false)
      return;

    if (goalID.equals(GOAL_ACTIVITY_TIME)) {
      deleteAnswer(this.ctx, GOAL_ACTIVITY_TIME_ANSWER);
    } else if (goalID.equals(GOAL_ACTIVITY_FREQUENCE)) {
      deleteAnswer(this.ctx, GOAL_ACTIVITY_ANSWER_FREQ);
      deleteAnswer(this.ctx, GOAL_ACTIVITY_ANSWER_PERIODICITY_FREQ);
    } else if (goalID.equals(GOAL_BLOOD_GLUCOSE_RANGE)) {
      deleteAnswer(this.ctx, GOAL_BLOOD_GLUCOSE_RANGE_ANSWER_MIN);
      deleteAnswer(this.ctx, GOAL_BLOOD_GLUCOSE_RANGE_ANSWER_MAX);
    } else if (goalID.equals(GOAL_BLOOD_GLUCOSE_CHECK)) {
      deleteAnswer(this.ctx, GOAL_BLOOD_GLUCOSE_CHECK_ANSWER);
      deleteAnswer(this.ctx, GOAL_BLOOD_GLUCOSE_CHECK_ANSWER_FREQUENCE);
    } else if (goalID.equals(GOAL_CARBS)) {
      deleteAnswer(this.ctx, GOAL_CARBS_ANSWER_MIN);
      deleteAnswer(this.ctx, GOAL_CARBS_ANSWER_MAX);
    } else if (goalID.equals(GOAL_WEIGHT)) {
      deleteAnswer(this.ctx, GOAL_WEIGHT_START_ANSWER);
      deleteAnswer(this.ctx, GOAL_WEIGHT_TARGET_ANSWER);
    } else if (goalID.equals(GOAL_LONG_TERM)) {
      deleteAnswer(this.ctx, GOAL_LONG_TERM_ANSWER);
    }

    deleteAnswer(this.ctx, prepareVCSAnswerID(goalID));
    deleteAnswer(this.ctx, prepareActiveAnswerID(goalID));

    updateGoal(goalID);
    
    sendListenersOnGoalUpdated(goalID);

  }

  /**
   * Makes a compact text summary of a complete goal with its confidence answer appended, for
   * example "CarbsRange: 100.0 - 200.0 VCS: 3". An unanswered confidence prints -1, and
   * periodicities print as their raw numbers 1 to 4. Incomplete goals give null.
   */
  public String printGoalToTrack(Goal goal) {
    if (goal == null || goal.getIsCorrect() == false || isGoalIDCorrect(goal.getId()) == false)
      return null;

    String message = " VCS: " + checkIntegerPreference(prepareVCSAnswerID(goal.getId()));

    String id = goal.getId();

    if (id.equals(GOAL_ACTIVITY_TIME)) {
      int time = checkIntegerPreference(GOAL_ACTIVITY_TIME_ANSWER);

      return "ExerciseSessionDuration: " + time + message;
    } else if (id.equals(GOAL_ACTIVITY_FREQUENCE)) {
      int freq = checkIntegerPreference(GOAL_ACTIVITY_ANSWER_FREQ);
      int periodicity = checkIntegerPreference(GOAL_ACTIVITY_ANSWER_PERIODICITY_FREQ);

      return "ExerciseRegularity: " + freq + " per " + periodicity + message;
    } else if (id.equals(GOAL_BLOOD_GLUCOSE_RANGE)) {
      float min = checkFloatPreference(GOAL_BLOOD_GLUCOSE_RANGE_ANSWER_MIN);
      float max = checkFloatPreference(GOAL_BLOOD_GLUCOSE_RANGE_ANSWER_MAX);

      if (UnitTools.getBgUnit(this.ctx).equals(this.ctx.getString(R.string.mmol))) {
        min = (float) UnitTools.MgdlToMmol(min);
        max = (float) UnitTools.MgdlToMmol(max);
      }
      return "BGRange: " + min + " - " + max + " " + UnitTools.getBgUnit(this.ctx) + message;
    } else if (id.equals(GOAL_BLOOD_GLUCOSE_CHECK)) {

      int nbTest = checkIntegerPreference(GOAL_BLOOD_GLUCOSE_CHECK_ANSWER);
      int periodicity = checkIntegerPreference(GOAL_BLOOD_GLUCOSE_CHECK_ANSWER_FREQUENCE);

      return "BGCHecking: " + nbTest + " per " + periodicity + message;
    } else if (id.equals(GOAL_CARBS)) {
      float mini = checkFloatPreference(GOAL_CARBS_ANSWER_MIN);
      float maxi = checkFloatPreference(GOAL_CARBS_ANSWER_MAX);

      return "CarbsRange: " + mini + " - " + maxi + message;

    } else if (id.equals(GOAL_WEIGHT)) {
      float startW = checkFloatPreference(GOAL_WEIGHT_START_ANSWER);
      float targetW = checkFloatPreference(GOAL_WEIGHT_TARGET_ANSWER);

      return "Weight. Current: " + startW + " .Target:" + targetW + message;
    } else if (id.equals(GOAL_LONG_TERM)) {
      SharedPreferences prefs = getSharedPreferences(this.ctx);
      String longTerm = prefs.getString(GOAL_LONG_TERM_ANSWER, "");

      return "LT: " + longTerm + message;
    }

    return null;
  }

  /**
   * Collects only goals that are both active and complete. An empty map gives null, while a map
   * with no qualifying goal gives an empty array; the order follows HashMap iteration, not
   * ALL_GOALS.
   */
  public JSONArray getJSONGoals() {
    if (this.goals == null || this.goals.isEmpty())
      return null;

    JSONArray jsonGoals = new JSONArray();
    for (Map.Entry<String, Goal> entry : this.goals.entrySet()) {
      Goal goal = entry.getValue();
      if (goal != null && goal.getIsActive() && goal.getIsCorrect()) {
        jsonGoals.put(goal.toJSON());
      }
    }
    return jsonGoals;
  }

  /*
   * different answers from questions
   */
  public void onTextAnswered(String questionID, String text, String answerID, String goalID) {
    // Stored as a string, then the goal is rebuilt.
    setAnswer(this.ctx, answerID, text);
    updateGoal(goalID);
  }

  public void onNumericAnswered(String questionID, float number, String answerID, String goalID) {
    // The float is boxed as a Float, so setAnswer applies the mmol to mg/dL conversion for range
    // bounds.
    setAnswer(this.ctx, answerID, number);
    updateGoal(goalID);
  }

  /**
   * For the goal picker, entry must be a valid index into ALL_GOALS; nothing is stored and
   * listeners receive onGoalSelected. Other list answers, such as a periodicity of 2, are stored
   * as ints before the goal is rebuilt.
   */
  public void onListEntryAnswered(String questionID, int entry, String answerID, String goalID) {

    if (answerID == null)
      return;

    if (answerID.equals(GOAL_LIST_ANSWER)) {
      String currentGoal = ALL_GOALS[entry];
      // to inform the observer
      sendListenersOnGoalSelected(currentGoal);
    } else {
      setAnswer(this.ctx, answerID, entry);
      updateGoal(goalID);
    }
  }

  public void onVCSAnswered(String questionID, int entry, String answerID, String goalID) {

    // The answerID passed in is not used; the answer always goes to the per-goal confidence key.
    String correctAnswer = prepareVCSAnswerID(goalID);

    setAnswer(this.ctx, correctAnswer, entry);
    updateGoal(goalID);

  }

  /**
   * The generic home-display id is turned into the per-goal key; other boolean answers keep their
   * own key. A null answerID makes setAnswer return false, but the goal is still rebuilt.
   */
  public void onBooleanAnswered(String questionID, boolean entry, String answerID, String goalID) {

    String correctAnswer = null;

    if (answerID != null) {
      if (answerID.equals(GOALS_ACTIVE_ANSWER))
        correctAnswer = prepareActiveAnswerID(goalID);
      else
        correctAnswer = answerID;
    }

    setAnswer(this.ctx, correctAnswer, entry);
    updateGoal(goalID);
  }

  public void onIntegerAnswered(String questionID, int entry, String answerID, String goalID) {
    // Stored as an int, then the goal is rebuilt.
    setAnswer(this.ctx, answerID, entry);
    updateGoal(goalID);
  }

  /**
   * Calls each listener in the order it was added.
   */
  private void sendListenersOnGoalUpdated(String goalID) {

    if (listeners == null || listeners.size() <= 0)
      return;
    for (GoalsManagerInterface item : listeners)
      item.onGoalUpdated(goalID);

  }

  private void sendListenersOnGoalSelected(String goalID) {
    if (listeners == null || listeners.size() <= 0)
      return;
    for (GoalsManagerInterface item : listeners)
      item.onGoalSelected(goalID);

  }

  /**
   * Creating the database needs no action here.
   */
  @Override
  public void onDatabaseCreated(DBManager dbManager) {
  }

  @Override
  public void onContentChanged(DBManager dbManager) {
    buildGoals();
  }

  @Override
  public void onThemeChanged(int theme) {
    buildGoals();
  }

  /*
   * on a different person in diabetes diary
   */
  @Override
  public void onPersonChanged(int PID) {

    buildGoals();

  }
  
  /**
   * Kept in a field so the registration keeps a live reference; field initializers run before the
   * constructor registers it, so it is not null at that point.
   */
  private SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      
      // Only the unit key triggers a rebuild; answer keys written by setAnswer are ignored here
      // because the answer callbacks rebuild their goal through updateGoal.
      if(ctx.getString(R.string.blood_glucose_unit_pref_key).equals(key)) {
        onBgUnitChanged();
      }
    }
  };
}
