/*
 * A Moshi adapter that writes UUIDs as strings and parses them back; malformed strings make
 * UUID.fromString throw.
 */
package no.garvavo.diabetesdiary.diani.data.notification

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.util.UUID

class UuidMoshiAdapter {
  @ToJson
  fun uuidToJson(uuid: UUID) = uuid.toString()

  @FromJson
  fun jsonToUuid(json: String): UUID = UUID.fromString(json)
}
