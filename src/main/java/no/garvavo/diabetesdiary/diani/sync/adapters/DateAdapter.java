/*
 * Lets Moshi carry OffsetDateTime values as ISO-8601 strings with an offset, writing with the ISO
 * offset formatter and parsing with OffsetDateTime.parse.
 */
package no.garvavo.diabetesdiary.diani.sync.adapters;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

import org.threeten.bp.OffsetDateTime;
import org.threeten.bp.format.DateTimeFormatter;

public class DateAdapter {

  @ToJson
  String toJson(OffsetDateTime valueTime) {
    return valueTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
  }

  @FromJson
  OffsetDateTime fromJson(String valueTime) {
    return OffsetDateTime.parse(valueTime);
  }
}
