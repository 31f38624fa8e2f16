/*
 * Unchecked exception for a bad setting; key names the setting and the message gives the reason.
 */
package kf.epf;

public class IllegalConfigException extends RuntimeException {

	private static final long serialVersionUID = -4858141579761189851L;
	public final String key;
	
	public IllegalConfigException(String key, String msg) {
		super(msg);
		this.key = key;
	}

}
