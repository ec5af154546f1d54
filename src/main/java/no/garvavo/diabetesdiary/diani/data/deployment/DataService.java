/*
 * Retrofit interface for two SOAP 1.2 calls, both POSTed to the same relative path under the base
 * URL handed to DeploymentWebService.getDataService. Request and response objects are turned into
 * XML by that Retrofit's Simple XML converter, and each call is delivered as an RxJava Observable.
 */
package no.garvavo.diabetesdiary.diani.data.deployment;

import io.reactivex.Observable;

import no.garvavo.diabetesdiary.diani.data.deployment.request.boxnumbers.BoxNumbersRequest;
import no.garvavo.diabetesdiary.diani.data.deployment.request.simpleconfigs.SimpleConfigsRequest;
import no.garvavo.diabetesdiary.diani.data.deployment.response.boxnumbers.BoxNumbersSoapResponse;
import no.garvavo.diabetesdiary.diani.data.deployment.response.simpleconfigs.SimpleConfigsSoapResponse;

import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface DataService {

    @Headers({
            "Content-Type: application/soap+xml;charset=utf-8",
            "Connection: Keep-Alive"

    })
    @POST("Upload.svc/android/")
    Observable<SimpleConfigsSoapResponse> getSimpleConfigs(@Body SimpleConfigsRequest request);

    @Headers({
            "Content-Type: application/soap+xml;charset=utf-8",
            "Connection: Keep-Alive"

    })
    @POST("Upload.svc/android/")
    Observable<BoxNumbersSoapResponse> getAvailableBoxNumbers(@Body BoxNumbersRequest request);
}
