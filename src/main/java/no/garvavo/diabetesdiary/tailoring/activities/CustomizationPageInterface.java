/*
 * Callbacks a customization page uses to navigate pages, toggle the next button, refresh or
 * finish.
 */
package no.garvavo.diabetesdiary.tailoring.activities;

public interface CustomizationPageInterface {
    public void goToPreviousPage();
    public void goToNextPage(); 
    public void showNextButton(boolean show);
    public void onRefresh();
    public void goToPage(int page);
    public void onFinish();
}
