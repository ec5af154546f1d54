package no.garvavo.diabetesdiary.diani.sync;

import java.util.List;

import no.garvavo.diabetesdiary.record.Record;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The diary records (Ddbk entities) of the OData administration service, relative to
 * DEPCONF_ODATA_URL. Records travel as Ddbk JSON (DdbkAdapter); lists come in the OData "value"
 * wrapper (ODataConverter).
 */
public interface AdministrationDataService {

    @GET("Ddbks")
    Call<List<Record>> getRecords(@Header("Authorization") String credentials,
                                  @Query("$filter") String filter,
                                  @Query("$top") int top,
                                  @Query("$skip") int skip,
                                  @Query("$orderby") String orderBy);

    /** resource is "<ValueType name>/<server key>". */
    @POST("Ddbks/{resource}")
    Call<Record> postRecord(@Header("Authorization") String credentials,
                            @Path(value = "resource", encoded = true) String resource,
                            @Body Record record);

    @PATCH("Ddbks({dianiId})")
    Call<Record> patchRecord(@Header("Authorization") String credentials,
                             @Path("dianiId") int dianiId,
                             @Body Record record);
}
