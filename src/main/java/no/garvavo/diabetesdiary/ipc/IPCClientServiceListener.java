/*
 * Callbacks through which IPCClientService hands registered listeners statistics, record lists,
 * numeric error codes and the end of an import.
 */
package no.garvavo.diabetesdiary.ipc;

import no.garvavo.diabetesdiary.db.pojo.RecordList;
import no.garvavo.diabetesdiary.db.pojo.Statistics;

public interface IPCClientServiceListener
{
    public void onStatisticsReceived(Statistics statistics);
    public void onRecordListReceived(RecordList recordList);
    public void onError(int errorCode);
    public void onImportFinished();
}
