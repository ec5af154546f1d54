/*
 * Holds one inbox message and carries it between Android components as a Parcelable. writeToParcel
 * and the Parcel constructor must write and read the fields in the same order. CREATOR is what
 * Android calls to rebuild a message, for example when a screen reads the "message" extra. Only
 * the read flag can change after construction, and compareTo orders messages newest first by their
 * sent value.
 */
package no.garvavo.diabetesdiary.messaging;

import android.os.Parcel;
import android.os.Parcelable;

public class Message implements Parcelable, Comparable<Message> {

    private String id;
    private String subject;
    private String body;
    private String payload;
    private boolean read;
    private boolean is_public;
    /**
     * Sent time in whole seconds; the inbox multiplies it by 1000 to get epoch milliseconds.
     */
    private int sent;
    private boolean push;

    /**
     * Copies every field, so changing the read flag on the copy leaves the source unchanged. The
     * strings are shared, which is harmless because they are immutable.
     */
    public Message(Message msg) {
        id = msg.getId();
        subject = msg.getSubject();
        body = msg.getBody();
        payload = msg.getPayload();
        read = msg.isRead();
        sent = msg.getSent();
        is_public = msg.isPublic();
        push = msg.getPush();
    }

    public Message(String id, String subject, String body, String payload, int sent, boolean read, boolean is_public, boolean push) {
        this.id = id;
        this.subject = subject;
        this.body = body;
        this.payload = payload;
        this.read = read;
        this.sent = sent;
        this.is_public = is_public;
        this.push = push;
    }

    /**
     * Reads in exactly the order writeToParcel writes; each boolean arrives as one byte, and any
     * nonzero byte means true.
     */
    public Message(Parcel in) {
        id = in.readString();
        subject = in.readString();
        body = in.readString();
        payload = in.readString();
        read = in.readByte() > 0;
        sent = in.readInt();
        is_public = in.readByte() > 0;
        push = in.readByte() > 0;
    }

    public String getId() {
        return id;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public String getPayload() {
        return payload;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isPublic() {
        return is_public;
    }

    public int getSent() {
        return sent;
    }

    public boolean getPush(){
        return push;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(subject);
        dest.writeString(body);
        dest.writeString(payload);
        // Each boolean is stored as a single byte, 1 or 0, to match the readByte() > 0 decoding in
        // the Parcel constructor.
        if (read)
            dest.writeByte((byte) 0x01);
        else
            dest.writeByte((byte) 0x00);

        dest.writeInt(sent);

        if(is_public)
            dest.writeByte((byte) 0x01);
        else
            dest.writeByte((byte) 0x00);

        //Write push-flag to parcel
        if(push)
            dest.writeByte((byte) 0x01);
        else
            dest.writeByte((byte) 0x00);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        public Message createFromParcel(Parcel _in)
        {
            Message message = new Message(_in);
            return message;
        }

        public Message[] newArray(int size)
        {
            return new Message[size];
        }
    };

    /**
     * Compares the other message's time against this one's, which reverses the natural order: with
     * sent values 200 and 100, the 200 message sorts first.
     */
    public int compareTo(Message other) { return (Integer.valueOf(other.getSent())).compareTo(getSent()); }
}
