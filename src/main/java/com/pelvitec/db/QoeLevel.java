/*
 * Three quality levels that TrafficReportStore passes to queryQoeInfos.
 */
package com.pelvitec.db;

public  enum QoeLevel {
	LV1,
	LV2,
	LV3
};
