package no.garvavo.diabetesdiary.fullflow;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import no.garvavo.diabetesdiary.Utils;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONObject;

/**
 * Hubro file encryption component. Responsible for producing the symmetric key to be used during the
 * upload as well as performing encryption on the database the user wants to send.
 */
public class FullFlowFileEncryptor {

    private Context mContext;
    private String inputFilename;          // CSV/DB (plaintext) filename
    private String encryptedFilename;      // CSV/DB (ciphertext) filename


    /**
     * Basic constructor to be used.
     * @param context the app context.
     * @param inputFilename the filename to apply encryption to, plaintext.
     * @param encryptedFilename the filename where we desire the encryption results will be stored.
     */
    public FullFlowFileEncryptor(Context context, String inputFilename, String encryptedFilename) {
        Security.addProvider(new BouncyCastleProvider());
        this.mContext = context;
        this.inputFilename = inputFilename;
        this.encryptedFilename = encryptedFilename;
    }

    /**
     * Returns a EncryptDatabaseTask for the encrypter.
     * @return EncryptDatabaseTask
     */
    public EncryptDatabaseTask getEncryptDbTask() {
        return new EncryptDatabaseTask();
    }

    /**
     * Returns a HubroKeyExchangeTask for the encrypter.
     * @return HubroKeyExchangeTask
     */
    public HubroKeyExchangeTask getKeyExchangeTask() {
        return new HubroKeyExchangeTask();
    }

    /**
     * Applies AES cipher to a given file.
     * @param key: the AES key.
     * @param inputFilename the filename to encrypt.
     * @param outputFilename the filename where to store ciphertext.
     * @return true on success. never false as it throws an exception if any error occurs
     * @throws Exception in case the key is invalid, the cipher fails, or filename is not found
     */
    private boolean encrypt(byte[] key, String inputFilename, String outputFilename) throws java.lang.Exception {
        // IO file handlers
        File inputFile = new File(inputFilename);
        FileInputStream inputStream = new FileInputStream(inputFile);
        byte[] inputBuffer = new byte[1024];
        int nread = 0;
        BufferedOutputStream fout = null;
        try {
        fout = new BufferedOutputStream(new FileOutputStream(outputFilename));

        // Ciphered empty buffer
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        // With IV.. as we are using Cipher-block chaining
        IvParameterSpec IV = new IvParameterSpec("hubroivvector743".getBytes("UTF-8"));
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), IV);

        while ((nread = inputStream.read(inputBuffer)) > 0) {
            byte[] buf1 = new byte[nread];
            for (int i = 0; i < nread; i++)
                buf1[i] = inputBuffer[i];

            byte[] s = cipher.update(buf1);
            if (s != null) {
                fout.write(s);
            }
        }
        byte[] finale = cipher.doFinal();
        if (finale != null) {
            fout.write(finale);
        }

        // Close then free resources
        fout.flush();
        } finally {
            try {
                if (fout != null)
                    fout.close();
            } finally {
                inputStream.close();
            }
        }
        return true;
    }

    /**
     * Main local database encrypter utility method. It produces a ciphertext distributed at
     * encryptedFilename. The key used for said routine is read from FullFlowPreferences.
     * @throws IOException in case disk failure, filename was not found, or couldn't write to out.
     */
    public boolean encryptDatabase() throws java.io.IOException, java.lang.Exception {
        FullFlowPreferences preferences = new FullFlowPreferences(mContext);
        String symmetricKey = preferences.getSymmetricKey();

        return encrypt(FullFlowFileEncryptor.getByteArray(symmetricKey), inputFilename,
                       encryptedFilename);
    }
    public static String getHexString(byte[] b) throws Exception {
        String result = "";
        for (int i=0; i < b.length; i++) {
            result +=
                    Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
        }
        return result;
    }

    public static byte[] getByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Diffie-Hellman key exchange task against the Hubro backend.
     */
    public class HubroKeyExchangeTask extends AsyncTask<Void, Integer, String> {

        private final BigInteger G = new BigInteger("2");
        private final BigInteger P = new BigInteger(
                "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74" +
                        "020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F1437" +
                        "4FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
                        "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF05" +
                        "98DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB" +
                        "9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B" +
                        "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF695581718" +
                        "3995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33" +
                        "A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7" +
                        "ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864" +
                        "D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E2" +
                        "08E24FA074E5AB3143DB5BFCE0FD108E4B82D120A92108011A723C12A787E6D7" +
                        "88719A10BDBA5B2699C327186AF4E23C1A946834B6150BDA2583E9CA2AD44CE8" +
                        "DBBBC2DB04DE8EF92E8EFC141FBECAA6287C59474E6BC05D99B2964FA090C3A2" +
                        "233BA186515BE7ED1F612970CEE2D7AFB81BDD762170481CD0069127D5B05AA9" +
                        "93B4EA988D8FDDC186FFB7DC90A6C08F4DF435C93402849236C3FAB4D27C7026" +
                        "C1D4DCB2602646DEC9751E763DBA37BDF8FF9406AD9E530EE5DB382F413001AE" +
                        "B06A53ED9027D831179727B0865A8918DA3EDBEBCF9B14ED44CE6CBACED4BB1B" +
                        "DB7F1447E6CC254B332051512BD7AF426FB8F401378CD2BF5983CA01C64B92EC" +
                        "F032EA15D1721D03F482D7CE6E74FEF6D55E702F46980C82B5A84031900B1C9E" +
                        "59E7C97FBEC7E8F323A97A7E36CC88BE0F1D45B7FF585AC54BD407B22B4154AA" +
                        "CC8F6D7EBF48E1D814CC5ED20F8037E0A79715EEF29BE32806A1D58BB7C5DA76" +
                        "F550AA3D8A1FBFF0EB19CCB1A313D55CDA56C9EC2EF29632387FE8D76E3C0468" +
                        "043E8F663F4860EE12BF2D5B0B7474D6E694F91E6DCC4024FFFFFFFFFFFFFFFF", 16);

        public FullFlowUploadCommons.AsyncTaskResponseHandler responseHandler;

        @Override
        protected String doInBackground(Void... v) {
            Security.addProvider(new BouncyCastleProvider());

            BigInteger preMasterSecretKey;

            // a) Backend establishes a shared secret key (called from now on symmetric key, which
            // must be shared between this client & backend. To do this, diffie-hellman methodology is
            // applied.) First subroutine against server is to send generated public value to it.

            // Implementing Diffie Hellman: First, diffie hellman params are needed:
            DHParameterSpec dhSpec = new DHParameterSpec(P, G, 512);

            // With this we can create an instance of BC's DH KeyPair Generator.
            KeyPairGenerator keyGen;
            KeyAgreement aKeyAgree;
            KeyPair aPair;
            try {
                keyGen = KeyPairGenerator.getInstance("DH", "BC");
                keyGen.initialize(dhSpec, SecureRandom.getInstance("SHA1PRNG"));

                // Once this key generator has initialised, you can then generate the key pair using
                // the following code:
                aKeyAgree = KeyAgreement.getInstance("DH", "BC");
                aPair = keyGen.generateKeyPair();
                aKeyAgree.init(aPair.getPrivate());
            }
            catch (java.lang.Exception e) {
                e.printStackTrace();
                return null;
            }
            // Now a pair is ready, we can proceed to get it's public key.
            DHPublicKey aPubKey = (DHPublicKey)aPair.getPublic();
            BigInteger secret = aPubKey.getY();
            String secretStr = secret.toString();

            HttpClient httpClient = new DefaultHttpClient();

            HttpPost httpPost;

            if(FullFlowUploadCommons.sHubroSSLEnabled)
                httpPost = new HttpPost("https://"+Utils.getHubroServerUrl()+FullFlowUploadCommons.sHubroEstablishKeyEndpoint);
            else
                httpPost = new HttpPost("http://" + Utils.getHubroServerUrl() + ":" +
                        FullFlowUploadCommons.sHubroServerPort +
                        FullFlowUploadCommons.sHubroEstablishKeyEndpoint);
            httpPost = FullFlowUploadCommons.addIdentParam(mContext, httpPost);
            httpPost.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(
                    FullFlowUploadCommons.sHubroAPIUsername, FullFlowUploadCommons.sHubroAPIPassword), "UTF-8", false));

            // Add your data with secret key a (called public key now)

            String json;
            try {
                json = "{\"";
                json += FullFlowUploadCommons.sPublicKeyVar + "\":\"";
                json += secretStr;
                json += "\"}";

                StringEntity se = new StringEntity(json);

                // Map entry to post
                httpPost.setEntity(se);
                httpPost.setHeader("Content-Type", "application/json");
                HttpResponse response = httpClient.execute(httpPost);
                // This is what we get from backend: the server's public value.
                String contents = new BasicResponseHandler().handleResponse(response);

                JSONObject jsonObject = new JSONObject(contents);
                if (((String)jsonObject.get(FullFlowUploadCommons.sStatusKeyVar)).equals("ok")) {
                    // Retrieve Server public key and complete the key agreement with it.
                    // Please note: 1 as first param makes the secret a positive number
                    Object obj = jsonObject.get(FullFlowUploadCommons.sPublicKeyVar);
                    DHPublicKeySpec keySpec = new DHPublicKeySpec(new BigInteger((String)obj), P, G);
                    KeyFactory keyFactory = KeyFactory.getInstance("DH", "BC");
                    PublicKey remotePublicKey = keyFactory.generatePublic(keySpec);
                    aKeyAgree.doPhase(remotePublicKey, true);
                    preMasterSecretKey = new BigInteger(1, aKeyAgree.generateSecret());
                    return preMasterSecretKey.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                httpClient.getConnectionManager().shutdown();
            }

            return null;
        }

        /**
         * Post execute result handler. In case of failures, logs stack trace & set responseHandler data.
         * @param symmetricStr: the key result as string.
         */
        @Override
        protected void onPostExecute(String symmetricStr) {
            if(symmetricStr == null || symmetricStr == "") {
                responseHandler.asyncTaskResult(false, symmetricStr);
                return;
            }
            // Symmetric key for database encryption is in fact SHA-256 of pre-master secret previously
            // exchanged between server and client, also known as MasterKey sometimes.
            MessageDigest md0 = null;
            try {
                md0 = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                responseHandler.asyncTaskResult(false, null);
            }
            md0.update(symmetricStr.getBytes());
            try {
                responseHandler.asyncTaskResult(true, FullFlowFileEncryptor.getHexString(md0.digest()));
            } catch (Exception e) {
                e.printStackTrace();
                responseHandler.asyncTaskResult(false, null);
            }
        }
    }

    /**
     * Database encrypter task used to call encryptDatabase automatically on db encrypt action.
     */
    public class EncryptDatabaseTask extends AsyncTask<FullFlowFileEncryptor,Integer,Boolean> {

        public FullFlowUploadCommons.AsyncTaskResponseHandler responseHandler;

        @Override
        protected Boolean doInBackground(FullFlowFileEncryptor... fullFlowFileEncryptors) {
            try {
                return fullFlowFileEncryptors[0].encryptDatabase();
            } catch (java.io.IOException e) {
                e.printStackTrace();
                return false;
            } catch (java.lang.Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        /**
         * Handle response of the async task.
         * @param success True if task was successfully executed, false otherwise.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            responseHandler.asyncTaskResult(success, null);
        }

    }
}
