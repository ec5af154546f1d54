/*
 * Lets Moshi carry byte arrays as Base64 strings in JSON, encoding on write and decoding on read
 * with the default flags.
 */
package no.garvavo.diabetesdiary.diani.sync.adapters;

import android.util.Base64;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class ByteArrayAdapter {

  @ToJson
  public String toJson(byte[] byteArray) {
    return Base64.encodeToString(byteArray, Base64.DEFAULT);
  }

  @FromJson
  public byte[] fromJson(String string) {
    return Base64.decode(string, Base64.DEFAULT);
  }
}
