/*
 * Central access point for the app's stored settings and for the deployment web calls, which
 * return Observables. Most getters and setters forward to DianiSharedPreferences. The password is
 * the exception: it passes through Cryptography, so only ciphertext reaches storage. The
 * deployment URL is both persisted and used to build the DataService, and setting a new one
 * rebuilds that service. The lookup by deployment code goes through the master box service, which
 * does not depend on the stored URL.
 */
package no.garvavo.diabetesdiary.diani.data;

import android.text.TextUtils;

import io.reactivex.Observable;

import no.garvavo.diabetesdiary.diani.data.deployment.DataService;
import no.garvavo.diabetesdiary.diani.data.deployment.DeploymentWebService;
import no.garvavo.diabetesdiary.diani.data.deployment.request.boxnumbers.BoxNumbersRequest;
import no.garvavo.diabetesdiary.diani.data.deployment.request.demployment.DeploymentBody;
import no.garvavo.diabetesdiary.diani.data.deployment.request.demployment.DeploymentCode;
import no.garvavo.diabetesdiary.diani.data.deployment.request.demployment.DeploymentRequest;
import no.garvavo.diabetesdiary.diani.data.deployment.request.simpleconfigs.SimpleConfigsRequest;
import no.garvavo.diabetesdiary.diani.data.deployment.response.boxnumbers.BoxNumbersSoapResponse;
import no.garvavo.diabetesdiary.diani.data.deployment.response.deployment.DeploymentResponse;
import no.garvavo.diabetesdiary.diani.data.deployment.response.simpleconfigs.SimpleConfigsSoapResponse;

import timber.log.Timber;

public class DianiDataManager {
    /**
     * Built for the current deployment URL and replaced in setDeploymentUrl, so later config and
     * box-number calls use the new base.
     */
    private DataService dataService;
    /**
     * Used only by getPassword and setPassword.
     */
    private Cryptography cryptography;
    private DianiSharedPreferences dianiSharedPreferences;

    public DianiDataManager(DianiSharedPreferences dianiSharedPreferences, Cryptography cryptography) {
        this.dianiSharedPreferences = dianiSharedPreferences;
        this.cryptography = cryptography;
        // Uses whatever URL was stored last, so the service exists before the first
        // setDeploymentUrl call.
        this.dataService =  DeploymentWebService.getDataService(getDeploymentUrl());
    }

    public String getDeploymentUrl(){
        return dianiSharedPreferences.getDeploymentUrl();
    }

    public void setDeploymentUrl(String deploymentUrl) {
        // Adds the slash that getUploadServiceEndpoint relies on when concatenating. For example,
        // "x/api" becomes "x/api/" and yields the endpoint "x/api/Upload.svc/android/". Null or
        // empty values are stored as they are.
        if(!TextUtils.isEmpty(deploymentUrl) && !deploymentUrl.endsWith("/")){
            deploymentUrl += "/";
        }
        dianiSharedPreferences.setDeploymentUrl(deploymentUrl);
        // The service is rebuilt with the normalized URL, so it matches what was stored.
        this.dataService =  DeploymentWebService.getDataService(deploymentUrl);
    }

    private String getUploadServiceEndpoint(){
        // Sent inside the request bodies of getSimpleConfigs and getAvailableBoxNumbers; it is not
        // the address the call goes to.
        return getDeploymentUrl() + "Upload.svc/android/";
    }

    /**
     * Builds a request nested body, then code, and sends it through the master box service instead
     * of dataService.
     */
    public Observable<DeploymentResponse> getDataServiceUrl(int code) {
        DeploymentRequest deploymentRequest = new DeploymentRequest()
                .setDeploymentBody(new DeploymentBody()
                                        .setDeploymentCode(new DeploymentCode().setCode(code)));
        return DeploymentWebService
                .getMasterBoxService()
                .getDeploymentByCode(deploymentRequest);
    }

    public Observable<SimpleConfigsSoapResponse> getSimpleConfigs(String username, String password){
        // Credentials are sent as given, so the caller passes the plain password, for example from
        // getPassword.
        SimpleConfigsRequest simpleConfigsRequest = new SimpleConfigsRequest(username, password, getUploadServiceEndpoint());
        return dataService.getSimpleConfigs(simpleConfigsRequest);
    }

    public Observable<BoxNumbersSoapResponse> getAvailableBoxNumbers(String username, String password, String macAddress){
        // Same credentials and endpoint as getSimpleConfigs, plus the device MAC address.
        BoxNumbersRequest boxNumbersRequest = new BoxNumbersRequest(username, password, getUploadServiceEndpoint(), macAddress);
        return dataService.getAvailableBoxNumbers(boxNumbersRequest);
    }

    public String getDeploymentName() {
        return dianiSharedPreferences.getDeploymentName();
    }

    public void setDeploymentName(String deploymentName) {
        dianiSharedPreferences.setDeploymentName(deploymentName);
    }

    public String getDeploymentCode() {
        return dianiSharedPreferences.getDeploymentCode();
    }

    public void setDeploymentCode(String deploymentCode) {
        dianiSharedPreferences.setDeploymentCode(deploymentCode);
    }

    public long getDdbkBoxNumber(){
        return dianiSharedPreferences.getDdbkBoxNumber();
    }

    public void setDdbkBoxNumber(long number){
        dianiSharedPreferences.setDdbkBoxNumber(number);
    }

    public double getLowerLimit() {
        return dianiSharedPreferences.getLowerLimit();
    }

    public void setLowerLimit(double lowerLimit) {
        dianiSharedPreferences.setLowerLimit(lowerLimit);
    }

    public double getUpperLimit() {
        return dianiSharedPreferences.getUpperLimit();
    }

    public void setUpperLimit(double upperLimit) {
        dianiSharedPreferences.setUpperLimit(upperLimit);
    }

    public String getUsername(){
        return dianiSharedPreferences.getUsername();
    }

    public void setUsername(String username){
        dianiSharedPreferences.setUsername(username);
    }

    /**
     * Returns null on any decryption failure, including a missing stored value or missing IV, so
     * callers must handle null.
     */
    public String getPassword(){
        String encryptedPassword = dianiSharedPreferences.getPassword();
        String password = null;
        try {
            password = cryptography.decrypt(encryptedPassword);
        } catch (Exception e) {
            Timber.e(e, "Error in password decryption");
        }
        return password;
    }

    public void setPassword(String password){
        try {
            // On failure only a log entry is written and the stored password stays unchanged. On
            // API 23 and up encrypt also replaces the stored IV.
            dianiSharedPreferences.setPassword(cryptography.encrypt(password));
        } catch (Exception e) {
            Timber.e(e, "Error in password encryption");
        }
    }

    /**
     * Backs the IV cache in Cryptography. Changing it outside encrypt leaves the stored password
     * undecryptable.
     */
    public byte[] getInitializationVector() {
        return dianiSharedPreferences.getInitializingVector();
    }

    public void setInitializationVector(byte[] vector) {
        dianiSharedPreferences.setInitializationVector(vector);
    }

    /**
     * Holds the wrapped AES key used on older devices. Null makes Cryptography generate and store
     * a new key.
     */
    public String getEncryptedKey() {
        return dianiSharedPreferences.getEncryptedKey();
    }

    public void setEncryptedKey(String encryptedKey) {
        dianiSharedPreferences.setEncryptedKey(encryptedKey);
    }

    /**
     * Like the remaining accessors, this passes straight through to preferences with no checks or
     * conversion.
     */
    public String getDeviceName(){
        return dianiSharedPreferences.getDeviceName();
    }

    public void setDeviceName(String deviceName){
        dianiSharedPreferences.setDeviceName(deviceName);
    }

    public String getDeviceAddress(){
        return dianiSharedPreferences.getDeviceAddress();
    }

    public void setDeviceAddress(String deviceAddress){
        dianiSharedPreferences.setDeviceAddress(deviceAddress);
    }

    public int getDeviceType(){
        return dianiSharedPreferences.getDeviceType();
    }

    public void setDeviceType(int deviceType){
        dianiSharedPreferences.setDeviceType(deviceType);
    }

    public boolean getShowBtMigrationDialog(){
        return dianiSharedPreferences.getShowBtMigrationDialog();
    }

    public void setShowBtMigrationDialog(boolean value){
        dianiSharedPreferences.setShowBtMigrationDialog(value);
    }

    public int getLastGlucometerRecordSequnceNumber(){
        return dianiSharedPreferences.getLastGlucometerRecordSequnceNumber();
    }

    public void setLastGlucometerRecordSequnceNumber(int sequnceNumber){
        dianiSharedPreferences.setLastGlucometerRecordSequnceNumber(sequnceNumber);
    }

    public int getGlucometersStartIndexOfRecords(){
        return dianiSharedPreferences.getGlucometersStartIndexOfRecords();
    }

    public void setGlucometersStartIndexOfRecords(int value){
        dianiSharedPreferences.setGlucometersStartIndexOfRecords(value);
    }
}
