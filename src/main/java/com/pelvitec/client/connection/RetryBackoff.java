package com.pelvitec.client.connection;

import com.pelvitec.crypto.TaggedLogger;

/**
 * An implementation of the backoff strategy.
 * 
 */
public class RetryBackoff {

	private static final TaggedLogger LOG = TaggedLogger
			.getInstance(RetryBackoff.class);

	// Number of attempts at connecting
	private int attemptIndex = 0;
	// Initial maximum retries
	private int maxRetries = 0;
	// Initial timeOut in millis. Will be updated if failures happen.
	private long timeoutMs = 0;
	// List of relative times after which we can retry again.
	private long[] intervals;
	private boolean exhausted = false;

	public RetryBackoff() {
		this.reset();
	}

	/**
	 * Updates the list of maxRetries time intervals based on maximum maxRetries
	 * and timeout provided initially. Constructs the time intervals as a
	 * backoff strategy :
	 * <ol>
	 * <li> The first interval is 30 seconds, or timeout / number of retries if that
	 * is shorter, in which case all intervals are equal.</li>
	 * <li> The second interval is 30seconds + delta where delta :
	 * <code>(((2 * total timeout )/ number of retries)  - 60 seconds)/ (number of retries - 1)
	 * </code>
	 * </li>
	 * <li> All other intervals after the second : <code>intervals[n] = intervals[n - 1] + delta</code> </li>
	 * </ol> 
	 * 
	 */
	private void calculateIntervals(final int retries, final long timeout) {
		// A non-positive retry count or timeout marks the backoff exhausted and leaves the
		// previous intervals array in place.
		if (retries <= 0 || timeout <= 0) {
			exhausted = true;
		} else {
			exhausted = false;
			intervals = new long[retries];
			/*
			 * Special case for a maxRetries of 1, just use the timeout
			 */
			if (retries == 1) {
				intervals[0] = timeout;
			} else {
				// Example with the defaults, 5 retries in 1800000 ms: max 720000, delta 165000.
				// The intervals are 30000, 195000, 360000, 525000 and 690000, which sum to the
				// full timeout.
				long maxInterval = ((timeout / retries) * 2);
				final long firstInterval = Math.min(30000L, timeout / retries);
				final long delta = (maxInterval - 2 * firstInterval) / (retries - 1);
				intervals[0] = firstInterval;
				for (int i = 1; i < retries; i++)
					intervals[i] = intervals[i - 1] + delta;

				if (LOG.isDebugEnabled()) {
					LOG.debug("Calculated connection intervals for retries="
							+ retries + ", timeout=" + timeout + "ms, diff="
							+ delta + "ms");
				}
			}
		}
	}

	/**
	 * Return next closer relative time interval based on preferences. Updates
	 * the timeout with every interval read. Updates internal attempts counter
	 * 
	 * @return Next relative time or last if list is exhausted.
	 */
	public final long nextInterval() {
		long nextInterval;
		// Past the last entry, the final interval is returned again without advancing
		// attemptIndex.
		if (attemptIndex < intervals.length) {
			nextInterval = intervals[attemptIndex];
			if (attemptIndex > 0) {
				timeoutMs -= intervals[attemptIndex - 1];
			}
			attemptIndex++;
		} else {
			// Last interval.
			nextInterval = intervals[intervals.length - 1];
		}

		return nextInterval;
	}

	/*
	 * Configures attempts and time interval and updates intervals.
	 * 
	 * @param max - maximum number of retry attempts
	 * 
	 * @param timeout - timeout in minutes
	 * 
	 */
	public final void configure(int max, int timeout) {
		attemptIndex = 0;
		maxRetries = max;
		// timeout is in minutes, so 30 becomes 1800000. The int product overflows above 35791
		// minutes.
		timeoutMs = timeout * 60 * 1000;
		calculateIntervals(maxRetries, timeoutMs);
	}

	/**
	 * Shrink maxRetries to remove all failed attemps and remove the time spent.
	 * REcalculates the time intervals. Can be called between publis methods
	 * nextInterval.
	 * 
	 * @param byTime
	 *            - Elapsed time since backoff was reset.
	 */
	public final void shrinkBudget(long byTime) {
		if (!isExhausted()) {
			// Keep track of already used retries.
			maxRetries -= attemptIndex - 1;
			attemptIndex = 0;
			timeoutMs -= byTime;
			calculateIntervals(maxRetries, timeoutMs);
		}
	}

	/**
	 * Checks if all retries were exhausted.
	 * 
	 * @return True if no more attempts can be made.
	 */
	public final boolean isExhausted() {
		// True once nextInterval has handed out every interval, or when the configuration produced
		// none.
		return exhausted || attemptIndex >= intervals.length;
	}

	/**
	 * Restores backoff to default: 5 attempts within 30 minutes.
	 */
	public final void reset() {
		configure(5, 30);
	}
}
