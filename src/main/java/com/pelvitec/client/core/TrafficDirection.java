package com.pelvitec.client.core;

/**
 * Which side a traffic event belongs to and its direction; TrafficLogger fills one byte-count
 * column per value.
 */
public enum TrafficDirection {
	SERVER_IN,
	SERVER_OUT,
	CACHE_IN,
	CACHE_OUT,
	CLIENT_IN,
	CLIENT_OUT
}
