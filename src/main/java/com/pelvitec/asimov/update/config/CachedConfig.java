package com.pelvitec.asimov.update.config;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Cached settings which are read once and then provided upon demand.
 */
public final class CachedConfig extends AbstractTimeoutSource implements
		ConfigListener {

	/**
	 * Current configuration source represented by the corresponding cached
	 * instance.
	 */
	private TimeoutSource source;

	/**
	 * Determines the status of SMS push messages.
	 */
	private boolean smsPushEnabled;

	/**
	 * The period (in minutes) since the last data activity before the client
	 * can assume the connection is closed.
	 */
	private long dataTimeout;

	/**
	 * The period of time between polls for upgrade packages. This is in units
	 * of minutes.
	 */
	private long pollInterval;

	/**
	 * The URL used to determine if upgrade packages are available.
	 */
	private String uri;

	/**
	 * Boolean flag which controls whether polling for upgrades is enabled.
	 */
	private boolean pollingEnabled;

	/**
	 * Boolean flag which controls whether or not we should even attempt to
	 * upgrade while roaming.
	 */
	private boolean upgradeInRoaming;

	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	/**
	 * Constructs a new cached instance for the specified data source.
	 * 
	 * @param source
	 *            Current configuration source.
	 */
	CachedConfig(final TimeoutSource source) {
		this.source = source;
		// sync state with source settings
		lock.writeLock().lock();
		try {
			pollInterval = source.getPollIntervalMinutes();
			uri = source.getUpgradeUrl();
			smsPushEnabled = source.isSmsPushEnabled();
			dataTimeout = source.getDataActivityTimeoutMinutes();
			pollingEnabled = source.isPollingEnabled();
			upgradeInRoaming = source.isUpgradeInRoaming();
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final long getPollIntervalMinutes() {
		lock.readLock().lock();
		try {
			return pollInterval;
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String getUpgradeUrl() {
		lock.readLock().lock();
		try {
			return uri;
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean isSmsPushEnabled() {
		lock.readLock().lock();
		try {
			return smsPushEnabled;
		} finally {
			lock.readLock().unlock();
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final long getDataActivityTimeoutMinutes() {
		lock.readLock().lock();
		try {
			return dataTimeout;
		} finally {
			lock.readLock().unlock();
		}

	}

	@Override
	public final boolean isPollingEnabled() {
		lock.readLock().lock();
		try {
			return pollingEnabled;
		} finally {
			lock.readLock().unlock();
		}
	}

	@Override
	public final boolean isUpgradeInRoaming() {
		lock.readLock().lock();
		try {
			return upgradeInRoaming;
		} finally {
			lock.readLock().unlock();
		}
	}
}
