/*
 * Builds one page of a setup wizard per fragment instance, using the page ID the host sets before
 * the view is created. onCreateView hands that ID to createView, whose switch builds the page's
 * widgets, reads the current answers from PreferenceManager and styles everything with Density and
 * Theme. Button, checkbox and text-field listeners write the user's choices back through
 * PreferenceManager or Theme. They then call the host activity, which must implement
 * CustomizationPageInterface, to show or hide the next button, jump to another page, refresh, or
 * finish. The skip flag is shared state: most pages set it when built and report it with
 * showNextButton, and several listeners set it again once the user answers.
 */
package no.garvavo.diabetesdiary.tailoring.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.goals.GoalsActivity;
import no.garvavo.diabetesdiary.tailoring.tools.Density;
import no.garvavo.diabetesdiary.tailoring.tools.PreferenceManager;
import no.garvavo.diabetesdiary.tailoring.tools.Theme;

public class CustomizationFragment extends Fragment {
	
	/**
	 * Root view returned by the latest onCreateView. The menu branch of createView declares a
	 * local with the same name, so inside that branch "view" means the inflated menu layout, not
	 * this field.
	 */
	private View view;
	
	/**
	 * -1 means no page has been chosen; onCreateView turns it into PAGE_WELCOME before building.
	 */
	private int pageID = -1;
	/**
	 * Host activity seen through the callback interface. It is assigned in onAttach, and every
	 * page and listener in createView calls it, so nothing here works before attach.
	 */
	private CustomizationPageInterface cpi;
	/**
	 * Whether the user may move past the current page. Changing it has no visible effect until it
	 * is passed to cpi.showNextButton.
	 */
	private boolean isSkipable = false;
	
	/**
	 * Read once in onAttach. When true, the welcome, name, type and theme pages leave out their
	 * first-run greeting or intro text.
	 */
	private boolean alreadyConfigured = false;
	
	private int personToDisplay;
	
	// Pages IDs
	public static final int PAGE_WELCOME = 0;
	public static final int PAGE_NAME = 1;
	public static final int PAGE_AGE = 2;
	public static final int PAGE_TYPE_DIABETES = 3;
	public static final int PAGE_DONE = 4;
	/**
	 * The IDs are not contiguous (6, 9, 15 and 100 appear), so they cannot be used as positions.
	 * createView switches on these exact values, which must stay unique, and any other value makes
	 * createView return null.
	 */
	public static final int PAGE_THEME = 6;
	public static final int PAGE_MONITORING_DATA = 15;
	public static final int PAGE_TAKE_INSULIN = 9;
	public static final int PAGE_MENU = 100;
	
	public static final String PAGE_SELECTION = "ps";
	
	/**
	 * Must be called before the view is created, because onCreateView reads pageID only at that
	 * point; setting it later does not rebuild the page.
	 */
	public void setPageID(int whatPage) {
		pageID = whatPage; 
	}
	
	/**
	 * Returns the ID passed to setPageID, or PAGE_WELCOME once onCreateView has replaced the unset
	 * value -1.
	 */
	public int getPageID() {
		return pageID;
	}
	
	/**
	 * Runs before onCreateView, so both the configured flag and the callback are in place before
	 * any page is built.
	 */
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    
	    // Read here rather than per page, so every page built during this attachment sees the same
	    // value even if the setting changes meanwhile.
	    alreadyConfigured = PreferenceManager.getConfigurationProcess(activity);
	    
	    // This makes sure that the container activity has implemented
	    // the callback interface. If not, it throws an exception
	    try {
	        // The cast fails for any host that does not implement the interface. The exception is
	        // rethrown with the activity's name, because without cpi no page can navigate or
	        // toggle the next button.
	        cpi = (CustomizationPageInterface) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString()
	                + " must implement ConfigurationPageInterface");
	    }
	}

	/**
	 * Ignores the inflater, container and saved state, and builds the page entirely through
	 * createView. For an unhandled page ID the result is null, so the fragment shows no view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// if no page is specified just show the welcome screen
    	if (pageID == -1)
    		pageID = PAGE_WELCOME;
    	
    	view = createView(pageID);
    	
    	return view;
	}
	
	/**
	 * Builds and returns the root view for one page ID. Most cases first set the skip flag from
	 * the stored answer and push it to the host, so the next button matches what is already saved
	 * before any widget exists. Every page except the menu is assembled in code from nested
	 * LinearLayouts; the menu inflates configuration_menu.
	 */
	private View createView(int indexView) {
		Density density = Density.getInstance(getActivity());
		
		// get gender color text
		final Theme theme = Theme.getInstance();
 		// Shared by the name and age cases, which both read the stored user name.
 		String userName;

		switch (indexView) {	
		
		// configuration menu
		case PAGE_MENU:
			// The menu never offers the next button. The user leaves it through one of its entries
			// or the done entry.
			setSkipable(false);
			cpi.showNextButton(isSkipable);
			LayoutInflater inflate = LayoutInflater.from(getActivity());
			// Inflated with a null parent, so the root gets no layout params from a container.
			final View view = inflate.inflate(R.layout.configuration_menu, null);
 		
			TextView tvTitle = (TextView) view.findViewById(R.id.title);
    	
			// When the one-month reminder is due, the title shows the reminder text instead, and
			// the reminder is marked as delivered through PreferenceManager at the same moment.
			if (PreferenceManager.checkIfUserHasToBeRemindedAfterOneMonth(getActivity())) {
				tvTitle.setText(R.string.tail_one_month_reminder);
				PreferenceManager.setUserWasReminded(getActivity(), true);
			}
    	
			tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, density.getNormalTextSize());
    	
			// Every menu entry gets the theme's button background and opens a wizard page through
			// cpi.goToPage. The gender entry opens PAGE_WELCOME because that page asks the gender
			// question.
			TextView tv = (TextView) view.findViewById(R.id.menusex);
			tv.setBackgroundResource(theme.getBackgroundResourceButton());
			tv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					cpi.goToPage(CustomizationFragment.PAGE_WELCOME);
				}
			});
    	
			tv = (TextView) view.findViewById(R.id.menutheme);
			tv.setBackgroundResource(theme.getBackgroundResourceButton());
			tv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					cpi.goToPage(CustomizationFragment.PAGE_THEME);
				}
			});
    	
			tv = (TextView) view.findViewById(R.id.menuname);
			tv.setBackgroundResource(theme.getBackgroundResourceButton());
			tv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					cpi.goToPage(CustomizationFragment.PAGE_NAME);
				}
			});
    	
    		tv = (TextView) view.findViewById(R.id.menudiabetes);
    		tv.setBackgroundResource(theme.getBackgroundResourceButton());
    		tv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					cpi.goToPage(CustomizationFragment.PAGE_TYPE_DIABETES);
				}
			});
    	
    		tv = (TextView) view.findViewById(R.id.menudata);
    		tv.setBackgroundResource(theme.getBackgroundResourceButton());
    		tv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					cpi.goToPage(CustomizationFragment.PAGE_MONITORING_DATA);
				}
			});
    		
    		// Unlike the other entries, goals does not go through cpi. It starts GoalsActivity
    		// directly, with FLAG_ACTIVITY_NEW_TASK set on the intent.
    		tv = (TextView) view.findViewById(R.id.menugoals);
    		tv.setBackgroundResource(theme.getBackgroundResourceButton());
    		tv.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getActivity(), GoalsActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getActivity().startActivity(i);
				}
			});
    		
			// Records a customization event on the application object and then tells the host to
			// finish. Tracking runs first, while getActivity still returns the host.
			TextView done = (TextView) view.findViewById(R.id.done);
			done.setBackgroundResource(theme.getBackgroundResourceButton());
			done.setOnClickListener(new OnClickListener() {
	    		 @Override
	    		 public void onClick(View v) {
	    			// track customization event
	    			final DiabetesDiaryApplication diabetesDiaryApplication = (DiabetesDiaryApplication) getActivity().getApplication();
	    			diabetesDiaryApplication.trackCustomization();
	    			
	    			cpi.onFinish();
	    		 }
	    	});
    	 
		return view;
		
		// Ask the user to select his/her gender
		case 	PAGE_WELCOME:
			
			// Gender codes follow the buttons below: 2 for woman and 1 for man. Any other stored
			// value, for example 0, counts as unanswered, so the next button stays hidden until a
			// choice is made.
			int gender = PreferenceManager.getGender(getActivity());
			
			
			setSkipable(gender == 2 || gender == 1);
			cpi.showNextButton(isSkipable);
			
			LinearLayout linearLayoutstart = new LinearLayout(getActivity());
			linearLayoutstart.setOrientation(LinearLayout.VERTICAL);
			
			linearLayoutstart.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			// One params object is shared by every text on this page, giving each the same bottom
			// margin.
			final LinearLayout.LayoutParams marginst = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			marginst.setMargins(0, 0, 0, density.getTextMarginBottom());
			
			
			// The greeting and welcome texts appear only on the first run, before the
			// configuration has been completed.
			if (!alreadyConfigured) {
				// hi there
				tv = new TextView(getActivity());
				tv.setText(R.string.tail_hi);
				tv.setLayoutParams(marginst);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, density.getHeaderTextSize());
				tv.setTextColor(theme.getColorText());
				linearLayoutstart.addView(tv);
				
				// welcome info
				tv = new TextView(getActivity());
				tv.setText(R.string.tail_welcome);
				tv.setLayoutParams(marginst);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, density.getNormalTextSize());
				tv.setTextColor(theme.getColorText());
				linearLayoutstart.addView(tv);
				
			}
			
			// info
			tv = new TextView(getActivity());
			tv.setText(R.string.tail_what_gender);
			tv.setLayoutParams(marginst);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, density.getNormalTextSize());
			tv.setTextColor(theme.getColorText());
			linearLayoutstart.addView(tv);
			
			
			
			final LinearLayout linearLayoutchoice = new LinearLayout(getActivity());
			linearLayoutchoice.setOrientation(LinearLayout.HORIZONTAL);
			linearLayoutchoice.setGravity(Gravity.CENTER_HORIZONTAL);
			
			// Width 0 with a weight lets the row share out its width by weight. Only the woman and
			// man buttons are added, each with weight 0.3, so each gets half of the free space.
			// For example, in a 600 px row with a 20 px left margin on the man button, each button
			// is about 290 px wide.
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					  0, LayoutParams.WRAP_CONTENT, (float) 0.3); 
			final LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
					  0, LayoutParams.WRAP_CONTENT, (float) 0.3);
			params1.setMargins(density.getTextMarginSide(), 0, 0, 0);
			final LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
					  0, LayoutParams.WRAP_CONTENT, (float) 0.3);
			params2.setMargins(density.getTextMarginSide(), 0, 0, 0);
			
			
			// woman
			final Button woman = new Button(getActivity());
			woman.setTextColor(theme.getColorTextButton());
			// A selected background marks the stored gender. With no valid stored gender, both
			// buttons use the plain background.
			woman.setBackgroundResource((gender == 2) ? theme.getBackgroundResourceButtonSelected() : theme.getBackgroundResourceButton());
			woman.setLayoutParams(params);
			woman.setText(R.string.tail_gender_woman);
			// Enables the next button, stores gender code 2 through Theme, and asks the host to
			// refresh. This view does not move the selected background itself.
			woman.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setSkipable(true);
					cpi.showNextButton(isSkipable);
					Theme.getInstance().changeGender(2);
					cpi.onRefresh();
				}
			});
			linearLayoutchoice.addView(woman);
			
			// man
			final Button man = new Button(getActivity());
			man.setBackgroundResource((gender == 1) ? theme.getBackgroundResourceButtonSelected() : theme.getBackgroundResourceButton());
			man.setTextColor(theme.getColorTextButton());
			man.setLayoutParams(params1);
			man.setText(R.string.tail_gender_man);
			// Sets the skip flag, stores gender code 1 through Theme, and asks the host to
			// refresh.
			man.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					setSkipable(true);
					Theme.getInstance().changeGender(1);
					cpi.onRefresh();
				}
			});
			linearLayoutchoice.addView(man);
			
			linearLayoutstart.addView(linearLayoutchoice);
			
			return linearLayoutstart;
			
			// Ask the user to insert his name
			case 	PAGE_NAME:
			// create the vertical layout 
			userName = PreferenceManager.getUserName(getActivity());
			// Skipping is allowed only with a non-empty stored name. Null and "" both count as no
			// name.
			setSkipable(userName == null || userName.length() <= 0 ? false : true);
			cpi.showNextButton(isSkipable);
			
			LinearLayout linearLayout = new LinearLayout(getActivity());
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			
			linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			// Define the one margin to use between texts
			final LinearLayout.LayoutParams margins = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// Top margin of one jump, separating the input field from the question above it.
			margins.setMargins(0, density.getJump(), 0, 0);
			
			// make it look better
			if (!alreadyConfigured) {
				tv = new TextView(getActivity());
				tv.setText(R.string.tail_it_looks_better);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, density.getNormalTextSize());
				tv.setTextColor(theme.getColorText());
				linearLayout.addView(tv);
			}
			
			// what's name
			tv = new TextView(getActivity());
			tv.setText(R.string.tail_what_name);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, density.getNormalTextSize());
			tv.setTextColor(theme.getColorText());
			linearLayout.addView(tv);
			
			// add the name
			final EditText etName = new EditText(getActivity());
			// Shows the saved name as editable text. With no name saved, only a hint is shown.
			etName.setLayoutParams(margins);
			//get the name previously saved
			if (userName != null && userName.length() > 0)
				etName.setText(userName);
			else
				etName.setHint(R.string.tail_enter_your_name);
			etName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, density.getNormalTextSize());
			etName.setSingleLine();
			// Entered text is set to black, independent of the theme's text color.
			etName.setTextColor(getResources().getColor(android.R.color.black));
			etName.setImeOptions(EditorInfo.IME_ACTION_DONE);
			// Fires on every focus change, gained or lost. Each time it stores whatever text is
			// present, including an empty string, and enables the next button.
			etName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				public void onFocusChange(View v, boolean hasFocus) {
					if (v != null) {
						setSkipable(true);
						cpi.showNextButton(isSkipable);
						PreferenceManager.setUserName(getActivity(), ((TextView) v).getText().toString());
					}
				}
			});
			// Saves the name and enables the next button when the keyboard action fires. Returning
			// false leaves the event unconsumed, so the default IME handling still runs.
			etName.setOnEditorActionListener(new OnEditorActionListener() {
			    
				@Override
			    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			        setSkipable(true);
			        cpi.showNextButton(isSkipable);
			        PreferenceManager.setUserName(getActivity(), v.getText().toString());
			        return false;
			    }
			});
			linearLayout.addView(etName);
			
			return linearLayout;
			
			
			// Ask the user to insert his age
			case 	PAGE_AGE:
			// create the vertical layout
			
			final LinearLayout linearage = new LinearLayout(getActivity());
			linearage.setOrientation(LinearLayout.VERTICAL);
			
			linearage.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			// Define the one margin to use between texts
			final LinearLayout.LayoutParams linearmargins = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			linearmargins.setMargins(0, density.getJump(), 0, 0);
			
			// Personalizes the question: a stored name "X" produces the prefix "X, " before the
			// how-old text. With no name, the question is shown as is.
			String nameUser = "";
			userName = PreferenceManager.getUserName(getActivity());
			if (userName != null && userName.length() > 0)
				nameUser = userName + ", ";
			
			// info
			tv = new TextView(getActivity());
			tv.setText(nameUser + getActivity().getString(R.string.tail_how_old));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, density.getNormalTextSize());
			tv.setTextColor(theme.getColorText());
			linearage.addView(tv);
			
			// Text edit
			final EditText etBirthday = new EditText(getActivity());
			etBirthday.setLayoutParams(linearmargins);
			//get the birthday previously saved
			int year = PreferenceManager.getUserYearOfBirth(getActivity());
			if (year > 0)
				etBirthday.setText(String.valueOf(year));
			else
				etBirthday.setHint(R.string.tail_enter_your_age);
			// set the input to number no decimal
			etBirthday.setInputType(InputType.TYPE_CLASS_NUMBER);
			etBirthday.setTextSize(TypedValue.COMPLEX_UNIT_DIP, density.getNormalTextSize());
			etBirthday.setSingleLine();
			etBirthday.setImeOptions(EditorInfo.IME_ACTION_DONE);
			// Saves only when focus is lost. Text that is not an int, such as "" or anything above
			// 2147483647, makes Integer.valueOf throw. The exception is caught and ignored, so the
			// stored year stays unchanged.
			etBirthday.setOnFocusChangeListener(new OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						if (v != null) {
							
							String s = ((TextView) v).getText().toString();
							try {
								int birthdayLocal = Integer.valueOf(s);
								PreferenceManager.setUserYearOfBirth(getActivity(), birthdayLocal);
							} catch (Exception e) {
								
							}
							
						}
					}
					
				}
			});
			// Same parse-and-store as on focus loss, run on the keyboard action. It returns false
			// so the default action handling continues.
			etBirthday.setOnEditorActionListener(new OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					String s = v.getText().toString();
					try {
						int birthdayLocal = Integer.valueOf(s);
						PreferenceManager.setUserYearOfBirth(getActivity(), birthdayLocal);
					} catch (Exception e) {
						
					}
					
					return false;
				}
			});
			linearage.addView(etBirthday);
				
			return linearage;
						
			// Ask the user to select the type of diabetes
			case PAGE_TYPE_DIABETES:
				// Diabetes type codes 1 and 2 match the two buttons. Any other stored value counts
				// as unanswered and hides the next button.
				final int diabetesType = PreferenceManager.getDiabetesType(getActivity());
				setSkipable(diabetesType == 1 || diabetesType == 2);
				cpi.showNextButton(isSkipable);
				
				// create the vertical layout 
				LinearLayout liTypeDiabetes = new LinearLayout(getActivity());
				liTypeDiabetes.setOrientation(LinearLayout.VERTICAL);
				liTypeDiabetes.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				
				// Define the one margin to use between texts
				final LinearLayout.LayoutParams marginsTD = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				// Bottom margin of one jump under the question, before the button row.
				marginsTD.setMargins(0, 0, 0, density.getJump());
				
				String nice = "";
				String nameTD = PreferenceManager.getUserName(getActivity());
				// The "nice to meet you" line appears only on the first run with a non-empty
				// stored name, which is passed as the format argument of the string resource.
				if (!alreadyConfigured && nameTD != null && nameTD.length() > 0) {
					nice = getString(R.string.tail_nice_to_meet_you, nameTD);
					
					tv = new TextView(getActivity());
					tv.setText(nice);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, density.getNormalTextSize());
					tv.setTextColor(theme.getColorText());
					liTypeDiabetes.addView(tv);

				}
				
				//which type of diabetes
				// info
				tv = new TextView(getActivity());
				tv.setText(R.string.tail_diabetes_type);
				tv.setLayoutParams(marginsTD);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, density.getNormalTextSize());
				tv.setTextColor(theme.getColorText());
				liTypeDiabetes.addView(tv);
					
					final LinearLayout linearLayoutDiabetes = new LinearLayout(getActivity());
					linearLayoutDiabetes.setOrientation(LinearLayout.HORIZONTAL);
					linearLayoutDiabetes.setGravity(Gravity.CENTER_HORIZONTAL);
					
					// Two equal 0.5 weights split the row in half. The margins sit on the inner
					// sides, so the gap between the buttons is twice getTextMarginSide.
					final LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
					   0, LayoutParams.WRAP_CONTENT, (float) 0.5); 
					params3.setMargins(0, 0, density.getTextMarginSide(), 0);
					final LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(
					  0, LayoutParams.WRAP_CONTENT, (float) 0.5);
					params4.setMargins(density.getTextMarginSide(), 0, 0, 0);
					
				// diabetes type 1
				final Button diabetes_1 = new Button(getActivity());
				diabetes_1.setBackgroundResource((diabetesType == 1) ? theme.getBackgroundResourceButtonSelected() : theme.getBackgroundResourceButton());
				diabetes_1.setTextColor(theme.getColorTextButton());
				diabetes_1.setText(R.string.tail_pref_diabetes_type_1);
				diabetes_1.setLayoutParams(params3);
				// Stores type 1 and then calls setUserMonitoringBasedOnDiabetesType with only the
				// activity, after the new type is already saved. It then enables next and asks the
				// host to refresh so the selection shows.
				diabetes_1.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							setSkipable(true);
							cpi.showNextButton(isSkipable);
							PreferenceManager.setDiabetesType(getActivity(), 1);
							PreferenceManager.setUserMonitoringBasedOnDiabetesType(getActivity());
							cpi.onRefresh();
						}
					});
				linearLayoutDiabetes.addView(diabetes_1);
				// diabetes type 2
				final Button diabetes_2 = new Button(getActivity());
				diabetes_2.setBackgroundResource((diabetesType == 2) ? theme.getBackgroundResourceButtonSelected() : theme.getBackgroundResourceButton());
				diabetes_2.setTextColor(theme.getColorTextButton());
				diabetes_2.setText(R.string.tail_pref_diabetes_type_2);
				diabetes_2.setLayoutParams(params4);
				// Same sequence as the type 1 button, storing type 2.
				diabetes_2.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						setSkipable(true);
						cpi.showNextButton(isSkipable);
						PreferenceManager.setDiabetesType(getActivity(), 2);
						PreferenceManager.setUserMonitoringBasedOnDiabetesType(getActivity());
						cpi.onRefresh();
					}
				});
				linearLayoutDiabetes.addView(diabetes_2);
				
				liTypeDiabetes.addView(linearLayoutDiabetes);
				
	
				return liTypeDiabetes;
				
			// Ask the user on which color theme to use
			case PAGE_THEME:
				// Theme IDs 1 to 6 map to the six buttons below in order. The stored ID decides
				// which button shows the selected background.
				final int theme_ID = PreferenceManager.getTheme(getActivity());
				// The theme page can always be skipped, whatever is stored.
				setSkipable(true);
				cpi.showNextButton(isSkipable);

				// create the vertical layout
				LinearLayout llTheme = new LinearLayout(getActivity());
				llTheme.setOrientation(LinearLayout.VERTICAL);
				llTheme.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				
				// Define the one margin to use between texts
				final LinearLayout.LayoutParams marginsTheme = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				// Half a jump of bottom margin, shared by the question and both button rows.
				marginsTheme.setMargins(0, 0, 0, density.getJump() / 2);
				
				// Ask the user which theme to select
				tv = new TextView(getActivity());
				// On the first run the question is prefixed with the reading-problem text and a
				// space. Once configured, only the question is shown.
				final String whichTheme = (alreadyConfigured) ? "" : getString(R.string.tail_problem_reading) + " ";

				tv.setText(whichTheme + getString(R.string.tail_what_theme));
				tv.setLayoutParams(marginsTheme);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, density.getNormalTextSize());
				tv.setTextColor(theme.getColorText());
				llTheme.addView(tv);
				
				// Three 0.3 weights per row give each button a third of the free space. The first
				// two buttons in a row get a right margin and the last a left margin.
				final LinearLayout.LayoutParams paramsTheme = new LinearLayout.LayoutParams(
						  0, LayoutParams.WRAP_CONTENT, (float) 0.3); 
				paramsTheme.setMargins(0, 0, density.getTextMarginSide(), 0);
				final LinearLayout.LayoutParams params2Theme = new LinearLayout.LayoutParams(
						  0, LayoutParams.WRAP_CONTENT, (float) 0.3);
				params2Theme.setMargins(density.getTextMarginSide(), 0, 0, 0);

				// 1st row
				LinearLayout linearLayoutTheme1 = new LinearLayout(getActivity());
				linearLayoutTheme1.setLayoutParams(marginsTheme);
				linearLayoutTheme1.setOrientation(LinearLayout.HORIZONTAL);
				linearLayoutTheme1.setGravity(Gravity.CENTER_HORIZONTAL);
					
				final Button blue = new Button(getActivity());
				blue.setBackgroundResource((theme_ID == 1) ? theme.getBackgroundResourceButtonSelected() : theme.getBackgroundResourceButton());
				blue.setTextColor(theme.getColorTextButton());
				blue.setText(R.string.tail_theme_blue);
				blue.setLayoutParams(paramsTheme);
				blue.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Each theme button only calls changeTheme with its ID. It does not touch
						// the skip flag or ask for a refresh.
						Theme.getInstance().changeTheme(1);
					}
				});
				linearLayoutTheme1.addView(blue);
				
				final Button pink = new Button(getActivity());
				pink.setTextColor(theme.getColorTextButton());
				pink.setBackgroundResource((theme_ID == 2) ? theme.getBackgroundResourceButtonSelected() : theme.getBackgroundResourceButton());
				pink.setText(R.string.tail_theme_pink);
				pink.setLayoutParams(paramsTheme);
				pink.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Theme.getInstance().changeTheme(2);
					}
				});
				linearLayoutTheme1.addView(pink);
				
				final Button green1 = new Button(getActivity());
				green1.setTextColor(theme.getColorTextButton());
				green1.setBackgroundResource((theme_ID == 3) ? theme.getBackgroundResourceButtonSelected() : theme.getBackgroundResourceButton());
				green1.setText(R.string.tail_theme_green);
				green1.setLayoutParams(params2Theme);
				green1.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Theme.getInstance().changeTheme(3);
					}
				});
				linearLayoutTheme1.addView(green1);
				
				llTheme.addView(linearLayoutTheme1);
				
								
				// 2nd row
				LinearLayout linearLayoutTheme2 = new LinearLayout(getActivity());
				linearLayoutTheme2.setLayoutParams(marginsTheme);
				linearLayoutTheme2.setOrientation(LinearLayout.HORIZONTAL);
				linearLayoutTheme2.setGravity(Gravity.CENTER_HORIZONTAL);
					
				final Button sepia = new Button(getActivity());
				sepia.setBackgroundResource((theme_ID == 4) ? theme.getBackgroundResourceButtonSelected() : theme.getBackgroundResourceButton());
				sepia.setTextColor(theme.getColorTextButton());
				sepia.setText(R.string.tail_theme_sepia);
				sepia.setLayoutParams(paramsTheme);
				sepia.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Theme.getInstance().changeTheme(4);
					}
				});
				linearLayoutTheme2.addView(sepia);
				
				final Button beige = new Button(getActivity());
				beige.setBackgroundResource((theme_ID == 5) ? theme.getBackgroundResourceButtonSelected() : theme.getBackgroundResourceButton());
				beige.setTextColor(theme.getColorTextButton());
				beige.setText(R.string.tail_theme_beige);
				beige.setLayoutParams(paramsTheme);
				beige.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Theme.getInstance().changeTheme(5);
					}
				});
				linearLayoutTheme2.addView(beige);
				
				final Button green = new Button(getActivity());
				green.setBackgroundResource((theme_ID == 6) ? theme.getBackgroundResourceButtonSelected() : theme.getBackgroundResourceButton());
				green.setTextColor(theme.getColorTextButton());
				green.setText(R.string.tail_theme_vibrant);
				green.setLayoutParams(params2Theme);
				green.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Theme.getInstance().changeTheme(6);
					}
				});
				linearLayoutTheme2.addView(green);
					
				llTheme.addView(linearLayoutTheme2);
					
	
				return llTheme;
				
				
			// Show that the configuration is done correctly saved
			case PAGE_DONE:
				// track customization event
				final DiabetesDiaryApplication diabetesDiaryApplication = (DiabetesDiaryApplication) getActivity().getApplication();
				diabetesDiaryApplication.trackCustomization();
				
				// create the vertical layout
				LinearLayout linearLayoutEnd = new LinearLayout(getActivity());
				// The done page can always be skipped, so the next button is shown.
				setSkipable(true);
				cpi.showNextButton(isSkipable);
				linearLayoutEnd.setOrientation(LinearLayout.VERTICAL);
				linearLayoutEnd.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				
				final LinearLayout.LayoutParams marginsEnd = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				// One bottom margin shared by all three texts. The first and last texts use header
				// size, the middle tip uses normal size.
				marginsEnd.setMargins(0, 0, 0, density.getTextMarginBottom());
				
				TextView tvDone = new TextView(getActivity());
				tvDone.setText(R.string.tail_done);				
				tvDone.setLayoutParams(marginsEnd);
				tvDone.setTextSize(TypedValue.COMPLEX_UNIT_DIP, density.getHeaderTextSize());
				tvDone.setTextColor(theme.getColorText());
				linearLayoutEnd.addView(tvDone);
				
				TextView tvTip = new TextView(getActivity());
				tvTip.setText(R.string.tail_remember_conf_access);				
				tvTip.setLayoutParams(marginsEnd);
				tvTip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, density.getNormalTextSize());
				tvTip.setTextColor(theme.getColorText());
				linearLayoutEnd.addView(tvTip);
				
				TextView tvEnd = new TextView(getActivity());
				tvEnd.setText(R.string.tail_enjoy_your_app);				
				tvEnd.setLayoutParams(marginsEnd);
				tvEnd.setTextSize(TypedValue.COMPLEX_UNIT_DIP, density.getHeaderTextSize());
				tvEnd.setTextColor(theme.getColorText());
				linearLayoutEnd.addView(tvEnd);
				
				return linearLayoutEnd;
				
				
			// Ask the user if he/she takes insulin
			case PAGE_TAKE_INSULIN:
				// The yes/no buttons highlight this stored value. When it is false, "no" shows as
				// selected.
				final boolean takeInsulin = PreferenceManager.getUserTakeInsulin(getActivity());
				// This question never blocks the next button.
				setSkipable(true);
				cpi.showNextButton(isSkipable);
				
				// create the vertical layout
				LinearLayout liTi = new LinearLayout(getActivity());
				liTi.setOrientation(LinearLayout.VERTICAL);
				liTi.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				
				// Define the one margin to use between texts
				final LinearLayout.LayoutParams marginsTi = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				marginsTi.setMargins(0, 0, 0, density.getJump());
				
				// Ask the user if he/she takes insulin
				TextView tvTi = new TextView(getActivity());
				tvTi.setText(R.string.tail_do_you_take_insulin);
				tvTi.setLayoutParams(marginsTi);
				tvTi.setTextSize(TypedValue.COMPLEX_UNIT_DIP, density.getNormalTextSize());
				tvTi.setTextColor(theme.getColorText());
				liTi.addView(tvTi);
				
				// Equal 0.5 weights split the row between yes and no. The inner margins leave a
				// gap of twice getTextMarginSide.
				final LinearLayout.LayoutParams paramsTi = new LinearLayout.LayoutParams(
						  0, LayoutParams.WRAP_CONTENT, (float) 0.5); 
				paramsTi.setMargins(0, 0, density.getTextMarginSide(), 0);
				final LinearLayout.LayoutParams params2Ti = new LinearLayout.LayoutParams(
						  0, LayoutParams.WRAP_CONTENT, (float) 0.5);
				params2Ti.setMargins(density.getTextMarginSide(), 0, 0, 0);

				// 1st row
				LinearLayout linearLayoutTi1 = new LinearLayout(getActivity());
				linearLayoutTi1.setOrientation(LinearLayout.HORIZONTAL);
				linearLayoutTi1.setGravity(Gravity.CENTER_HORIZONTAL);
					
				final Button yes = new Button(getActivity());
				yes.setBackgroundResource((takeInsulin) ? theme.getBackgroundResourceButtonSelected() : theme.getBackgroundResourceButton());
				yes.setTextColor(theme.getColorTextButton());
				yes.setText(R.string.yes);
				yes.setLayoutParams(paramsTi);
				// Each answer button stores its value and asks the host to refresh, so the
				// highlight can move to the chosen button.
				yes.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						PreferenceManager.setUserTakeInsulin(getActivity(), true);
						cpi.onRefresh();
					}
				});
				linearLayoutTi1.addView(yes);
				
				final Button no = new Button(getActivity());
				no.setTextColor(theme.getColorTextButton());
				no.setBackgroundResource((!takeInsulin) ? theme.getBackgroundResourceButtonSelected() : theme.getBackgroundResourceButton());
				no.setText(R.string.no);
				no.setLayoutParams(params2Ti);
				no.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						PreferenceManager.setUserTakeInsulin(getActivity(), false);
						cpi.onRefresh();
					}
				});
				linearLayoutTi1.addView(no);
				
				liTi.addView(linearLayoutTi1);
				
				return liTi;
			
			// Ask the user to select what monitoring data to input in the application
			case PAGE_MONITORING_DATA:
				// All seven monitoring flags are read once, only to set each checkbox's initial
				// state. The listeners write changes straight back to PreferenceManager.
				final boolean userMonitoringBloodGlucose = PreferenceManager.isUserMonitoringBloodGlucose(getActivity());
				final boolean userMonitoringInsulin = PreferenceManager.isUserMonitoringInsulin(getActivity());
				final boolean userMonitoringWeight = PreferenceManager.isUserMonitoringWeight(getActivity());
				final boolean userMonitoringActivity = PreferenceManager.isUserMonitoringActivity(getActivity());
				final boolean userMonitoringCarbs = PreferenceManager.isUserMonitoringCarbs(getActivity());
				final boolean userMonitoringCalories = PreferenceManager.isUserMonitoringCalories(getActivity());
				final boolean userMonitoringMedication = PreferenceManager.isUserMonitoringMedication(getActivity());
				
				setSkipable(true);
				cpi.showNextButton(isSkipable);
				
				// create the vertical layout
				LinearLayout liUserData = new LinearLayout(getActivity());
				liUserData.setOrientation(LinearLayout.VERTICAL);
				
				liUserData.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				
				// Define the one margin to use between texts
				final LinearLayout.LayoutParams paramsUser = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				// Top margin of one jump between the question and the two checkbox columns.
				paramsUser.setMargins(0, density.getJump(), 0, 0);
				
				// Ask the user which data to select
				TextView tvUser = new TextView(getActivity());
				tvUser.setText(R.string.tail_which_data);
				tvUser.setTextSize(TypedValue.COMPLEX_UNIT_DIP, density.getNormalTextSize());
				tvUser.setTextColor(theme.getColorText());
				liUserData.addView(tvUser);
				
				// Create the checkbox for data selection
				// First create 2 linear layouts
				LinearLayout lladdDataEntry = new LinearLayout(getActivity());
				lladdDataEntry.setOrientation(LinearLayout.HORIZONTAL);
				lladdDataEntry.setLayoutParams(paramsUser);
				
				// This params object is shared by both columns; weight 1 on each gives them equal
				// width. The left column holds blood glucose, insulin, weight and medication; the
				// right holds activity, carbs and calories.
				final LinearLayout.LayoutParams linearLayoutParam = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				linearLayoutParam.weight = 1;
					
				LinearLayout liMonitoringData = new LinearLayout(getActivity());
				liMonitoringData.setOrientation(LinearLayout.VERTICAL);
				liMonitoringData.setLayoutParams(linearLayoutParam);

				LinearLayout liMonitoringData2 = new LinearLayout(getActivity());
				liMonitoringData2.setOrientation(LinearLayout.VERTICAL);
				liMonitoringData2.setLayoutParams(linearLayoutParam);
				
				// Blood glucose
				final CheckBox cbBloodGlucose = new CheckBox(getActivity());
				cbBloodGlucose.setText(getString(R.string.add_record_bloodglucose));
				cbBloodGlucose.setChecked(userMonitoringBloodGlucose);
				// Click listeners run after the checkbox has toggled, so isChecked() is the new
				// state being saved.
				cbBloodGlucose.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						PreferenceManager.setUserMonitoringBloodGlucose(getActivity(), ((CheckBox) v).isChecked());
					}
				});
				liMonitoringData.addView(cbBloodGlucose);
				
				// Insulin
				final CheckBox cbInsulin = new CheckBox(getActivity());
				cbInsulin.setText(getString(R.string.add_record_insulin));
				cbInsulin.setChecked(userMonitoringInsulin);
				cbInsulin.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						PreferenceManager.setUserMonitoringInsulin(getActivity(), ((CheckBox) v).isChecked());
					}
				});
				liMonitoringData.addView(cbInsulin);
				
				// Weight
				final CheckBox cbWeight = new CheckBox(getActivity());
				cbWeight.setText(getString(R.string.add_record_weight));
				cbWeight.setChecked(userMonitoringWeight);
				cbWeight.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						PreferenceManager.setUserMonitoringWeight(getActivity(), ((CheckBox) v).isChecked());
					}
				});
				liMonitoringData.addView(cbWeight);
				
				// Medication
				final CheckBox cbMedication = new CheckBox(getActivity());
				cbMedication.setText(getString(R.string.add_record_medication));
				cbMedication.setChecked(userMonitoringMedication);
				cbMedication.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						PreferenceManager.setUserMonitoringMedication(getActivity(), ((CheckBox) v).isChecked());
					}
				});
				liMonitoringData.addView(cbMedication);
				
				// Activity
				final CheckBox cbActivity = new CheckBox(getActivity());
				cbActivity.setText(getString(R.string.add_record_activity));
				cbActivity.setChecked(userMonitoringActivity);
				cbActivity.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						PreferenceManager.setUserMonitoringActivity(getActivity(), ((CheckBox) v).isChecked());
					}
				});
				liMonitoringData2.addView(cbActivity);
				
				// Carbohydrates
				final CheckBox cbCarbs = new CheckBox(getActivity());
				cbCarbs.setText(getString(R.string.add_record_carb));
				cbCarbs.setChecked(userMonitoringCarbs);
				// Carbs and calories cannot both be monitored. If calories are already stored as
				// monitored, checking carbs shows a toast and reverts the box, and nothing is
				// saved. Unchecking is always saved. For example, with calories on, ticking carbs
				// leaves carbs off.
				cbCarbs.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						CheckBox cb = ((CheckBox) v);
						if (cb.isChecked() && PreferenceManager.isUserMonitoringCalories(getActivity())) {
							String message = getActivity().getString(R.string.tail_cannot_monitor_both_cals_carbs);
							Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
							cb.setChecked(false);
						}
						else 
							PreferenceManager.setUserMonitoringCarbs(getActivity(), cb.isChecked());
					}
				});
				liMonitoringData2.addView(cbCarbs);
				
				// Calories
				final CheckBox cbCalories = new CheckBox(getActivity());
				cbCalories.setText(getString(R.string.add_record_calories));
				cbCalories.setChecked(userMonitoringCalories);
				// Mirror of the carbs rule: checking calories while carbs are stored as monitored
				// is refused with the same toast and reverted.
				cbCalories.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						CheckBox cb = ((CheckBox) v);
						if (cb.isChecked() && PreferenceManager.isUserMonitoringCarbs(getActivity())) {
							String message = getActivity().getString(R.string.tail_cannot_monitor_both_cals_carbs);
							Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
							cb.setChecked(false);
						}
						else 
							PreferenceManager.setUserMonitoringCalories(getActivity(), cb.isChecked());
					}
				});
				liMonitoringData2.addView(cbCalories);
				
				lladdDataEntry.addView(liMonitoringData);
				lladdDataEntry.addView(liMonitoringData2);

				liUserData.addView(lladdDataEntry);
				
				return liUserData;
		}
		// Reached only for page IDs that no case handles.
		return null;
	}
	
	public boolean isSkipable() {
		return isSkipable;
	}
	
	/**
	 * Only records the flag. Callers pass it on with cpi.showNextButton when the visible button
	 * should change.
	 */
	public void setSkipable(boolean skipable) {
		isSkipable = skipable;
	}

	public int getPersonToDisplay() {
		return personToDisplay;
	}

	/**
	 * Stores the value returned by getPersonToDisplay.
	 */
	public void setPersonToDisplay(int personToDisplay) {
		this.personToDisplay = personToDisplay;
	}

}
