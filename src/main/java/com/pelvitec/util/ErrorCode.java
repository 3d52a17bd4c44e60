/*
 * Serializable value type for numeric error codes: a fixed set of shared public constants, each
 * wrapping one int, with equality, hash and text all taken from that int. Two instances with the
 * same value are equal and hash alike but are still distinct objects. Code that compares with ==,
 * as ServiceError does for ERROR_0, matches only the shared constant itself. New instances can
 * only be created inside this package.
 */
package com.pelvitec.util;

import java.io.Serializable;

/**
 * Java serialization brings a code back as a new object. equals still matches the constant
 * afterwards, but == does not.
 */
@SuppressWarnings("PublicInnerClass")
public final class ErrorCode implements Serializable {
	/**
	 * ServiceError's constructors that take no Done map a code to Done.OK only when this exact
	 * object is passed; any other code maps to Done.FAILED.
	 */
	public static final ErrorCode ERROR_0 = new ErrorCode(0);
	/**
	 * Values are not contiguous, so stepping through a range of ints does not line up one to one
	 * with these constants. For example, nothing lies between 110 and 200 or between 400 and 500.
	 */
	public static final ErrorCode ERROR_100 = new ErrorCode(100);
	public static final ErrorCode ERROR_101 = new ErrorCode(101);
	public static final ErrorCode ERROR_102 = new ErrorCode(102);
	public static final ErrorCode ERROR_103 = new ErrorCode(103);
	public static final ErrorCode ERROR_104 = new ErrorCode(104);
	public static final ErrorCode ERROR_105 = new ErrorCode(105);
	public static final ErrorCode ERROR_106 = new ErrorCode(106);
	public static final ErrorCode ERROR_107 = new ErrorCode(107);
	public static final ErrorCode ERROR_108 = new ErrorCode(108);
	public static final ErrorCode ERROR_109 = new ErrorCode(109);
	public static final ErrorCode ERROR_110 = new ErrorCode(110);
	public static final ErrorCode ERROR_200 = new ErrorCode(200);
	public static final ErrorCode ERROR_201 = new ErrorCode(201);
	public static final ErrorCode ERROR_202 = new ErrorCode(202);
	public static final ErrorCode ERROR_203 = new ErrorCode(203);
	public static final ErrorCode ERROR_204 = new ErrorCode(204);
	public static final ErrorCode ERROR_205 = new ErrorCode(205);
	public static final ErrorCode ERROR_206 = new ErrorCode(206);
	public static final ErrorCode ERROR_300 = new ErrorCode(300);
	public static final ErrorCode ERROR_301 = new ErrorCode(301);
	public static final ErrorCode ERROR_302 = new ErrorCode(302);
	public static final ErrorCode ERROR_303 = new ErrorCode(303);
	public static final ErrorCode ERROR_304 = new ErrorCode(304);
	public static final ErrorCode ERROR_305 = new ErrorCode(305);
	public static final ErrorCode ERROR_306 = new ErrorCode(306);
	public static final ErrorCode ERROR_307 = new ErrorCode(307);
	public static final ErrorCode ERROR_308 = new ErrorCode(308);
	public static final ErrorCode ERROR_309 = new ErrorCode(309);
	public static final ErrorCode ERROR_310 = new ErrorCode(310);
	public static final ErrorCode ERROR_311 = new ErrorCode(311);
	public static final ErrorCode ERROR_312 = new ErrorCode(312);
	public static final ErrorCode ERROR_313 = new ErrorCode(313);
	public static final ErrorCode ERROR_314 = new ErrorCode(314);
	public static final ErrorCode ERROR_315 = new ErrorCode(315);
	public static final ErrorCode ERROR_316 = new ErrorCode(316);
	public static final ErrorCode ERROR_317 = new ErrorCode(317);
	public static final ErrorCode ERROR_318 = new ErrorCode(318);
	public static final ErrorCode ERROR_319 = new ErrorCode(319);
	public static final ErrorCode ERROR_320 = new ErrorCode(320);
	public static final ErrorCode ERROR_321 = new ErrorCode(321);
	public static final ErrorCode ERROR_322 = new ErrorCode(322);
	public static final ErrorCode ERROR_323 = new ErrorCode(323);
	public static final ErrorCode ERROR_324 = new ErrorCode(324);
	public static final ErrorCode ERROR_325 = new ErrorCode(325);
	public static final ErrorCode ERROR_326 = new ErrorCode(326);
	public static final ErrorCode ERROR_327 = new ErrorCode(327);
	public static final ErrorCode ERROR_328 = new ErrorCode(328);
	public static final ErrorCode ERROR_329 = new ErrorCode(329);
	public static final ErrorCode ERROR_400 = new ErrorCode(400);
	public static final ErrorCode ERROR_500 = new ErrorCode(500);
	public static final ErrorCode ERROR_501 = new ErrorCode(501);
	public static final ErrorCode ERROR_502 = new ErrorCode(502);
	public static final ErrorCode ERROR_503 = new ErrorCode(503);
	public static final ErrorCode ERROR_504 = new ErrorCode(504);
	public static final ErrorCode ERROR_505 = new ErrorCode(505);
	public static final ErrorCode ERROR_506 = new ErrorCode(506);
	public static final ErrorCode ERROR_507 = new ErrorCode(507);
	public static final ErrorCode ERROR_508 = new ErrorCode(508);
	public static final ErrorCode ERROR_509 = new ErrorCode(509);
	public static final ErrorCode ERROR_510 = new ErrorCode(510);
	public static final ErrorCode ERROR_511 = new ErrorCode(511);
	public static final ErrorCode ERROR_512 = new ErrorCode(512);
	public static final ErrorCode ERROR_1000 = new ErrorCode(1000);
	public static final ErrorCode ERROR_1001 = new ErrorCode(1001);
	public static final ErrorCode ERROR_1002 = new ErrorCode(1002);
	public static final ErrorCode ERROR_1003 = new ErrorCode(1003);
	public static final ErrorCode ERROR_1004 = new ErrorCode(1004);
	public static final ErrorCode ERROR_1005 = new ErrorCode(1005);
	/**
	 * 1006 and 1007 have no constant, so ERROR_1008 follows ERROR_1005 directly.
	 */
	public static final ErrorCode ERROR_1008 = new ErrorCode(1008);
	public static final ErrorCode ERROR_1011 = new ErrorCode(1011);
	public static final ErrorCode ERROR_1014 = new ErrorCode(1014);
	public static final ErrorCode ERROR_1015 = new ErrorCode(1015);
	public static final ErrorCode ERROR_1016 = new ErrorCode(1016);
	public static final ErrorCode ERROR_1020 = new ErrorCode(1020);
	public static final ErrorCode ERROR_1023 = new ErrorCode(1023);
	public static final ErrorCode ERROR_1024 = new ErrorCode(1024);
	public static final ErrorCode ERROR_1036 = new ErrorCode(1036);
	public static final ErrorCode ERROR_1037 = new ErrorCode(1037);
	public static final ErrorCode ERROR_1038 = new ErrorCode(1038);
	public static final ErrorCode ERROR_1039 = new ErrorCode(1039);
	public static final ErrorCode ERROR_1040 = new ErrorCode(1040);
	public static final ErrorCode ERROR_1050 = new ErrorCode(1050);
	public static final ErrorCode ERROR_2000 = new ErrorCode(2000);
	public static final ErrorCode ERROR_2010 = new ErrorCode(2010);
	public static final ErrorCode ERROR_2011 = new ErrorCode(2011);
	public static final ErrorCode ERROR_2012 = new ErrorCode(2012);
	public static final ErrorCode ERROR_2013 = new ErrorCode(2013);
	public static final ErrorCode ERROR_2014 = new ErrorCode(2014);
	public static final ErrorCode ERROR_2015 = new ErrorCode(2015);
	public static final ErrorCode ERROR_2016 = new ErrorCode(2016);
	public static final ErrorCode ERROR_2017 = new ErrorCode(2017);
	public static final ErrorCode ERROR_2099 = new ErrorCode(2099);
	public static final ErrorCode ERROR_2100 = new ErrorCode(2100);
	public static final ErrorCode ERROR_2101 = new ErrorCode(2101);
	public static final ErrorCode ERROR_2102 = new ErrorCode(2102);
	public static final ErrorCode ERROR_2103 = new ErrorCode(2103);
	public static final ErrorCode ERROR_2105 = new ErrorCode(2105);
	public static final ErrorCode ERROR_2106 = new ErrorCode(2106);
	public static final ErrorCode ERROR_2107 = new ErrorCode(2107);
	public static final ErrorCode ERROR_2108 = new ErrorCode(2108);
	public static final ErrorCode ERROR_2109 = new ErrorCode(2109);
	public static final ErrorCode ERROR_2110 = new ErrorCode(2110);
	public static final ErrorCode ERROR_2111 = new ErrorCode(2111);
	public static final ErrorCode ERROR_2112 = new ErrorCode(2112);
	public static final ErrorCode ERROR_2113 = new ErrorCode(2113);
	public static final ErrorCode ERROR_2114 = new ErrorCode(2114);
	public static final ErrorCode ERROR_2115 = new ErrorCode(2115);
	public static final ErrorCode ERROR_2199 = new ErrorCode(2199);
	public static final ErrorCode ERROR_2200 = new ErrorCode(2200);
	public static final ErrorCode ERROR_2221 = new ErrorCode(2221);
	public static final ErrorCode ERROR_2240 = new ErrorCode(2240);
	public static final ErrorCode ERROR_2241 = new ErrorCode(2241);
	public static final ErrorCode ERROR_2242 = new ErrorCode(2242);
	public static final ErrorCode ERROR_2243 = new ErrorCode(2243);
	public static final ErrorCode ERROR_2261 = new ErrorCode(2261);
	public static final ErrorCode ERROR_2320 = new ErrorCode(2320);
	public static final ErrorCode ERROR_2321 = new ErrorCode(2321);
	public static final ErrorCode ERROR_2322 = new ErrorCode(2322);
	public static final ErrorCode ERROR_2323 = new ErrorCode(2323);
	public static final ErrorCode ERROR_2361 = new ErrorCode(2361);
	public static final ErrorCode ERROR_2362 = new ErrorCode(2362);
	public static final ErrorCode ERROR_2363 = new ErrorCode(2363);
	public static final ErrorCode ERROR_2364 = new ErrorCode(2364);
	public static final ErrorCode ERROR_2431 = new ErrorCode(2431);
	public static final ErrorCode ERROR_2432 = new ErrorCode(2432);
	public static final ErrorCode ERROR_2433 = new ErrorCode(2433);
	public static final ErrorCode ERROR_2451 = new ErrorCode(2451);
	public static final ErrorCode ERROR_2601 = new ErrorCode(2601);
	public static final ErrorCode ERROR_2781 = new ErrorCode(2781);
	public static final ErrorCode ERROR_2782 = new ErrorCode(2782);
	public static final ErrorCode ERROR_2801 = new ErrorCode(2801);
	public static final ErrorCode ERROR_2802 = new ErrorCode(2802);
	public static final ErrorCode ERROR_2803 = new ErrorCode(2803);
	public static final ErrorCode ERROR_3000 = new ErrorCode(3000);
	public static final ErrorCode ERROR_3001 = new ErrorCode(3001);
	public static final ErrorCode ERROR_3002 = new ErrorCode(3002);
	public static final ErrorCode ERROR_3003 = new ErrorCode(3003);
	public static final ErrorCode ERROR_3004 = new ErrorCode(3004);
	public static final ErrorCode ERROR_3005 = new ErrorCode(3005);
	public static final ErrorCode ERROR_3006 = new ErrorCode(3006);
	public static final ErrorCode ERROR_3100 = new ErrorCode(3100);
	public static final ErrorCode ERROR_4001 = new ErrorCode(4001);
	public static final ErrorCode ERROR_4002 = new ErrorCode(4002);
	public static final ErrorCode ERROR_5001 = new ErrorCode(5001);
	public static final ErrorCode ERROR_5002 = new ErrorCode(5002);
	public static final ErrorCode ERROR_5003 = new ErrorCode(5003);
	public static final ErrorCode ERROR_6001 = new ErrorCode(6001);
	public static final ErrorCode ERROR_6002 = new ErrorCode(6002);
	public static final ErrorCode ERROR_6003 = new ErrorCode(6003);
	public static final ErrorCode ERROR_6004 = new ErrorCode(6004);
	public static final ErrorCode ERROR_6005 = new ErrorCode(6005);
	public static final ErrorCode ERROR_6006 = new ErrorCode(6006);
	public static final ErrorCode ERROR_6007 = new ErrorCode(6007);
	public static final ErrorCode ERROR_6008 = new ErrorCode(6008);
	public static final ErrorCode ERROR_6009 = new ErrorCode(6009);
	public static final ErrorCode ERROR_6010 = new ErrorCode(6010);
	public static final ErrorCode ERROR_6011 = new ErrorCode(6011);
	public static final ErrorCode ERROR_6012 = new ErrorCode(6012);
	public static final ErrorCode ERROR_6013 = new ErrorCode(6013);
	public static final ErrorCode ERROR_6014 = new ErrorCode(6014);
	public static final ErrorCode ERROR_6015 = new ErrorCode(6015);
	public static final ErrorCode ERROR_6016 = new ErrorCode(6016);
	public static final ErrorCode ERROR_6017 = new ErrorCode(6017);
	public static final ErrorCode ERROR_6018 = new ErrorCode(6018);
	public static final ErrorCode ERROR_6019 = new ErrorCode(6019);
	public static final ErrorCode ERROR_6020 = new ErrorCode(6020);
	public static final ErrorCode ERROR_7001 = new ErrorCode(7001);
	public static final ErrorCode ERROR_7002 = new ErrorCode(7002);
	public static final ErrorCode ERROR_7003 = new ErrorCode(7003);
	public static final ErrorCode ERROR_7004 = new ErrorCode(7004);
	public static final ErrorCode ERROR_7005 = new ErrorCode(7005);
	public static final ErrorCode ERROR_8001 = new ErrorCode(8001);
	public static final ErrorCode ERROR_9001 = new ErrorCode(9001);
	public static final ErrorCode ERROR_10001 = new ErrorCode(10001);
	public static final ErrorCode ERROR_11001 = new ErrorCode(11001);
	/**
	 * The largest value here is 12001, well within int range, so hashCode and toString work on it
	 * unchanged.
	 */
	public static final ErrorCode ERROR_12001 = new ErrorCode(12001);

	/**
	 * equals and hashCode both read this field. It must not change while an instance sits in a
	 * hash-based collection or is compared with the constants, yet it is not final and is visible
	 * across this package.
	 */
	int value;

	/**
	 * Package-private, so outside code uses the constants. An instance built here with 100 equals
	 * ERROR_100 but is not == to it.
	 */
	ErrorCode(int value) {
		this.value = value;
	}

	/**
	 * Same int that equals, hashCode and toString use, e.g. 0 for ERROR_0.
	 */
	public int getValue() {
		return value;
	}

	/**
	 * instanceof also rejects null, so equals(null) is false. ERROR_101.equals(new ErrorCode(101))
	 * is true.
	 */
	public boolean equals(Object other) {
		return (other instanceof ErrorCode) && (((ErrorCode) other).value == value);
	}

	/**
	 * Returns the value itself, so ERROR_2101 hashes to 2101. This stays consistent with equals
	 * because equal objects share a value.
	 */
	public int hashCode() {
		return value;
	}

	/**
	 * Decimal text of the value, e.g. "2101". ServiceError.appendTo relies on this when it appends
	 * the code.
	 */
	public String toString() {
		return Integer.toString(value);
	}

}
