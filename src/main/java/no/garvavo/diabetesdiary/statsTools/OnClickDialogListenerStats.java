/*
 * Base dialog-button click listener that carries analytics fields for one click event. Subclasses
 * override onClick and call trackClick, which sends category, action and "className_label" to the
 * application; onClick here does nothing.
 */
package no.garvavo.diabetesdiary.statsTools;

import android.content.DialogInterface;

import no.garvavo.diabetesdiary.DiabetesDiaryApplication;

public class OnClickDialogListenerStats implements DialogInterface.OnClickListener {
    private DiabetesDiaryApplication app;
    /**
     * Defaults used by the three-argument constructor.
     */
    private String category = "dialog";
    private String action = "click";
    private String label;
    private String className;

    public OnClickDialogListenerStats(DiabetesDiaryApplication app, String className, String label) {
        this.app = app;
        this.className = className;
        this.label = label;
    }

    public OnClickDialogListenerStats(DiabetesDiaryApplication app, String className, String label, String category, String action) {
        this.category = category;
        this.action = action;
        this.app = app;
        this.className = className;
        this.label = label;
    }

    /**
     * Sends nothing when no application was given. For example, className "Foo" and label "Ok"
     * give the event label "Foo_Ok".
     */
    protected void trackClick() {
        if (app == null) return;

        app.trackEvents(category, action, className + "_" + label);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

    /**
     * Lets a subclass change the label before calling trackClick.
     */
    protected void setLabel(String label) {
        this.label = label;
    }
}
