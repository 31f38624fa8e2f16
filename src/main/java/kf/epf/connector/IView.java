/*
 * Output side for the UI: views receive model changes as well as messages. restart asks
 * showErrorMessage to schedule a reconnect instead of ending. NULL ignores every call and is used
 * when the UI type is none.
 */
package kf.epf.connector;

import java.util.List;

interface IView extends IConnectorModelChangeListener {

	public static final IView NULL = new IView() {

		@Override
		public void showErrorMessage(String message, String description,
				boolean restart) {
		}

		@Override
		public void showMessage(String message, String description) {
		}

		@Override
		public void connected() {
		}

		@Override
		public void dataSizeChanged(long dataSize, boolean bandlimiting) {
		}

		@Override
		public void portListChanged(List<Integer> portList) {
		}
	};

	public void showMessage(String message, String description);

	public void showErrorMessage(String message, String description,
			boolean restart);
}
