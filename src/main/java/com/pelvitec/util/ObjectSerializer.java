package com.pelvitec.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Wire codec of message bodies. Each value is a type tag byte followed by its big-endian data:
 * null, Boolean, Byte, Short, Integer, Long, String (int length + UTF-8), byte[] (int length +
 * bytes), List (int count + values), IntKeyedMap (int count + int key and value per entry, in
 * index order). Any other Serializable value travels as Java serialization (int length + bytes),
 * and is read back only where its classes are of java.lang, java.util or this app.
 * A map subclass is read back as a plain IntKeyedMap.
 */
public final class ObjectSerializer {

    private static final int T_NULL = 0;
    private static final int T_BOOLEAN = 1;
    private static final int T_BYTE = 2;
    private static final int T_SHORT = 3;
    private static final int T_INT = 4;
    private static final int T_LONG = 5;
    private static final int T_STRING = 6;
    private static final int T_BYTES = 7;
    private static final int T_LIST = 8;
    private static final int T_MAP = 9;
    private static final int T_SERIALIZED = 10;

    private ObjectSerializer() {
    }

    public static byte[] serialize(Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        write(value, out);
        out.flush();
        return bytes.toByteArray();
    }

    public static Object deserialize(byte[] data) throws IOException {
        return deserialize(new ByteArrayInputStream(data));
    }

    public static Object deserialize(InputStream in) throws IOException {
        return read(new DataInputStream(in));
    }

    private static void write(Object value, DataOutputStream out) throws IOException {
        if (value == null) {
            out.writeByte(T_NULL);
        } else if (value instanceof Boolean) {
            out.writeByte(T_BOOLEAN);
            out.writeBoolean(((Boolean) value).booleanValue());
        } else if (value instanceof Byte) {
            out.writeByte(T_BYTE);
            out.writeByte(((Byte) value).byteValue());
        } else if (value instanceof Short) {
            out.writeByte(T_SHORT);
            out.writeShort(((Short) value).shortValue());
        } else if (value instanceof Integer) {
            out.writeByte(T_INT);
            out.writeInt(((Integer) value).intValue());
        } else if (value instanceof Long) {
            out.writeByte(T_LONG);
            out.writeLong(((Long) value).longValue());
        } else if (value instanceof String) {
            byte[] s = ((String) value).getBytes("UTF-8");
            out.writeByte(T_STRING);
            out.writeInt(s.length);
            out.write(s);
        } else if (value instanceof byte[]) {
            byte[] b = (byte[]) value;
            out.writeByte(T_BYTES);
            out.writeInt(b.length);
            out.write(b);
        } else if (value instanceof List) {
            List list = (List) value;
            out.writeByte(T_LIST);
            out.writeInt(list.size());
            for (int i = 0; i < list.size(); i++) {
                write(list.get(i), out);
            }
        } else if (value instanceof IntKeyedMap) {
            IntKeyedMap map = (IntKeyedMap) value;
            out.writeByte(T_MAP);
            out.writeInt(map.size());
            for (int i = 0; i < map.size(); i++) {
                out.writeInt(map.keyAt(i));
                write(map.valueAt(i), out);
            }
        } else if (value instanceof Serializable) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream oout = new ObjectOutputStream(bytes);
            oout.writeObject(value);
            oout.close();
            byte[] b = bytes.toByteArray();
            out.writeByte(T_SERIALIZED);
            out.writeInt(b.length);
            out.write(b);
        } else {
            throw new IOException("cannot serialize " + value.getClass().getName());
        }
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            throw new IOException("negative length " + length);
        }
        byte[] b = new byte[length];
        in.readFully(b);
        return b;
    }

    private static Object read(DataInputStream in) throws IOException {
        int tag = in.readUnsignedByte();
        switch (tag) {
        case T_NULL:
            return null;
        case T_BOOLEAN:
            return Boolean.valueOf(in.readBoolean());
        case T_BYTE:
            return Byte.valueOf(in.readByte());
        case T_SHORT:
            return Short.valueOf(in.readShort());
        case T_INT:
            return Integer.valueOf(in.readInt());
        case T_LONG:
            return Long.valueOf(in.readLong());
        case T_STRING:
            return new String(readBytes(in), "UTF-8");
        case T_BYTES:
            return readBytes(in);
        case T_LIST: {
            int count = in.readInt();
            List list = new ArrayList(Math.max(0, Math.min(count, 1024)));
            for (int i = 0; i < count; i++) {
                list.add(read(in));
            }
            return list;
        }
        case T_MAP: {
            int count = in.readInt();
            IntKeyedMap map = new IntKeyedMap();
            for (int i = 0; i < count; i++) {
                int key = in.readInt();
                map.put(key, read(in));
            }
            return map;
        }
        case T_SERIALIZED: {
            ObjectInputStream oin = new ObjectInputStream(new ByteArrayInputStream(readBytes(in))) {
                // Only value classes of java.lang, java.util and this app, and arrays of them or of
                // primitives, are read back; any other class in the stream is refused.
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    String name = desc.getName().replaceFirst("^\\[+L?", "");
                    if (name.length() > 1 && !name.startsWith("java.lang.") && !name.startsWith("java.util.")
                            && !name.startsWith("com.pelvitec.")) {
                        throw new InvalidClassException(desc.getName(), "not a message value class");
                    }
                    return super.resolveClass(desc);
                }
            };
            try {
                return oin.readObject();
            } catch (ClassNotFoundException e) {
                throw new IOException("unknown class: " + e.getMessage());
            } finally {
                oin.close();
            }
        }
        default:
            throw new IOException("unknown type tag " + tag);
        }
    }
}
