package com.pelvitec.asimov.ocengine.qoe;

import com.pelvitec.asimov.ocengine.OCEngine;
import com.pelvitec.asimov.ocengine.datacontrol.NetworkType;
import com.pelvitec.crypto.TaggedLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Callable;

// 1. Resolve Host to IP address using DNS query and get network performance data: DNS RRT, and DNS Pkg loss
// 2. Make Socket Connect to Server IP on port 443, and get network performance data: Connect RRT, Connect Pkt Loss
class HostProbe implements Callable {

	private static final TaggedLogger LOG = TaggedLogger
			.getInstance(HostProbe.class);
	private String host;
	private InetAddress address;
	private NetworkType networkType;

	public HostProbe(String host, NetworkType type) {
		this.host = host;
		this.networkType = type;
	}

	/**
	 * Returns the lookup time in ms, or 9999000 on failure. Sets address on success, and
	 * tcpConnect needs it.
	 */
	private int dnsQuery() {

		LOG.debug("dnsQueryDetect, host:" + host);
		// 9999000 marks a failed lookup
		int duration = 9999000;
		try {
			long start = System.nanoTime() / 1000000;
			address = InetAddress.getByName(host);
			long end = System.nanoTime() / 1000000;
			duration = (int) (end - start);
		} catch (UnknownHostException e) {
			LOG.info("UnknownHostException in DNS request");
		} catch (Exception e1) {
			LOG.info("other exception in DNS request");
		}
		LOG.debug("finishe dnsQueryDetect, host:" + host + ",duration:"
				+ duration);
		return duration;
	}

	/**
	 * Connects once to port 443 with a 1000 ms timeout. Returns the time in ms, or 9999000 if
	 * there is no address or the connect fails.
	 */
	private int tcpConnect() {
		// 9999000 marks a failed connect
		int duration = 9999000;
		if (address != null) {
			Socket svrSocket = null;
			try {
				svrSocket = SocketChannel.open().socket();
				// A socket that fails protection is still used. Only a warning is logged.
				if (!OCEngine.protectFD(svrSocket)) {
					LOG.warn("faile to protect socket");
				}
				long start = System.nanoTime() / 1000000;
				svrSocket.connect(new InetSocketAddress(address, 443), 1000);

				long end = System.nanoTime() / 1000000;
				LOG.trace("connected to " + host);
				duration = (int) (end - start);
			} catch (SocketTimeoutException stme) {
				LOG.info("Socket Timed Out exception when connect host:" + host);
			} catch (java.io.IOException ioe) {
				LOG.info("IO Exception  when connect host:" + host);
			} catch (Exception genex) {
				LOG.info("Exception from SocketConnect Ping count " + " when connect host:" + host);
			} finally {
				if (svrSocket != null) {
					try {
						svrSocket.close();
					} catch (java.io.IOException ioc) {
						ioc.printStackTrace();
					}
				}
			}
		}
		LOG.debug("finishe tcpConnectDetect, host:" + host + ",duration:"
				+ duration);

		return duration;
	}

	@Override
	public Object call() {
		LOG.debug("start Host connection detect, host:" + host);
		int dnsRtt = dnsQuery();
		QoeResult result = null;
		// DNS Lookup
		if (dnsRtt >= 9999000) {
			LOG.debug("dns query failed");
			result = new QoeResult(host, 1, 1, -1,
					networkType);
		} else {
			int totalRTT = 0;
			int successRequestCount = 0;
			int errorRequestCount = 0;
			// the DNS query counts as one sample: a slow one as a loss,
			// otherwise as a success with its RTT
			if (dnsRtt > 1000) {
				LOG.debug("dns query pl");
				errorRequestCount = 1;
				successRequestCount = 0;
			} else {
				successRequestCount = 1;
				errorRequestCount = 0;
				totalRTT = dnsRtt;
			}

			// Connection Pkt Loss, total retry 5 times, client connect timeout:
			// 1000 ms
			int retryNum = 5;
			for (int i = 0; i < retryNum; i++) {
				int connRTT = tcpConnect();
				// A failed connect returns 9999000, so it also lands here as a loss.
				if (connRTT > 1000) {
					errorRequestCount++;
					LOG.debug("connect pl");
				} else {
					successRequestCount++;
					totalRTT += connRTT;
				}

			}
			// The average covers successful samples only. For example, DNS 40 ms with connects 60,
			// 70, failed, 80, 90 gives 340 / 5 = 68 ms. That is 6 samples with 1 loss.
			int avgRtt = -1;
			if (successRequestCount > 0) {
				avgRtt = (int) (1.0 * totalRTT / successRequestCount);
			}

			// sampleSize is always 6 here: 1 DNS sample plus 5 connects.
			result = new QoeResult(host, successRequestCount
					+ errorRequestCount, errorRequestCount, avgRtt, networkType);
			LOG.debug("detected qoe:" + result.toString());
		}

		return result;
	}
}
