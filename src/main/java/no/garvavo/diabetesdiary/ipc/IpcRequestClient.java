/*
 * Parcelable that carries one request between a client and IpcService: the request type, an error
 * code that the service fills in, a client-chosen id echoed back in replies, and an
 * authorization-refused flag. writeToParcel and the Parcel constructor must keep the same field
 * order, customId, idRequest, errorCode, then authRefused as one byte, or the receiving side reads
 * the values into the wrong fields. CREATOR lets Bundle.getParcelable rebuild the object on the
 * other side.
 */
package no.garvavo.diabetesdiary.ipc;

import android.os.Parcel;
import android.os.Parcelable;

public  class IpcRequestClient implements Parcelable{
    private int idRequest; // ID to determine the request type
    private int errorCode; // Code in case of error
    private int customId; //The custom Id passed by the client. It might be used to determine when a reply is associated with the request.
    private boolean authRefused; //Authorization request refused


    public IpcRequestClient() {
    }

    public int getCustomId() {
        return customId;
    }

    public void setCustomId(int customId) {
        this.customId = customId;
    }

    public int getIdRequest() {
        return idRequest;
    }

    public void setIdRequest(int idRequest) {
        this.idRequest = idRequest;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isAuthRefused() {
        return authRefused;
    }

    public void setAuthRefused(boolean authRefused) {
        this.authRefused = authRefused;
    }

    /**
     * Reads in exactly the order writeToParcel writes; any nonzero byte becomes true.
     */
    public IpcRequestClient(Parcel in){
        customId=in.readInt();
        idRequest=in.readInt();
        errorCode=in.readInt();
        authRefused=in.readByte()!=0;
    }

    public static final Parcelable.Creator<IpcRequestClient> CREATOR
            = new Parcelable.Creator<IpcRequestClient>() {

        public IpcRequestClient createFromParcel(Parcel in) {
            return new IpcRequestClient(in);
        }

        public IpcRequestClient[] newArray(int size) {
            return new IpcRequestClient[size];
        }
    };



    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(customId);
        dest.writeInt(idRequest);
        dest.writeInt(errorCode);
        // A boolean is sent as one byte: 1 for true and 0 for false.
        dest.writeByte((byte) (authRefused ? 1 : 0));
    }
}
