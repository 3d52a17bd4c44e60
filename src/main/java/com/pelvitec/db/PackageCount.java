package com.pelvitec.db;

/**
 * Package name with a count; fields are package-private, read only within com.pelvitec.db.
 */
public final class PackageCount {
    String name;
    int count;
    
    PackageCount(String name, int count) {
		this.name = name;
		this.count = count;
	}
}
