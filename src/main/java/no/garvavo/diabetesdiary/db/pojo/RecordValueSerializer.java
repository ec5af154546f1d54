/*
 * Converts a value to and from bytes with Java object serialization, so it can be kept as a blob.
 * Everything reachable from the object must be Serializable, or writeObject throws
 * NotSerializableException.
 */
package no.garvavo.diabetesdiary.db.pojo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class RecordValueSerializer {

    public static byte[] getValueSerialized(Object o) throws IOException{
        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        ObjectOutputStream out = new ObjectOutputStream(bout);
        out.writeObject(o);
        return bout.toByteArray();
    }
    public static Object setValueDeserialized(byte[] array) throws IOException, ClassNotFoundException{
        ByteArrayInputStream bin = new ByteArrayInputStream(array);
        ObjectInputStream in = new ObjectInputStream(bin);
        // The class of the object read must be loadable here, or ClassNotFoundException is thrown.
        return (Object) in.readObject();
    }
}
