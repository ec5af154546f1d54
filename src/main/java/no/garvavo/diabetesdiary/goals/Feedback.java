/*
 * Holds what a goal's consult card shows as feedback: a message text and a drawable resource id
 * for the trophy, where 0 means none.
 */
package no.garvavo.diabetesdiary.goals;

public class Feedback {


    private  int trophyToDisplay;
    private String feedback;

    public int getTrophyToDisplay() {
        return trophyToDisplay;
    }
    public void setTrophyToDisplay(int trophyToDisplay) {
        this.trophyToDisplay = trophyToDisplay;
    }
    public String getFeedback() {
        return feedback;
    }
    public void setFeedback(String feedback) {
        this.feedback = feedback;
    }

}
