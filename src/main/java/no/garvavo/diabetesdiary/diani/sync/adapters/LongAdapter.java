/*
 * Lets Moshi carry Long values as JSON strings; parsing throws NumberFormatException on
 * non-numeric text.
 */
package no.garvavo.diabetesdiary.diani.sync.adapters;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class LongAdapter {

  @ToJson
  String toJason(Long aLong) {
    return String.valueOf(aLong);
  }

  @FromJson
  Long fromJson(String string) {
    return Long.parseLong(string);
  }
}
