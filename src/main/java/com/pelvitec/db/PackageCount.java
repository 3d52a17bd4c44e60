package com.pelvitec.db;

/**
 * Package name with a count; fields are package-private, read only within com.pelvitec.db.
 */
public final class PackageCount {
    String name;
    long count;
    
    PackageCount(String name, long count) {
		this.name = name;
		this.count = count;
	}
}
