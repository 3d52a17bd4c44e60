package com.pelvitec.client.transport;

import com.pelvitec.client.core.AppContext;
import com.pelvitec.crypto.Logger;
import com.pelvitec.io.PacketAddress;
import com.pelvitec.util.IntKeyedMap;
import com.pelvitec.util.SerializationUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Reads and writes the transport settings files.
 */
public class SettingsFileStore {
    private static final Logger LOG = Logger.getLogger(SettingsFileStore.class);

    public static long addressToLong(final PacketAddress address) {
	byte[] addressBytes = address.toBytes();

	// An address that is not exactly 8 bytes maps to 0, so 0 cannot tell a bad address from a real
	// zero.
	if (addressBytes.length != 8) {
	    if (Logger.isWarnEnabled()) {
		LOG.warn("Incorrect 7TP address length " + addressBytes.length);
	    }
	    return 0L;
	}

	ByteBuffer buffer = ByteBuffer.allocate(8);

	buffer.put(addressBytes);
	((Buffer) buffer).flip();

	// Big-endian by default: bytes 00 00 00 00 00 00 00 01 give 1.
	return buffer.getLong();
    }

    static IntKeyedMap load(final String id) {
	File propfile = new File(getSettingsDir(), id);

	if (!propfile.exists()) {
	    return new IntKeyedMap();
	}

	if (Logger.isDebugEnabled()) {
	    LOG.debug("Loading properties from file: " + propfile.getAbsolutePath());
	}

	ObjectInputStream oin = null;
	FileInputStream fin = null;
	try {
	    fin = new FileInputStream(propfile);
	    oin = new ObjectInputStream(fin);

	    return (IntKeyedMap) SerializationUtil.read(oin);
	} catch (IOException e) {
	    if (Logger.isDebugEnabled()) {
		LOG.debug("Error loading properties", e);
	    }
	    // A corrupt file is treated like a missing one. Exceptions other than IOException
	    // propagate unchanged.
	    return new IntKeyedMap();
	} catch (Exception e) {
	    throw sneakyThrow(e);
	} finally {
	    if (oin != null) {
		try {
		    oin.close();
		} catch (IOException e) {
		}
	    } else if (fin != null) {
		try {
		    fin.close();
		} catch (IOException e) {
		}
	    }
	}
    }

    private static final File getSettingsDir() {
	// The data-dir string is joined here without a separator.
	File folder = new File(AppContext.getDataDir() + "transport_settings");
	if (!folder.exists()) {
	    folder.mkdirs();
	}
	return folder;
    }

    public static final String getFileName(String address, int index) {
	// For example, address "A" with index 0 gives "transport.A.0.z7m".
	return "transport." + address + "." + index + ".z7m";
    }

    static void save(IntKeyedMap props, String id) {
	File propfile = new File(getSettingsDir(), id);

	ObjectOutputStream oout = null;
	try {
	    // This overwrites the whole file. An IOException is only logged, and the caller is not
	    // told.
	    oout = new ObjectOutputStream(new FileOutputStream(propfile));

	    SerializationUtil.write(props, oout);
	} catch (IOException e) {
	    if (Logger.isErrorEnabled()) {
		LOG.error("Error saving properties", e);
	    }
	} catch (Exception e) {
	    throw sneakyThrow(e);
	} finally {
	    if (oout != null)
		try {
		    oout.close();
		} catch (IOException e) {
		}
	}
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
	// This never returns. The return type lets callers write "throw sneakyThrow(e)" so the
	// compiler sees the path end.
	throw (T) thrown;
    }
}
