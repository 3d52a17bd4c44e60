/*
 * Collects the four key attributes of a "manifest" element from a SAX parse, leaving any that are
 * absent as null; build() then wraps whatever was recorded in an ApkParser.
 */
package com.pelvitec.asimov.update.apk;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

final class ManifestHandler extends DefaultHandler {

	String sharedUserId;

	String packageName;

	String versionCode;

	String versionName;

	ManifestHandler() {

	}

	final ApkParser build() {
		return new ApkParser(packageName, versionCode, versionName, sharedUserId);
	}

	@Override
	public final void startElement(String uri,
			String localName,
			String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// Matches on the local name, so a prefixed manifest tag also counts; a second manifest
		// element would overwrite the earlier values.
		if (localName.equals("manifest")) {
			packageName = attributes.getValue("package");
			versionCode = attributes.getValue("versionCode");
			versionName = attributes.getValue("versionName");
			sharedUserId = attributes.getValue("sharedUserId");
		}
	}
}
