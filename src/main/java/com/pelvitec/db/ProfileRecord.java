package com.pelvitec.db;

/**
 * Data holder written in batches through storeProfiles with traffic logs.
 */
final class ProfileRecord {
	long startTime;
	long endTime;
	int count1;
	int count2;
	int count3;
	int count4;
	String name;
	int code1;
	int code2;
	int code3;
	TriState locationA;
	TriState locationB;
	String label;
	int level1;
	int level2;
}
