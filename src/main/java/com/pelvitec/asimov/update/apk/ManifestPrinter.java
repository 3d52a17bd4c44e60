/*
 * Turns a binary Android XML manifest into indented text XML appended to the caller's builder.
 * print reads header integers to find the string offset table and where scanning begins, jumps to
 * the first start-tag chunk, then walks start and end tag chunks, naming tags and attributes
 * through readString. Any other chunk type ends the walk.
 */
package com.pelvitec.asimov.update.apk;

/**
 * Prints manifest in human readable format
 */
public final class ManifestPrinter {

	/** Offset of the string offset table within the binary manifest. */
	private static final int HEADER = 36;

	private StringBuilder out;

	public ManifestPrinter(StringBuilder out) {
		this.out = out;
	}

	/**
	 * Little-endian read; masking each shifted byte stops sign extension, so bytes 02 01 10 00
	 * give 0x00100102, the START_TAG value.
	 */
	private static int readInt(byte[] buff, int i) {
		return ((buff[i + 3] << 24) & 0xff000000)
				| ((buff[i + 2] << 16) & 0x00ff0000)
				| ((buff[i + 1] << 8) & 0x0000ff00) | (buff[i] & 0x000000ff);
	}

	/**
	 * The table entry at HEADER + i*4 holds an offset relative to start; a negative index yields
	 * null.
	 */
	private static String readString(byte[] buff, int start, int i) {
		String value = null;
		if (i < 0) {
			value = null;
		} else {
			// i is a string index. Multiply by 4 (int size) and add.
			int realIndex = start + readInt(buff, ((i * 4) + HEADER));
			value = new String(getStringBytes(buff, realIndex));
		}
		return value;
	}

	/**
	 * The first two bytes are a little-endian character count; the characters follow as two-byte
	 * units, and only the low byte of each is kept.
	 */
	private static byte[] getStringBytes(byte[] buff, int offset) {
		int len = (buff[offset + 1] << 8 & 0xff00) | buff[offset] & 0xff;
		byte[] bytes = new byte[len];
		for (int k = 0; k < len; k++) {
			bytes[k] = buff[offset + 2 + k * 2];
		}
		return bytes;
	}

	/**
	 * Two spaces per depth level, capped at INDENT's length so deep nesting cannot overrun
	 * substring.
	 */
	private void appendLine(int depth, String lineContent) {
		int spacesToUse = Math.min(depth * 2, INDENT.length());
		String actualLine = INDENT.substring(0, spacesToUse) + lineContent;
		out.append(actualLine).append('\n');
	}

	public static int NAMESPACE_CHUNK = 0x100101;

	public static int START_TAG = 0x100102;

	public static int END_TAG = 0x100103;

	public final void print(byte[] manifestData) {
		// Already know what chunks are where.
		int stringStart = HEADER + readInt(manifestData, 4 * 4) * 4;
		// Assume start of resources is all that matters.
		int resourceIdStart = readInt(manifestData, 3 * 4);
		// Skip to first start tag. If there is none, caret stays at the start
		// of resources.
		int caret = resourceIdStart;
		// Steps four bytes at a time; stopping four short keeps readInt inside the array.
		for (int i = caret; i < (manifestData.length - 4); i += 4) {
			if (readInt(manifestData, i) == START_TAG) {
				caret = i;
				break;
			}
		}
		int depth = 0;
		while (caret < manifestData.length) {
			int chunkType = readInt(manifestData, caret);
			// The tag's name string index sits 20 bytes into both start and end tag chunks.
			int whatString = readInt(manifestData, caret + 20);
			if (chunkType == START_TAG) {
				// A start tag header is 36 bytes, followed by 20 bytes per attribute: name index
				// at +4, raw value index at +8, typed data at +16.
				int attrCount = readInt(manifestData, caret + 28);
				caret += 36;
				StringBuffer tag = new StringBuffer();
				tag.append(readString(manifestData, stringStart, whatString));
				StringBuffer attrsAll = new StringBuffer();
				for (int i = 0; i < attrCount; i++) {
					int attrNameIndex = readInt(manifestData, caret + 4);
					int attrValueIndex = readInt(manifestData, caret + 8);
					int attrResourceId = readInt(manifestData, caret + 16);
					StringBuffer attrAll = new StringBuffer();
					caret += 20;
					attrAll.append(" "
							+ readString(manifestData,
									stringStart,
									attrNameIndex)
							+ "="
							+ '"'
							+ ((attrValueIndex != -1) ? readString(manifestData,
									stringStart,
									attrValueIndex)
									: ("resourceID 0x" + Integer
											.toHexString(attrResourceId)))
							+ '"');
					attrsAll.append(attrAll);
				}
				String fullTag = '<' + tag.toString() + attrsAll.toString()
						+ '>';
				appendLine(depth, fullTag);
				depth++;
			} else {
				if (chunkType == END_TAG) {
					depth--;
					// End tag chunks are a fixed 24 bytes, so the caret moves straight to the next
					// chunk.
					caret += 24;
					String fullTag = "</"
							+ readString(manifestData, stringStart, whatString)
							+ '>';
					appendLine(depth, fullTag);
				} else {
					if (chunkType == NAMESPACE_CHUNK) {/* empty */
					}
					// Any other chunk ends the output.
					break;
				}
			}
		}
	}

	public static String INDENT = "                                             ";

}
