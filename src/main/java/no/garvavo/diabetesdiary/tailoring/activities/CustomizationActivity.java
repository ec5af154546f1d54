package no.garvavo.diabetesdiary.tailoring.activities;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import no.garvavo.diabetesdiary.DiabetesDiaryActivity;
import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.tailoring.tools.Density;
import no.garvavo.diabetesdiary.tailoring.tools.PreferenceManager;
import no.garvavo.diabetesdiary.tailoring.tools.Theme;

/**
 * Guided configuration built from fragment pages keyed by page ID. Page 100 is the reconfiguration
 * page and is not part of the next/previous order.
 */
public class CustomizationActivity extends DiabetesDiaryActivity implements
        CustomizationPageInterface {
    // Indicates the current view of the configuration.
    private int currentPageDisplayed;
    private Theme theme;
    // Speech balloon around the configuration page
    private RelativeLayout balloonSpeech;
    // Button to skip the current configuration page
    private ImageButton next;
    // Button to go back to the previous configuration page
    private ImageButton previous;
    // The person that displays the configuration
    private ImageView person;
    // Key under which the displayed page is saved
    private final String savePageInstance = "savedP";
    // Save the default page num
    private final int defaultPage = 0;
    // Density of the screen
    private Density dst;
    // Contains all the pages that can be navigated inside the configuration
    private HashMap<Integer, CustomizationFragment> listPages;
    // Contains only the pages to be displayed during the configuration process (does not contain
    // every possible pages)
    private List<Integer> navigationPages;
    // Indicates if the configuration process has already been completed
    private boolean alreadyConfigured = false;

    /**
     * Runs before onCreate, so the page may still be changed there to 100 or to the saved page.
     */
    public CustomizationActivity() {
        currentPageDisplayed = defaultPage;
        theme = Theme.getInstance();
    }

    // Every page is currently displayable
    public boolean isPageDisplayableToTheUser(int thePage) {
        return true;
    }

    // =====================================================================
    // The onCreate function (initialises variables etc...)
    // =====================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        alreadyConfigured = PreferenceManager.getConfigurationProcess(this);

        // A user who has finished configuration starts on the reconfiguration page instead of page
        // 0.
        if (alreadyConfigured) {
            currentPageDisplayed = 100;
        }

        // Init DST (used to calculate the size of the person in the dialog box)
        dst = Density.getInstance(this);
        // Display in full screen
        if (Build.VERSION.SDK_INT < 16) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(uiOptions);
            getSupportActionBar().hide();
        }

        // -1 marks a missing saved page. A saved page overrides the 100 chosen above, and a saved
        // 0 is still restored.
        if (savedInstanceState != null
                && savedInstanceState.getInt(savePageInstance, -1) != -1) {
            currentPageDisplayed = savedInstanceState.getInt(savePageInstance,
                    -1);
        }

        setContentView(R.layout.configuration_activity);

        previous = (ImageButton) findViewById(R.id.previous);
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigation may call finish(). changeCurrentPage still runs afterwards.
                navigateToPreviousPage();
                changeCurrentPage();
            }
        });

        balloonSpeech = (RelativeLayout) findViewById(R.id.balloon);
        balloonSpeech.setBackgroundResource(theme.getPersonDialog());

        next = (ImageButton) findViewById(R.id.next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToNextPage();
                changeCurrentPage();
            }
        });

        person = (ImageView) findViewById(R.id.suzi);

        // -----------------------------------
        // Init all the pages of configuration
        // -----------------------------------
        listPages = new HashMap<Integer, CustomizationFragment>();
        // List of the pages that can be navigated to inside the config using "skip"
        navigationPages = new ArrayList<Integer>();

        // Add the reconfiguration page (not part of the navigation)
        CustomizationFragment pageConfig = new CustomizationFragment();
        // Page 100 is only put in the map, never in navigationPages, so index-based navigation
        // never lands on it.
        pageConfig.setPageID(100);
        pageConfig.setPersonToDisplay(1);
        listPages.put(100, pageConfig);

        // Add the navigable configuration pages
        pageConfig = new CustomizationFragment();
        // The order of the navigationPages.add calls is the page order: 0, 6, 1, 3, 15, 4. It is
        // not numeric.
        pageConfig.setPageID(0);
        pageConfig.setPersonToDisplay(1);
        listPages.put(0, pageConfig);
        navigationPages.add(0);

        pageConfig = new CustomizationFragment();
        pageConfig.setPageID(6);
        pageConfig.setPersonToDisplay(4);
        listPages.put(6, pageConfig);
        navigationPages.add(6);

        pageConfig = new CustomizationFragment();
        pageConfig.setPageID(1);
        pageConfig.setPersonToDisplay(2);
        listPages.put(1, pageConfig);
        navigationPages.add(1);

        pageConfig = new CustomizationFragment();
        pageConfig.setPageID(3);
        pageConfig.setPersonToDisplay(3);
        listPages.put(3, pageConfig);
        navigationPages.add(3);

        pageConfig = new CustomizationFragment();
        pageConfig.setPageID(15);
        pageConfig.setPersonToDisplay(2);
        listPages.put(15, pageConfig);
        navigationPages.add(15);

        pageConfig = new CustomizationFragment();
        pageConfig.setPageID(4);
        pageConfig.setPersonToDisplay(5);
        listPages.put(4, pageConfig);
        navigationPages.add(4);

        // Removed again in onDestroy.
        theme.addListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(savePageInstance, currentPageDisplayed);
    }

    @Override
    protected void onResume() {
        // Puts the current page's fragment in place on every resume, including after a restore.
        addFragment();
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (theme != null) {
            theme.removeListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // On the reconfiguration page, back leaves the activity. Anywhere else it steps back one
        // page.
        if (currentPageDisplayed == 100) {
            finish();
        } else {
            goToPreviousPage();
        }
    }

    // =====================================================================
    // Functions to switch between configuration screens
    // =====================================================================
    private CustomizationFragment getPageToDisplay() {
        return listPages != null ? listPages.get(currentPageDisplayed) : null;
    }

    // Navigate to the next page
    private void navigateToNextPage() {
        // check if already configured case
        if (alreadyConfigured) {
            // go to reconfig
            currentPageDisplayed = 100;
            return;
        }

        // indexOf gives -1 for a page outside the list, so the first increment starts at index 0.
        // Example: current page 3 is index 3, so next is index 4, page 15.
        int nextIndex = navigationPages.indexOf(currentPageDisplayed);

        do {
            // Try another page
            nextIndex++;

            // If no more page are found, the configuration is over
            if (nextIndex >= navigationPages.size()) {
                // Going past the last page marks configuration as done, which makes the next start
                // open page 100.
                PreferenceManager.setConfigurationProcess(this, true);
                finish();
                return;
            }

            // Check if the page exist in the page map and if it is displayable
            if (isPageAvailable(navigationPages.get(nextIndex))
                    && isPageDisplayableToTheUser(navigationPages
                            .get(nextIndex))) {
                // The page exist, navigate to it
                currentPageDisplayed = navigationPages.get(nextIndex);
                return;
            }
        } while (nextIndex >= 0 && nextIndex < navigationPages.size() - 1);
    }

    // Navigate to the previous page
    private void navigateToPreviousPage() {
        // Once configured, previous from page 100 finishes. From any other page it returns to page
        // 100, which is also set after finish().
        if (alreadyConfigured) {
            if (currentPageDisplayed == 100) {
                finish();
            }
            // go to reconfig
            currentPageDisplayed = 100;
            return;
        }

        int nextIndex = navigationPages.indexOf(currentPageDisplayed);

        // On the first navigable page, previous does nothing.
        if (nextIndex == 0) {
            return;
        }

        // Find the previous page
        do {
            nextIndex--;
            if (isPageAvailable(navigationPages.get(nextIndex))
                    && isPageDisplayableToTheUser(navigationPages.get(nextIndex))) {
                // The page exist, display it
                currentPageDisplayed = navigationPages.get(nextIndex);
                return;
            }
        } while (nextIndex >= 0 && nextIndex < listPages.size() - 1);
    }

    // Change visually the current page with the next one
    private void changeCurrentPage() {
        // IDs not in the map, which goToPage can set, change no fragment.
        if (!isPageAvailable(currentPageDisplayed)) {
            // The page does not exist
            return;
        }

        addFragment();
    }

    private boolean isPageAvailable(int pageNum) {
        return listPages != null && listPages.containsKey(pageNum)
                && listPages.get(pageNum) != null;
    }

    // =====================================================================
    // Handle Animations and modify UI
    // =====================================================================

    // Add the fragment to the page
    private void addFragment() {
        // The commit is scheduled rather than run at once. updateScreenActivity below reads
        // currentPageDisplayed, not the committed fragment.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();

        // Add the fragment
        fragmentTransaction.replace(R.id.configuration_fragment,
                getPageToDisplay());
        // Commit the fragment
        fragmentTransaction.commit();

        // Update the screen
        updateScreenActivity();
    }

    // Update the current page without switching
    private void updateScreenFragment() {
        if (!isPageAvailable(currentPageDisplayed)) {
            // The page does not exist
            return;
        }

        CustomizationFragment fragment = listPages.get(currentPageDisplayed);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragTransaction = fragmentManager
                .beginTransaction();

        // Detach and attach the current fragment (refresh)
        fragTransaction.detach(fragment);
        fragTransaction.attach(fragment);

        // Commit the fragment
        fragTransaction.commit();
    }

    // Update the parts on the screen that are not in the fragment (next,
    // balloon ect...)
    private void updateScreenActivity() {
        // Check if previous button is valid
        if (previous != null) {
            previous.setVisibility((showPreviousButton()) ? View.VISIBLE
                    : View.INVISIBLE);
        }

        // Check if skip button is valid
        if (next != null) {
            next.setVisibility((showSkipButton()) ? View.VISIBLE
                    : View.INVISIBLE);
        }

        // Change the image of the person
        if (person != null) {
            CustomizationFragment pageToDisplay = listPages
                    .get(currentPageDisplayed);

            // Falls back to person 1 when the current page is not in the map.
            int imageRes = (pageToDisplay != null) ? pageToDisplay
                    .getPersonToDisplay() : 1;

            // Create a new layout param object from the person size of the screen density
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    dst.getPersonSize(), dst.getPersonSize());
            lp.addRule(RelativeLayout.ABOVE, R.id.rl_buttons);
            lp.addRule(RelativeLayout.ALIGN_RIGHT, R.id.rl_buttons);

            person.setLayoutParams(lp);
            person.setImageResource(theme.getPerson(imageRes));
        }

        if (balloonSpeech != null) {
            balloonSpeech.setBackgroundResource(theme.getPersonDialog());
        }
    }

    private boolean showPreviousButton() {
        // This compares the page ID, not its position. Only page 0 hides the button, while 100 and
        // every later page show it.
        return currentPageDisplayed > 0;
    }

    private boolean showSkipButton() {
        if (listPages != null && listPages.get(currentPageDisplayed) != null) {
            CustomizationFragment pageToDisplay = listPages
                    .get(currentPageDisplayed);
            return pageToDisplay == null ? false : pageToDisplay.isSkipable();
        } else {
            return false;
        }
    }

    // =====================================================================
    // Implement the interface (send message between fragments and activity)
    // =====================================================================
    @Override
    public void goToPreviousPage() {
        navigateToPreviousPage();
        changeCurrentPage();
    }

    @Override
    public void goToNextPage() {
        navigateToNextPage();
        changeCurrentPage();
    }

    @Override
    public void showNextButton(boolean show) {
        if (next != null) {
            next.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onRefresh() {
        updateScreenFragment();
    }

    @Override
    public void onThemeChanged(int theme) {
        // The fragment and the surrounding views are refreshed before the base class handles the
        // theme change.
        updateScreenFragment();
        updateScreenActivity();
        super.onThemeChanged(theme);
    }

    @Override
    public void onPersonChanged(int person) {
        updateScreenActivity();
    }

    @Override
    public void goToPage(int page) {
        // The ID is stored even if the map has no such page. changeCurrentPage then leaves the
        // screen unchanged.
        this.currentPageDisplayed = page;
        changeCurrentPage();

    }

    @Override
    public void onFinish() {
        finish();
    }
}
