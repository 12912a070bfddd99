package CaltaNix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class NamedValue {

    private String key;
    private String value;

    public NamedValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public static NamedValue fromBytes(byte[] data) {
        String key;
        String value;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(bais);
            key = input.readUTF();
            value = input.readUTF();
            input.close();
            bais.close();
        } catch (IOException ex) {
            return null;
        }
        return new NamedValue(key, value);
    }

    public final byte[] toBytes() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(baos);
            output.writeUTF(key);
            output.writeUTF(value);
            output.flush();
            byte[] data = baos.toByteArray();
            output.close();
            baos.close();
            return data;
        } catch (IOException ex) {
            return null;
        }
    }

    public final String getKey() {
        return key;
    }

    public final String getValue() {
        return value;
    }

    public final String toString() {
        return value;
    }

}
