/*
 * Looks up a kit's configuration on an XML-RPC server over SSL. fetchConfig first resolves a kit
 * id from a device IMEI or from an activation code. It then requests that kit's pairing info and
 * copies its fields into a Config. Failures are caught and returned inside Result, so callers
 * check isError() before calling getConfig().
 */
package no.garvavo.diabetesdiary;

import android.util.Log;

import java.io.Serializable;
import java.util.Map;

import org.xmlrpc.android.XMLRPCException;
import org.xmlrpc.android.XMLRPCFault;
import org.xmlrpc.android.XMLRPCSSLClient;

public class FetchConfigClient {
    private static final String TAG = LogUtils.makeLogTag("FetchConfigClient");
	private static final String ID_SERVER_URL = "https://idserver.example/idman";
	private static final String ID_SERVER_USERNAME = "ID_SERVER_USERNAME_PLACEHOLDER";
	private static final String ID_SERVER_PASSWORD = "ID_SERVER_PASSWORD_PLACEHOLDER";
	/**
	 * Passed to the client in place of a device IMEI when looking up by activation code.
	 */
	private static final String FAKE_IMEI = "0000000";
	private static final int XMLRPC_CLIENT_FLAGS = 3;

	private final String mUrl;
	private final String mUsername;
	private final String mPassword;
	
	/**
	 * Values for fetchConfig's methodId. Any other value comes back as an error Result.
	 */
	public static final int BY_IMEI = 0;
	public static final int BY_ACTIVATIONCODE = 1;
		
	public static class Config implements Serializable {
		private static final long serialVersionUID = -7664114524789934487L;
		public String activationCode, kitId, projectSupport, projectURL, serviceName, servicePIN,
				deliveryURL, deliveryLogin, enableProject, bluetoothAddress;
		public Boolean enableBluetooth;
		public Boolean dataDelivery;
		
		/**
		 * Each field is read by its server key. A missing key leaves null, and a value of another
		 * type throws ClassCastException, which fetchConfig stores as the error.
		 */
		private Config(String aCode, String kitUID, Map<String,Object> map) {
			activationCode = aCode;
			kitId = kitUID;
			projectSupport = (String) map.get("projectsupport");
			projectURL = (String) map.get("projecturl");
			enableBluetooth = (Boolean) map.get("enablebluetooth");
			bluetoothAddress = (String) map.get("address");
			serviceName = (String) map.get("servicename");
			servicePIN = (String) map.get("servicepin");
			dataDelivery = (Boolean) map.get("datadelivery");
			deliveryURL = (String) map.get("deliveryurl");
			deliveryLogin = (String) map.get("deliverylogin");
			enableProject = (String) map.get("enableproject");
		}
		public Config(Config newVal) {
			activationCode = newVal.activationCode;
			kitId = newVal.kitId;
			projectSupport = newVal.projectSupport;
			projectURL = newVal.projectURL;
			enableBluetooth = newVal.enableBluetooth;
			bluetoothAddress = newVal.bluetoothAddress;
			serviceName = newVal.serviceName;
			servicePIN = newVal.servicePIN;
			dataDelivery = newVal.dataDelivery;
			deliveryURL = newVal.deliveryURL;
			deliveryLogin = newVal.deliveryLogin;
			enableProject = newVal.enableProject;
		}
		
		@Override
		public String toString() {
			return getClass().getName() + "[activationCode="+ activationCode + ", kitId=" + kitId + ", projectSupport=" + projectSupport + ", projectURL=" + projectURL + ", enableBluetooth=" + enableBluetooth + ", serviceName=" + serviceName + ", servicePIN=" + servicePIN + ", dataDelivery=" + dataDelivery + ", deliveryURL=" + deliveryURL + ", deliveryLogin=" + deliveryLogin + ", enableProject=" + enableProject + "]";
		}
	}
	
	/**
	 * fetchConfig sets either config or error, never both: config is assigned only as the last
	 * step of a successful lookup.
	 */
	public static class Result implements Serializable {
		private Config config;
		private Throwable error;
		
		public boolean isError() {
			return this.error != null;
		}
		public Throwable getError() {
			return error;
		}
		public Config getConfig() {
			return config;
		}
	}
	
	/**
	 * Raised when the kit lookup returns null or an empty id. fetchConfig catches it and stores it
	 * as the result's error.
	 */
	public static class NoSuchKitException extends Exception {
		private static final long serialVersionUID = 1L;
	}
	
	public FetchConfigClient() {
		this(ID_SERVER_URL, ID_SERVER_USERNAME, ID_SERVER_PASSWORD);
	}
	public FetchConfigClient(String url, String username, String password) {
		this.mUrl = url;
		this.mUsername = username;
		this.mPassword = password;
	}

	/**
	 * params needs at least one element. For BY_IMEI an empty params throws before the try, so
	 * that exception is not turned into a Result.
	 */
	public Result fetchConfig(int methodId, String ... params) {
		XMLRPCSSLClient client = null;
		if (methodId == BY_IMEI) {
			client = new XMLRPCSSLClient(mUrl, mUsername, mPassword, params[0], XMLRPC_CLIENT_FLAGS);
		} else {
			client = new XMLRPCSSLClient(mUrl, mUsername, mPassword, FAKE_IMEI, XMLRPC_CLIENT_FLAGS);
		}
		
		Result result = new Result();
		try {
			String kitUID;
			// Stays blank for IMEI lookups, so their Config has an empty activationCode.
			String aCode = "";
			if(methodId == BY_IMEI) {
				kitUID = (String) client.call("getKitByIMEI", params[0]);
			} else if(methodId == BY_ACTIVATIONCODE) {
				aCode = params[0];
				kitUID = (String) client.call("getKitByActivationCode", aCode);
			} else {
				// Caught by the final catch below and returned as the result's error.
				throw new RuntimeException("No such method");
			}
			if(kitUID == null || kitUID.length() == 0)
				throw new NoSuchKitException();
			
			@SuppressWarnings("unchecked")
			Map<String, Object> pairingInfo = (Map<String,Object>) client.call("getPairingInfo", kitUID);
			result.config = new Config(aCode, kitUID, pairingInfo);
		} catch (XMLRPCFault e) {
			Log.d(TAG, "Got exception when fetching config", e);
			result.error = e;
		}
		catch (XMLRPCException e) {
			Log.d(TAG, "Got exception when fetching config", e);
			// Other XML-RPC errors are unwrapped to their cause when there is one, so callers see
			// the underlying failure.
			result.error = e.getCause() != null ? e.getCause() : e;
		}
		catch (Exception e) {
			Log.d(TAG, "Got exception when fetching config", e);
			result.error = e;
		}
		return result;
	}
	
}
