package com.pelvitec.asimov.update.apk;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class ApkParser {
	/**
	 * Contains the version string for the package being described by this
	 * manifest.
	 */
	public final String versionName;

	/**
	 * The package version code, as found in the manifest.
	 */
	public final String versionCode;

	/**
	 * Contains the fully qualified name (FQN) of the package being described by
	 * this manifest.
	 */
	public final String packageName;
	/**
	 * This is the raw, un-mapped value of the sharedUserId attribute of the
	 * package, if defined.
	 */
	public final String sharedUserId;

	ApkParser(String packageName, String versionCode, String versionName,
			String sharedUserId) {
		this.packageName = packageName;
		this.versionCode = versionCode;
		this.versionName = versionName;
		this.sharedUserId = sharedUserId;
	}

	/**
	 * Parses the APK manifest, reading out key attributes that are useful for
	 * the Installer.
	 * 
	 * @param uri
	 *            URI to the file system location where the APK archive
	 *            resides.
	 * @return Descriptor of the key attributes found in the APK manifest.
	 * @throws IOException
	 *             Thrown when the manifest extraction fails.
	 * @throws SAXException
	 *             Thrown when the manifest parsing fails.
	 */
	public static ApkParser parse(Uri uri) throws IOException, SAXException {
		// We need the jar URL and the entry to access the package manifest.
		JarFile jar = new JarFile(uri.getPath());
		byte[] manifestData = null;
		try {
			// Extract the package manifest entry, and read it in.
			JarEntry jarEntry = jar.getJarEntry(AndroidManifest);
			InputStream in = jar.getInputStream(jarEntry);
			try {
				byte[] oneChunk = new byte[CHUNK_SIZE];
				int bytesRead;
				while ((bytesRead = in.read(oneChunk)) != -1) {
					byte[] tmp = new byte[(manifestData != null ? manifestData.length
							: 0) + bytesRead];
					if (manifestData != null) {
						System.arraycopy(manifestData, 0, tmp, 0, manifestData.length);
					}
					System.arraycopy(oneChunk, 0, tmp,
							manifestData != null ? manifestData.length : 0, bytesRead);
					manifestData = tmp;
				}
			} finally {
				in.close();
			}
		} finally {
			jar.close();
		}

		// We have the complete document as bytes, and can now convert it to a
		// String.
		StringBuilder buffer = new StringBuilder();
		new ManifestPrinter(buffer).print(manifestData);
		String manifest = buffer.toString();
		ManifestHandler handler = new ManifestHandler();
		// The SAX parser behind android.util.Xml.parse is native (expat) and does nothing off a
		// device; the javax one parses the same text with namespaces on, as Xml.parse does.
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(new InputSource(new StringReader(manifest)), handler);
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
		return handler.build();
	}

	private static final String AndroidManifest = "AndroidManifest.xml";

	private static final int CHUNK_SIZE = 10 * 1024;
}
