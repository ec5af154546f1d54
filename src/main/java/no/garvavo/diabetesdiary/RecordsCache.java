/*
 * Holds one record list per class key in a HashMap. A later put for the same class replaces the
 * list, and a get for a class never stored returns null.
 */
package no.garvavo.diabetesdiary;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.garvavo.diabetesdiary.record.Record;

public class RecordsCache {
  private Map<Class<?>, List<Record>> mRecordsCache = new HashMap<Class<?>, List<Record>>();

  public List<Record> getRecordsFor(Class<?> schemeClass) {
    return mRecordsCache.get(schemeClass);
  }

  public void putRecordsFor(Class<?> schemeClass, List<Record> records) {
    mRecordsCache.put(schemeClass, records);
  }
}
