package no.garvavo.diabetesdiary.fullflow;

/**
 * Interface intended for components involved in a FSM change.
 *
 */
public interface FSMStateChangeHandler {

    /**
     * Given a FullFlowUploadCommons.State this method will perform whatever routines needed to do
     * on a GUI basis under a state change.
     * @param state a FullFlowUploadCommons.State object
     */
    public void handleStateChange(FullFlowUploadCommons.State state);
}
