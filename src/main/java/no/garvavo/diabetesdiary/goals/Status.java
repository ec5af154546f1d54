/*
 * Plain holder pairing a status View with an integer completion value and a description; it has no
 * logic, and each getter returns what its setter last stored.
 */
package no.garvavo.diabetesdiary.goals;

import android.view.View;

public class Status {
    private View status;
    private int globalCompletion;
    private String desc;

    public View getStatus() {
        return status;
    }
    public void setStatus(View status) {
        this.status = status;
    }
    public int getGlobalCompletion() {
        return globalCompletion;
    }
    public void setGlobalCompletion(int globalCompletion) {
        this.globalCompletion = globalCompletion;
    }
    public String getDesc() {
        return desc;
    }
    public void setDesc(String desc) {
        this.desc = desc;
    }
}
