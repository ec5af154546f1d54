package no.garvavo.diabetesdiary.diani.sync.entities;

import com.squareup.moshi.Json;

import java.util.List;

import no.garvavo.diabetesdiary.record.Record;

/**
 * Envelope whose JSON "value" array Moshi reads into a Record list.
 */
public class OData {
    @Json(name = "value")
    List<Record> list;
}
