/*
 * Holds a host and port, built directly or parsed from "host:port", and prints back in that same
 * form.
 */
package kf.util.net;

/**
 * ホストとポートの組. 文字列表現は "host:port".
 */
public class Address {

	public final String host;
	public final int port;

	public Address(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * @param hostPort "host:port"
	 * @throws IllegalArgumentException ポートが無いか数値でない場合
	 */
	public Address(String hostPort) throws IllegalArgumentException {
		if(hostPort == null) throw new IllegalArgumentException("null address");
		// Splitting at the last colon keeps earlier colons in the host. Index 0 means an empty
		// host, so ":80" is rejected, and so is "localhost" with no colon.
		final int index = hostPort.lastIndexOf(':');
		if(index <= 0) throw new IllegalArgumentException("illegal address : " + hostPort);
		this.host = hostPort.substring(0, index).trim();
		try{
			this.port = Integer.parseInt(hostPort.substring(index + 1).trim());
		}catch(NumberFormatException e){
			throw new IllegalArgumentException("illegal port : " + hostPort);
		}
	}

	@Override
	public String toString() {
		return host + ":" + port;
	}
}
