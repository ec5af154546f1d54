/*
 * Base view click listener holding analytics fields, with category defaulting to "button" and
 * action to "click". A subclass overrides onClick and calls trackClick to report "className_label"
 * to the application.
 */
package no.garvavo.diabetesdiary.statsTools;

import android.view.View;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;

public class OnClickListenerStats implements View.OnClickListener {
    private DiabetesDiaryApplication app;
    private String category = "button";
    private String action = "click";
    private String label;
    private String className;

    public OnClickListenerStats(DiabetesDiaryApplication app, String className, String label) {
        this.app = app;
        this.className = className;
        this.label = label;
    }

    public OnClickListenerStats(DiabetesDiaryApplication app, String className, String label, String category, String action) {
        this.category = category;
        this.action = action;
        this.app = app;
        this.className = className;
        this.label = label;
    }

    /**
     * Sends nothing when no application was given; otherwise it joins className and label with an
     * underscore.
     */
    protected void trackClick(){
        if (app == null)
            return;

        app.trackEvents(category, action, className+"_"+label);
    }

    /**
     * Does nothing, so a click is only tracked when an overriding onClick calls trackClick.
     */
    @Override
    public void onClick(View v) {

    }
}
