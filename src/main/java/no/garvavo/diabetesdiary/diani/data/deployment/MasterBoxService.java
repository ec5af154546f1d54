/*
 * Retrofit interface with one SOAP 1.1 call that looks up a deployment by its code; the request
 * goes out as a text/xml body with a SOAPAction header naming the operation, and the XML reply
 * arrives as an Observable.
 */
package no.garvavo.diabetesdiary.diani.data.deployment;

import io.reactivex.Observable;

import no.garvavo.diabetesdiary.diani.data.deployment.request.demployment.DeploymentRequest;
import no.garvavo.diabetesdiary.diani.data.deployment.response.deployment.DeploymentResponse;

import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface MasterBoxService {

    /**
     * The leading "/" in the path makes Retrofit resolve it against the host root, dropping any
     * path in the base URL.
     */
    @Headers({

            "Content-Type: text/xml; charset=utf-8",
            "Connection: Keep-Alive",
            "SOAPAction: http://tempuri.org/IDeployments/GetDeploymentByCode"

    })
    @POST("/Deployments.svc")
    Observable<DeploymentResponse> getDeploymentByCode(@Body DeploymentRequest deploymentRequest);


}
