/*
 * Callbacks for a goal being updated, deleted or selected, each identified by id.
 */
package no.garvavo.diabetesdiary.goals;

public interface GoalsManagerInterface {

	public void onGoalUpdated(String goalID);
	
	public void onGoalDeleted(String goalID);
	
	public void onGoalSelected(String goalID);
	
}
