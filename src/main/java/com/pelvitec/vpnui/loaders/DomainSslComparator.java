/*
 * Orders SSL domain entries by their domain string with String.compareTo. This is case-sensitive,
 * so "B.com" sorts before "a.com".
 */
package com.pelvitec.vpnui.loaders;

import com.pelvitec.asimov.ocengine.common.DomainSSLInfo;

import java.util.Comparator;

final class DomainSslComparator implements Comparator
{
	// Sorts domains alphabetically
	@Override
	public final int compare(Object arg0, Object arg1)
	{
		final DomainSSLInfo first = (DomainSSLInfo) arg0;
		final DomainSSLInfo second = (DomainSSLInfo) arg1;

		return first.domain.compareTo(second.domain);
	}

}
