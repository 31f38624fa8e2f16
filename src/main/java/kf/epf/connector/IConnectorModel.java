/*
 * Operations a view may call on the connector. NULL does nothing, returns a null config and hands
 * out a new empty port list on each call.
 */
package kf.epf.connector;

import java.util.ArrayList;
import java.util.List;

interface IConnectorModel {

	public static final IConnectorModel NULL = new IConnectorModel() {

		@Override
		public EpfConnectorConfig getConfig() {
			return null;
		}

		@Override
		public List<Integer> getPortList() {
			return new ArrayList<Integer>();
		}

		@Override
		public void connect() {
		}

		@Override
		public void setPortList(List<Integer> portList) {
		}
	};

	public EpfConnectorConfig getConfig();

	public List<Integer> getPortList();

	public void connect();

	public void setPortList(List<Integer> portList);
}
