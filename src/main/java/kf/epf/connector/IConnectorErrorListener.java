/*
 * Failure events from the connector; the UI decides for each one whether the view reconnects.
 */
package kf.epf.connector;

import java.util.List;

public interface IConnectorErrorListener {

	public void portOpenFailed(List<Integer> portList);

	public void configNotFound(String path);

	public void configErrorOccurred(String key);

	public void connectFailed();

	public void loginFailed(int cause);

	public void connectionClosed(int cause);

	public void connectionShutdonwed(int cause);
}
