/*
 * Builds and caches the input widget for one goal question, choosing a layout by its numeric
 * answer type and wiring listeners that pass each answer to the GoalsManager singleton. The
 * constructor stores the question's IDs, text and answer keys. getEditView builds the view once:
 * buildAnswerEditView reads any saved answer from the manager's SharedPreferences to prefill the
 * widgets, and buildEditView wraps the result in a white card with margins. Widgets map to answer
 * keys by position in answersID, with slot 0 for the main value and slot 1 for a second field or
 * spinner. Parse helpers return -1 on failure, and -1 is treated throughout as "no answer".
 */
package no.garvavo.diabetesdiary.goals;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import no.garvavo.diabetesdiary.CommaDigitsKeyListener;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.UnitTools;
import no.garvavo.diabetesdiary.tailoring.tools.Density;
import no.garvavo.diabetesdiary.tailoring.tools.Theme;

public class Question {
    /**
     * Answer type codes passed in as answerT; buildAnswerEditView switches on them, and for
     * ANSWER_TYPE_LIST or any value outside 1 to 9 it builds no widget and vf stays null.
     */
    public final static int ANSWER_TYPE_TEXT=1;
    public final static int ANSWER_TYPE_NUMERIC=2;
    public final static int ANSWER_TYPE_SCALE=3;
    public final static int ANSWER_TYPE_VCS=4;
    public final static int ANSWER_TYPE_LIST=5;
    public final static int ANSWER_TYPE_FREQUENCE=6;
    public final static int ANSWER_TYPE_BOOLEAN=7;
    public final static int ANSWER_TYPE_NUMERIC_FLOAT=8;
    public final static int ANSWER_TYPE_SCALE_FLOAT=9;

    /**
     * Sent back to the manager as the question ID with every answer, while goal_ID scopes the keys
     * built by prepareVCSAnswerID and prepareActiveAnswerID.
     */
    private String ID;
    private String goal_ID;
    private Theme theme;
    /**
     * Cached result of getEditView; it stays null until the first call.
     */
    private View globalEditView;
    private int answerType;
    /**
     * Preference keys for the answer slots, read by index through getAnswerId; the list may be
     * null or shorter than the number of slots a type uses.
     */
    private List<String> answersID;
    /**
     * Set lazily in buildAnswerEditView, so it is only non-null once a view has been built.
     */
    private GoalsManager gm;
    private String questionText;
    private Context ctx;
    private Density density;

    /**
     * With a null context only theme is set, and every other field keeps its default, so such a
     * question has no density, context or answer keys to build a view from.
     */
    public Question(Context c, String ID, String goal_ID, String question, int answerT, List<String> answerID){
        theme = Theme.getInstance();
        if(c==null)
            return;
        this.density = Density.getInstance(c);
        this.goal_ID = goal_ID;
        this.ID = ID;
        this.ctx = c;
        this.answerType= answerT;
        this.answersID = answerID;
        this.questionText = question;
    }
    public String getID(){return ID;}
    /**
     * Builds on the first call and returns the same instance afterwards, so listeners and typed
     * text survive repeated calls; because a View can have only one parent, a caller must detach
     * it before adding it to another parent.
     */
    public View getEditView(){

        if(globalEditView==null){
                globalEditView = buildEditView(buildAnswerEditView());
        }
        return globalEditView;
    }
    //return the string ID corresponding to the answer. If do not exist, return null
    private String getAnswerId(int index){
        // Null results when the key list is null, when index is past its end, or when the stored
        // entry is null; for example, index 1 with a one-element list gives null.
        String currentID=null;
        if(answersID!=null)
            if(index<answersID.size()&&answersID.get(index)!=null)
                currentID= answersID.get(index);
        return currentID;
    }

    private View buildEditView(View answerEditView){
        // Fills the parent's width and wraps its height; the side margin value is also used as the
        // bottom margin, and the top margin is zero.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(density.getTextMarginSide(), 0, density.getTextMarginSide(), density.getTextMarginSide());
        LinearLayout editView = new LinearLayout(ctx);
        editView.setLayoutParams(params);
        editView.setBackgroundColor(ctx.getResources().getColor(R.color.white));
        editView.setOrientation(LinearLayout.VERTICAL);
        // The answer view is the card's only child, drawn on the white background set above.
        editView.addView(answerEditView);
        return editView;
    }


    private View buildAnswerEditView() {
        View vf=null;
        // The manager is looked up once per question and reused by every listener created below.
        if(gm ==null)gm = GoalsManager.getInstance();
        LayoutInflater inflater = LayoutInflater.from(ctx);

        switch (answerType){
            case ANSWER_TYPE_TEXT://SIMPLE & UNIQUE TEXTVIEW
                // Layouts are inflated without a parent, so their root layout params are ignored
                // until buildEditView adds them to the card.
                vf = inflater.inflate(R.layout.question_type_text, null);
                final EditText e11 = (EditText) vf.findViewById(R.id.answer);
                // A saved text answer under slot 0 prefills the field; with none, the layout's own
                // text stays.
                String str = gm.getSharedPreferences(ctx).getString(getAnswerId(0), null);
                if(str!=null)e11.setText(str);
                e11.setSingleLine();
                e11.setTextColor(theme.getColorTextButton());
                e11.setBackgroundResource(theme.getBackgroundResourceButton());
                e11.setImeOptions(EditorInfo.IME_ACTION_DONE);
                // Losing focus also saves the text, so edits that never press Done are still
                // reported; pressing Done and then leaving the field reports the same text twice.
                e11.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(!hasFocus && v!=null)
                            gm.onTextAnswered(ID, ((TextView)v).getText().toString(), getAnswerId(0), goal_ID);
                    }
                });
                e11.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Returning false leaves the action unconsumed, so the editor's default
                        // Done handling, such as closing the keyboard, still runs.
                        gm.onTextAnswered(ID, v.getText().toString(), getAnswerId(0), goal_ID);
                        return false;
                    }
                });
                break;

            case ANSWER_TYPE_NUMERIC://UNIQUE NUMERICVIEW
                vf = inflater.inflate(R.layout.question_type_numeric, null);
                final EditText edittextnumeric = (EditText) vf.findViewById(R.id.answer);
                // -1 is the "nothing saved" default, so a stored value of -1 also shows as an
                // empty field.
                int n= gm.getSharedPreferences(ctx).getInt(getAnswerId(0), -1);
                if(n!=-1) edittextnumeric.setText(String.valueOf(n));
                edittextnumeric.setSingleLine();
                edittextnumeric.setImeOptions(EditorInfo.IME_ACTION_DONE);
                // A plain number class with no signed or decimal flag allows digits only.
                edittextnumeric.setInputType(InputType.TYPE_CLASS_NUMBER);
                edittextnumeric.setTextColor(theme.getColorTextButton());
                edittextnumeric.setBackgroundResource(theme.getBackgroundResourceButton());
                edittextnumeric.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(!hasFocus && v!=null){
                            // Parse failures, including an empty field, give -1 and are not
                            // reported, so clearing the field leaves the saved answer untouched; a
                            // typed 12 is sent as 12.
                            int i =getIntegerFromString(((TextView)v).getText().toString());
                            if(i!=-1) gm.onIntegerAnswered(ID, i,getAnswerId(0), goal_ID);
                        }
                    }
                });
                edittextnumeric.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        int i = getIntegerFromString(v.getText().toString());
                        if(i!=-1)
                            gm.onIntegerAnswered(ID, i, getAnswerId(0), goal_ID);
                        return false;
                    }
                });
                break;

            case ANSWER_TYPE_FREQUENCE://UNIQUE NUMERICVIEW + LIST
                vf = inflater.inflate(R.layout.question_type_frequence, null);
                final EditText edittextfrequence = (EditText) vf.findViewById(R.id.answer);
                // Slot 0 holds the count typed in the field and slot 1 the spinner position; the
                // field's handling is the same as in the numeric case.
                int n1= gm.getSharedPreferences(ctx).getInt(getAnswerId(0), -1);
                if(n1!=-1) edittextfrequence.setText(String.valueOf(n1));
                edittextfrequence.setSingleLine();
                edittextfrequence.setTextColor(theme.getColorTextButton());
                edittextfrequence.setBackgroundResource(theme.getBackgroundResourceButton());
                edittextfrequence.setImeOptions(EditorInfo.IME_ACTION_DONE);
                edittextfrequence.setInputType(InputType.TYPE_CLASS_NUMBER);
                edittextfrequence.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(!hasFocus && v!=null){
                            int i =getIntegerFromString(((TextView)v).getText().toString());
                            if(i!=-1) gm.onIntegerAnswered(ID, i,getAnswerId(0), goal_ID);
                        }
                    }
                });
                edittextfrequence.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        int i = getIntegerFromString(v.getText().toString());
                        if(i!=-1)
                            gm.onIntegerAnswered(ID, i, getAnswerId(0), goal_ID);
                        return false;
                    }
                });

                //ADD SPINNER
                RelativeLayout layoutFreq = (RelativeLayout) vf.findViewById(R.id.freqlayout);
                // The frame around the spinner gets the themed button background so it matches the
                // text field.
                layoutFreq.setBackgroundResource(theme.getBackgroundResourceButton());
                Spinner spinner = (Spinner) vf.findViewById(R.id.spinner);
                int strID = R.array.goal_how_many_times_list;
                String[] entries = ctx.getResources().getStringArray(strID);
                // Entries come from a string array resource, so the position sent to the manager
                // is an index into that array; choosing the third entry reports 2.
                ArrayAdapter adapter=new ArrayAdapter(ctx,R.layout.spinner,entries);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                spinner.setAdapter(adapter);
                int i;
                // A saved index restores the spinner before its listener is attached; -1 means
                // nothing was saved and keeps the first entry.
                if((i= gm.getSharedPreferences(ctx).getInt(getAnswerId(1),-1))!= -1)
                    spinner.setSelection(i);
                // the first selection event comes from loading the list and is not an answer
                final Boolean[] loadSGList = {false};
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long index) {
                        if(!loadSGList[0]) {
                            loadSGList[0] = true;
                            return;
                        }
                        // Every selection after the skipped first one is reported under the slot 1
                        // key.
                        gm.onListEntryAnswered(ID, pos, getAnswerId(1), goal_ID);
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });
                break;

            case ANSWER_TYPE_SCALE://2x UNIQUE NUMERICVIEW
                vf = inflater.inflate(R.layout.question_type_scale, null);
                final EditText edittext1 = (EditText) vf.findViewById(R.id.answer1);

                // Both scale fields read floats, even though their number input type accepts
                // digits only.
                float f=  gm.getSharedPreferences(ctx).getFloat(getAnswerId(0), -1);
                String answerId = getAnswerId(0);
                if(f!=-1){
                    // Only the key "goal_bg_range_a_min" is converted: when the blood glucose unit
                    // is mmol, the stored value is treated as mg/dL and passed through MgdlToMmol
                    // before display, while other keys are shown as stored.
                    if(UnitTools.getBgUnit(ctx).equals(ctx.getString(R.string.mmol)) && answerId.equals("goal_bg_range_a_min")){
                        double newF = UnitTools.MgdlToMmol(f);
                        f=(float)newF;
                    }
                    // String.valueOf prints the float form, so a stored 7 shows as "7.0".
                    edittext1.setText(String.valueOf(f));
                }
                edittext1.setSingleLine();
                edittext1.setTextColor(theme.getColorTextButton());
                edittext1.setBackgroundResource(theme.getBackgroundResourceButton());
                edittext1.setImeOptions(EditorInfo.IME_ACTION_DONE);
                edittext1.setInputType(InputType.TYPE_CLASS_NUMBER);
                edittext1.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(!hasFocus && v!=null) {
                            float f = getFloatFromString(((TextView)v).getText().toString());
                            // This code sends the typed value without converting it back from
                            // mmol; any unit handling is left to the manager.
                            if(f!=-1) gm.onNumericAnswered(ID, f, getAnswerId(0), goal_ID);
                        }
                    }
                });

                edittext1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        float f = getFloatFromString((String) v.getText().toString());
                        if(f!=-1)
                            gm.onNumericAnswered(ID, f, getAnswerId(0), goal_ID);
                        return false;
                    }
                });

                final EditText edittext2 = (EditText) vf.findViewById(R.id.answer2);
                // The second field repeats the first, using slot 1 and checking the key
                // "goal_bg_range_a_max".
                f=  gm.getSharedPreferences(ctx).getFloat(getAnswerId(1), -1);
                if(f!=-1){
                    answerId = getAnswerId(1);
                    if(UnitTools.getBgUnit(ctx).equals(ctx.getString(R.string.mmol)) && answerId.equals("goal_bg_range_a_max")){
                        double newF = UnitTools.MgdlToMmol(f);
                        f=(float)newF;
                    }
                    edittext2.setText(String.valueOf(f));
                }
                edittext2.setTextColor(theme.getColorTextButton());
                edittext2.setBackgroundResource(theme.getBackgroundResourceButton());
                edittext2.setSingleLine();
                edittext2.setImeOptions(EditorInfo.IME_ACTION_DONE);
                edittext2.setInputType(InputType.TYPE_CLASS_NUMBER);
                edittext2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(!hasFocus && v!=null) {
                            float f = getFloatFromString(((TextView)v).getText().toString());
                            if(f!=-1)
                                gm.onNumericAnswered(ID, f, getAnswerId(1), goal_ID);
                        }
                    }
                });
                edittext2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            float f = getFloatFromString((String) v.getText().toString());
                            if(f!=-1)
                                gm.onNumericAnswered(ID, f, getAnswerId(1), goal_ID);
                        return false;
                    }
                });
                break;

            case ANSWER_TYPE_VCS://SEEKBAR 0..10
                vf = inflater.inflate(R.layout.question_type_vcs, null);
                SeekBar rb = (SeekBar) vf.findViewById(R.id.seekBar);
                TextView min = (TextView) vf.findViewById(R.id.minValue);
                min.setTextColor(ContextCompat.getColor(ctx, android.R.color.black));
                TextView max = (TextView) vf.findViewById(R.id.maxValue);
                max.setTextColor(ContextCompat.getColor(ctx, android.R.color.black));
                final TextView selectedValue = (TextView) vf.findViewById(R.id.selectedvalue);
                selectedValue.setTextColor(ContextCompat.getColor(ctx, android.R.color.black));
                final TextView selectedlowValue = (TextView) vf.findViewById(R.id.lowconfidence);


                min.setText("0");
                max.setText("10");
                // The saved score is read under a key built from the goal ID rather than from
                // answersID, and defaults to 5 when nothing is stored.
                String id = gm.prepareVCSAnswerID(goal_ID);
                int current_value = gm.getSharedPreferences(ctx).getInt(id, 5);
                // The low-confidence note shows for scores below 5, so 4 shows it and 5 hides it;
                // the listener applies the same rule on every change.
                selectedlowValue.setVisibility(current_value < 5 ? View.VISIBLE : View.GONE);
                selectedValue.setText(String.valueOf(current_value));

                // These sizes are raw pixels, not scaled by density: the thumb is an oval 80 high
                // and 30 wide in the dark primary color, and the bar is a rectangle 20 high in the
                // main color.
                ShapeDrawable thumb = new ShapeDrawable (new OvalShape());
                thumb.setIntrinsicHeight (80);
                thumb.setIntrinsicWidth (30);
                thumb.getPaint().setColor(theme.getColorPrimaryDark());
                ShapeDrawable bar = new ShapeDrawable(new RectShape());
                bar.setIntrinsicHeight(20);
                bar.getPaint().setColor(theme.getMainColor());
                rb.setThumb(thumb);
                rb.setProgressDrawable(bar);

                // Progress is set before the maximum; since the default maximum is 100, any saved
                // value from 0 to 10 is kept when the maximum drops to 10, and the listener is
                // attached afterwards, so this restore is not reported.
                rb.setProgress(current_value);
                rb.setMax(10);
                rb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        selectedValue.setText(String.valueOf(progress));
                        selectedlowValue.setVisibility(progress < 5 ? View.VISIBLE : View.GONE);
                        gm.onVCSAnswered(ID, progress, getAnswerId(0), goal_ID);
                    }
                });
                break;

            case ANSWER_TYPE_LIST://no view is built for this type
                break;

            case ANSWER_TYPE_BOOLEAN://UNIQUE / CHECKBOX
                vf = inflater.inflate(R.layout.question_type_boolean, null);
                CheckBox cb = (CheckBox) vf.findViewById(R.id.checkBox);
                String ansID = getAnswerId(0);
                // The placeholder key "goals_active_" is swapped for a goal-specific key from the
                // manager, but only for reading; the change listener still reports the slot 0 key.
                if(ansID!=null && ansID.equals("goals_active_"))
                    ansID = gm.prepareActiveAnswerID(goal_ID);
                // With nothing saved the box starts unchecked; the listener is attached after
                // this, so restoring the state is not reported as an answer.
                cb.setChecked(gm.getSharedPreferences(ctx).getBoolean(ansID, false));
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        gm.onBooleanAnswered(ID, isChecked, getAnswerId(0), goal_ID);
                    }
                });
                break;

            case ANSWER_TYPE_NUMERIC_FLOAT://UNIQUE NUMERICPOINTVIEW
                vf = inflater.inflate(R.layout.question_type_numeric, null);
                final EditText edittextnumeric_float = (EditText) vf.findViewById(R.id.answer);
                f=  gm.getSharedPreferences(ctx).getFloat(getAnswerId(0), -1);
                // As in the integer case, -1 marks "nothing saved" and leaves the field empty.
                if(f!=-1) edittextnumeric_float.setText(String.valueOf(f));
                edittextnumeric_float.setSingleLine();
                edittextnumeric_float.setImeOptions(EditorInfo.IME_ACTION_DONE);
                // Unlike the integer fields, input is filtered by CommaDigitsKeyListener instead
                // of an input type; any comma it lets through is changed to a point by
                // getFloatFromString, so "5,5" is reported as 5.5.
                edittextnumeric_float.setKeyListener(new CommaDigitsKeyListener(false,true));
                edittextnumeric_float.setTextColor(theme.getColorTextButton());
                edittextnumeric_float.setBackgroundResource(theme.getBackgroundResourceButton());
                edittextnumeric_float.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(!hasFocus && v!=null){
                            float f =getFloatFromString(((TextView)v).getText().toString());
                            if(f!=-1) gm.onNumericAnswered(ID, f,getAnswerId(0), goal_ID);
                        }
                    }
                });
                edittextnumeric_float.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        float f = getFloatFromString(v.getText().toString());
                        if(f!=-1)
                            gm.onNumericAnswered(ID, f, getAnswerId(0), goal_ID);
                        return false;
                    }
                });
                break;

            case ANSWER_TYPE_SCALE_FLOAT://2x UNIQUE NUMERICPOINTVIEW
                vf = inflater.inflate(R.layout.question_type_scale, null);
                final EditText edittext11 = (EditText) vf.findViewById(R.id.answer1);

                f=  gm.getSharedPreferences(ctx).getFloat(getAnswerId(0), -1);
                answerId = getAnswerId(0);
                if(f!=-1){
                    if(UnitTools.getBgUnit(ctx).equals(ctx.getString(R.string.mmol)) && answerId.equals("goal_bg_range_a_min")){
                        double newF = UnitTools.MgdlToMmol(f);
                        f=(float)newF;
                    }
                    // "%.1f" rounds to one decimal in the default locale, so 6.25 shows as "6.3"
                    // and may use a comma, which getFloatFromString accepts when the value is read
                    // back.
                    edittext11.setText(String.format("%.1f",f));
                }
                edittext11.setSingleLine();
                edittext11.setTextColor(theme.getColorTextButton());
                edittext11.setBackgroundResource(theme.getBackgroundResourceButton());
                edittext11.setImeOptions(EditorInfo.IME_ACTION_DONE);
                edittext11.setKeyListener(new CommaDigitsKeyListener(false,true));
                edittext11.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(!hasFocus && v!=null){
                            float f =getFloatFromString(((TextView)v).getText().toString());
                            if(f!=-1) gm.onNumericAnswered(ID, f,getAnswerId(0), goal_ID);
                        }
                    }
                });
                edittext11.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        float f = getFloatFromString((String) v.getText().toString());
                        if(f!=-1)
                            gm.onNumericAnswered(ID, f, getAnswerId(0), goal_ID);
                        return false;
                    }
                });

                final EditText edittext21 = (EditText) vf.findViewById(R.id.answer2);
                // The second field mirrors the first, using slot 1, the max key and the same
                // one-decimal format.
                f=  gm.getSharedPreferences(ctx).getFloat(getAnswerId(1), -1);
                if(f!=-1){
                    answerId = getAnswerId(1);
                    if(UnitTools.getBgUnit(ctx).equals(ctx.getString(R.string.mmol)) && answerId.equals("goal_bg_range_a_max")){
                        double newF = UnitTools.MgdlToMmol(f);
                        f=(float)newF;
                    }
                    edittext21.setText(String.format("%.1f",f));
                }
                edittext21.setTextColor(theme.getColorTextButton());
                edittext21.setBackgroundResource(theme.getBackgroundResourceButton());
                edittext21.setSingleLine();
                edittext21.setImeOptions(EditorInfo.IME_ACTION_DONE);
                edittext21.setKeyListener(new CommaDigitsKeyListener(false,true));
                edittext21.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(!hasFocus && v!=null) {
                            float f = getFloatFromString(((TextView)v).getText().toString());
                            if(f!=-1)
                                gm.onNumericAnswered(ID, f, getAnswerId(1), goal_ID);
                        }
                    }
                });
                edittext21.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        float f = getFloatFromString((String) v.getText().toString());
                        if(f!=-1)
                            gm.onNumericAnswered(ID, f, getAnswerId(1), goal_ID);
                        return false;
                    }
                });
                break;
        }
        // For types that build no widget, vf is null and is returned without a question text or
        // padding.
        if(vf!=null) {
            //set the question text
            TextView vfText = ((TextView) vf.findViewById(R.id.question));
            // Every inflated layout must contain a TextView with the id question for this lookup
            // to succeed.
            vfText.setText(questionText);
            //add blind space
            vf.setPadding(density.getTextMarginSide(),density.getTextMarginBottom(),density.getTextMarginSide(),density.getTextMarginBottom());
        }
        return  vf;
    }

    /**
     * Returns -1 for anything Integer.valueOf rejects, such as "", "3.5" or a number beyond the
     * int range, so -1 stands both for a failure and for a literal entry of -1.
     */
    private int getIntegerFromString(String s){
        int i=-1;
        try{
            i = Integer.valueOf(s);
        }catch (Exception e){}
        return i;
    }
    /**
     * Commas become points before parsing, so "7,5" gives 7.5; any failure, including a null
     * string, whose replaceAll call throws inside the try, gives -1.
     */
    private float getFloatFromString(String s){
        float f=-1;
        try{
            s = s.replaceAll(",", ".");
            f = Float.valueOf(s);
        }catch (Exception e){}
        return f;
    }
}
