/*
 * Wraps Object.wait and Thread.sleep so an interruption is logged as a warning and the call
 * returns instead of throwing.
 */
package kf.util;

import org.apache.log4j.Logger;

public class WaitUtil {

	private final static Logger logger = Logger.getLogger(WaitUtil.class);
	
	public static void wait(Object target, long timeout) {
		try {
			// The caller must hold target's monitor; a timeout of zero waits until notified.
			target.wait(timeout);
		} catch (InterruptedException e) {
			logger.warn("interrupted", e);
		}
	}
	
	public static void sleep(long timeout) {
		try {
			Thread.sleep(timeout);
		} catch (InterruptedException e) {
			logger.warn("interrupted", e);
		}
	}
	
}
