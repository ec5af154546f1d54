/*
 * Models one goal: its id, title, description, image, active and correctness flags, an ordered set
 * of questions, a completion Status and a Feedback. From these it builds three views: an edit view
 * stacking each question's edit view, a consult card showing completion and feedback, and a
 * summary tile with an arc progress bar. The edit and consult views are built on first request and
 * cached, so data set afterwards does not reach them, while the summary view is rebuilt on every
 * call. The consult card opens the editor on click, and the summary's listener opens
 * GoalsActivity, both passing this goal's id.
 */
package no.garvavo.diabetesdiary.goals;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.tailoring.arcprogress.ArcProgress;
import no.garvavo.diabetesdiary.tailoring.tools.Theme;

import org.json.JSONObject;

/**
 * E.g.: Goal A.
 * <p>
 * Goals A can have multiple questions. -> Getter and Setter
 * <p>
 * <p>
 * Goal A : i'd like to lower my blood sugar (strongly relied to a Title and an image and an ID).
 */
public class Goal {

    private String id;
    private boolean isActive;
    // Establish if the goal's conditions are met
    private boolean isCorrect = false;
    private Feedback feedback;
    private String goalTitle;
    private String goalDescription;
    private int goalImage;
    /**
     * Keyed by question ID; the LinkedHashMap keeps insertion order, which is the order the
     * questions appear in the edit view.
     */
    private LinkedHashMap<String, Question> questions;
    private Status status;

    /**
     * Cached views; nothing in this class resets them, so each is built at most once per Goal.
     */
    private View globalEditView;
    private View globalConsultView;

    /**
     * Used to inflate views, start activities and read string resources;
     * getAlternativeTitleForNorwegian copes with it being null, while the view builders require
     * it.
     */
    private Context ctx;
    private Theme theme = Theme.getInstance();

    public Goal(Context ctx) {
        this.ctx = ctx;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean getIsActive() {
        return this.isActive;
    }

    public void setIsActive(Boolean isActive) {
        this.isActive = isActive;
    }

    public Boolean getIsCorrect() {
        return this.isCorrect;
    }

    public void setIsCorrect(Boolean isCorrect) {
        this.isCorrect = isCorrect;
    }

    public String getGoalTitle() {
        return goalTitle;
    }

    public void setGoalTitle(String goalTitle) {
        this.goalTitle = goalTitle;
    }

    public int getGoalImage() {
        return this.goalImage;
    }

    public void setGoalImage(int goalImage) {
        this.goalImage = goalImage;
    }

    public String getGoalDescription() {
        return goalDescription;
    }

    public void setGoalDescription(String goalDescription) {
        this.goalDescription = goalDescription;
    }

    public Feedback getFeedback() {
        return this.feedback;
    }

    public void setFeedback(Feedback feedback) {
        this.feedback = feedback;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public LinkedHashMap<String, Question> getQuestions() {
        return this.questions;
    }

    public void setQuestions(LinkedHashMap<String, Question> questions) {
        this.questions = questions;
    }

    /**
     * Returns null when no questions have been added yet or id is null, instead of throwing.
     */
    public Question getQuestion(String id) {
        if (this.questions != null && id != null) {
            return this.questions.get(id);
        }
        return null;
    }

    /**
     * Questions without an ID are ignored. A second question with an existing ID replaces the
     * first but keeps its original position, because re-inserting a key does not change
     * LinkedHashMap order.
     */
    public void addQuestion(Question q) {
        if (q == null || q.getID() == null)
            return;
        if (this.questions == null)
            this.questions = new LinkedHashMap<String, Question>();
        this.questions.put(q.getID(), q);
    }

    public View getGlobalEditView() {
        // Built on the first call only, so questions added later do not show up in the cached
        // layout. Questions whose getEditView returns null are skipped.
        if (globalEditView == null) {
            LinearLayout lay = new LinearLayout(ctx);
            lay.setOrientation(LinearLayout.VERTICAL);
            if (this.questions != null) {
                Set<Map.Entry<String, Question>> questions = this.questions.entrySet();
                for (Map.Entry<String, Question> q : questions) {
                    View v = q.getValue().getEditView();
                    if (v != null)
                        lay.addView(v);
                }
            }
            globalEditView = lay;
        }
        return globalEditView;
    }

    public View getGlobalConsultView() {

        if (globalConsultView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(ctx);
            // Inflated with a null parent because GoalsActivity adds the card to its own container
            // later.
            View v = layoutInflater.inflate(R.layout.goal_consult_view, null);

            v.findViewById(R.id.viewseparator).setBackgroundColor(theme.getSecondaryColor());
            if (goalImage != 0)
                ((ImageView) v.findViewById(R.id.imagegoal)).setBackgroundResource(goalImage);
            if (goalTitle != null)
                ((TextView) v.findViewById(R.id.goaltitle)).setText(goalTitle);
            if (goalDescription != null)
                ((TextView) v.findViewById(R.id.currentobjective)).setText(goalDescription);

            // Example: a Status with global completion 75 shows "75%". Without a Status the whole
            // progression area is hidden instead.
            if (status != null) {
                ((TextView)v.findViewById(R.id.completionresult)).setText(status.getGlobalCompletion() + "%");

                if (feedback != null) {
                    if (feedback.getFeedback() != null)
                        ((TextView) v.findViewById(R.id.feedback)).setText(feedback.getFeedback());
                    // A non-zero trophy resource replaces the background of the completion text
                    // set just above.
                    if (feedback.getTrophyToDisplay() != 0)
                        ((TextView) v.findViewById(R.id.completionresult)).setBackgroundResource(feedback.getTrophyToDisplay());
                }
                if (status.getStatus() != null)
                    ((LinearLayout) v.findViewById(R.id.linearlayoutstatus)).addView(status.getStatus());
            } else {
                ((LinearLayout) v.findViewById(R.id.layoutprogression)).setVisibility(View.GONE);
            }

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(ctx, GoalsEditorActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a Context
                    // that is not an Activity, which ctx may be.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("goal_id", id);
                    ctx.startActivity(i);
                }
            });

            globalConsultView = v;
        }
        return globalConsultView;
    }

    /*
       Create a summary view including the circle progress bar
    */
    public View getGlobalSummaryView() {
        LayoutInflater layoutInflater = LayoutInflater.from(ctx);

        // The long-term goal gets no summary tile, so callers must handle a null result. This line
        // also needs id to be set.
        if (this.id.equals("goal_long_term"))
            return null;

        final View v = layoutInflater.inflate(R.layout.goal_summary_view, null);

        final LinearLayout layout = (LinearLayout) v.findViewById(R.id.goalsummarylayout);
        final ArcProgress progressBar = (ArcProgress) v.findViewById(R.id.arc_progress);

        if (this.goalTitle != null) {
            // When the device language is Norwegian Bokmål ("nb") and an alternative title exists,
            // that text replaces the title under the arc.
            String lang = Locale.getDefault().getLanguage();
            if(lang != null && lang.equals("nb") && this.getAlternativeTitleForNorwegian() != null) {
                progressBar.setBottomText(this.getAlternativeTitleForNorwegian());
            }
            else {
                progressBar.setBottomText(this.goalTitle);
            }
        }

        // The arc is only filled for goals whose conditions are met; otherwise it keeps the
        // layout's default progress.
        if (isCorrect != false && this.status != null) {
            progressBar.setProgress(this.status.getGlobalCompletion());
        }

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(ctx, GoalsActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("goal_id", id);
                ctx.startActivity(i);
            }
        });

        // The returned view is the inner goalsummarylayout, not the inflated root v.
        return layout;
    }
    
    /**
     * Maps three known localized titles to their alternative strings by comparing against the
     * current resources. Any other title, or a null ctx, yields null, so the regular title is
     * used.
     */
    private String getAlternativeTitleForNorwegian(){
    	if( ctx == null )
    		return null;
    	
    	if(this.goalTitle.equals(ctx.getString(R.string.goal_blood_glucose_check_title)))
    		return ctx.getString(R.string.goal_blood_glucose_check_title_alternative);
    	else if(this.goalTitle.equals(ctx.getString(R.string.goal_carbs_title)))
    		return ctx.getString(R.string.goal_carbs_title_alternative);
    	else if(this.goalTitle.equals(ctx.getString(R.string.goal_blood_glucose_level_title)))
    		return ctx.getString(R.string.goal_blood_glucose_level_title_alternative);
    	
    	return null;   	
    }

    @Override
    public String toString() {
        return ("ID:" + this.id + " isActive?" + isActive + " isCorrect?" + isCorrect + " Title:" + goalTitle + " Description:" + goalDescription);
    }

    /**
     * Serialises id, title and description, and adds completion under "g" plus the status
     * description only when a Status exists. A failing put is printed, and the object built so far
     * is returned.
     */
    public JSONObject toJSON() {
        JSONObject o = new JSONObject();
        try {
            o.put("ID", this.id);
            o.put("title", this.goalTitle);
            o.put("desc", this.goalDescription);
            if (this.getStatus() != null) {
                o.put("g", this.getStatus().getGlobalCompletion());
                o.put("statusdesc", this.getStatus().getDesc());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return o;
    }
}
