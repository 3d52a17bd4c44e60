package com.pelvitec.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java serialization of the settings file's content.
 */
public final class SerializationUtil {
	private SerializationUtil() {
	}

	public static Object read(ObjectInputStream in) throws IOException {
		try {
			return in.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
	}

	public static void write(Object o, ObjectOutputStream out) throws IOException {
		out.writeObject(o);
		out.flush();
	}
}
