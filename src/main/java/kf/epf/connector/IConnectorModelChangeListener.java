/*
 * State changes the connector reports to the UI and on to the views.
 */
package kf.epf.connector;

import java.util.List;

interface IConnectorModelChangeListener {

	public void portListChanged(List<Integer> portList);

	public void connected();

	public void dataSizeChanged(long dataSize, boolean bandlimiting);
}
