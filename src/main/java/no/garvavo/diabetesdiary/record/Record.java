package no.garvavo.diabetesdiary.record;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Base for record data. 
 * 
 *  The main thing we record is time offset and ID, 
 *  the base class for each specific record has fields 
 *  for the different data. 
 */
public abstract class Record implements Serializable {
    /**
     * Changing this makes previously serialized records fail to deserialize.
     */
    private static final long serialVersionUID = -5721853344914643518L;

    /**
     * Store the record time as seconds from January 1, 1970 (UTC).
     */
    public int secs; // Date in seconds, GMT timezone and UNIX epoch
    /**
     * Never null after construction, since subclass equals methods call comments.equals.
     */
    public String comments;
    /**
     * Seconds; 0 until set.
     */
    private int mLastModified = 0;
    private boolean mDeleted = false;
    private boolean mReadOnly = false;
    private RecordID mId;

    private String mServerKey;

    /**
     * Sync state with the Diani server: its id of the record (0 while it has none, -1 after a
     * failed upload), the source of the value, the UTC offset of secs in minutes and the time of
     * the last upload in seconds.
     */
    private int mDianiId = 0;
    private Integer mSourceType;
    private int mOffsetMinutes = 0;
    private int mLastUpload = 0;

    protected Record(int secs, String comment) {
        this.secs = secs;
        // A null comment becomes "" so equals and hashCode can dereference it.
        this.comments = comment == null ? "" : comment;
    }

    protected Record(int secs) {
        this(secs, "");
    }

    protected Record( Calendar c ) {
        // Millis are truncated toward zero: 1500 ms gives 1 s and -1500 ms gives -1 s. The result
        // must fit an int.
        this((int) (c.getTimeInMillis() / 1000));
    }

    public int getLastModified() {
        return mLastModified;
    }

    public void setLastModified( int seconds ) {
        mLastModified = seconds;
    }

    public boolean getMarkedAsDeleted() {
        return mDeleted;
    }

    public void setMarkedAsDeleted( boolean deleted ) {
        mDeleted = deleted;
    }

    public boolean getValueReadOnly() {
        return mReadOnly;
    }

    public void setValueReadOnly( boolean valueReadOnly ) {
        mReadOnly = valueReadOnly;
    }

    public String formatDateTime( String format ) {
        // Cast to long before multiplying, or seconds × 1000 overflows int.
        Date date = new Date( (long) secs * 1000 );
        // Uses the default locale. An invalid pattern throws IllegalArgumentException.
        DateFormat f = new SimpleDateFormat( format );
        TimeZone utc = TimeZone.getTimeZone( "UTC" );
        if( utc != null ) {
            f.setTimeZone( utc );  // show as UTC
        }
        return f.format( date );
    }

    public RecordID getID() {
        return mId;
    }

    public void setID( RecordID id ) {
        mId = id;
    }

    /**
     *
     * @return The key as set from the server.
     */
    public String getServerKey() {
        return mServerKey;
    }

    /**
     * Store the key from the server in this object.
     */
    public void setServerKey(String serverKey) { mServerKey = serverKey; }

    public int getDianiId() { return mDianiId; }

    public void setDianiId(int dianiId) { mDianiId = dianiId; }

    public Integer getSourceType() { return mSourceType; }

    public void setSourceType(Integer sourceType) { mSourceType = sourceType; }

    public int getOffsetMinutes() { return mOffsetMinutes; }

    public void setOffsetMinutes(int offsetMinutes) { mOffsetMinutes = offsetMinutes; }

    public int getLastUpload() { return mLastUpload; }

    public void setLastUpload(int seconds) { mLastUpload = seconds; }

    /**
     * Each subclass decides which base fields its copy keeps.
     */
    abstract public Record copyOf();
}
