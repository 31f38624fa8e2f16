/*
 * Turns connector events into view calls with fixed Japanese messages, and picks the view from the
 * configured UI type once the model is set. Connect, login and closure errors pass restart true so
 * the view can schedule a reconnect. Config errors and shutdowns pass false. Every view is wrapped
 * in a ViewWrapper.
 */
package kf.epf.connector;

import java.util.List;

import kf.epf.clientutil.StatusText;

class EpfConnectorUI implements IConnectorModelChangeListener,
		IConnectorErrorListener {

	/**
	 * Until setModel runs, a console view without a model is in place, and this is the view that
	 * config errors raised in main reach.
	 */
	private IView view = new ViewWrapper(new ViewConsole(), false);

	private EpfConnectorConfig conf;

	void setModel(IConnectorModel model) {
		conf = model.getConfig();
		// Any ui value other than the GUI and none values falls back to a console view bound to
		// the model.
		if (Util.isGuiType(conf)) {
			view = new ViewWrapper(new ViewGui(model), true);
		} else if (Util.isNouiType(conf)) {
			view = new ViewWrapper(IView.NULL, false);
		} else {
			view = new ViewWrapper(new ViewConsole(model), false);
		}
	}

	@Override
	public void dataSizeChanged(long dataSize, boolean bandlimiting) {
		view.dataSizeChanged(dataSize, bandlimiting);
	}

	@Override
	public void portListChanged(List<Integer> portList) {
		view.portListChanged(portList);
	}

	@Override
	public void connected() {
		view.connected();
	}

	@Override
	public void portOpenFailed(List<Integer> portList) {
		String message = "ポートを開くのに失敗しました。";
		String description = "ポート番号=" + Util.toString(portList);
		view.showMessage(message, description);
	}

	@Override
	public void connectFailed() {
		String message = "接続に失敗しました。";
		// conf is set in setModel, which the connector's constructor calls before any connect can
		// report failure.
		String description = "サーバアドレス=" + conf.addrRelay + ",プロキシ="
				+ conf.addrProxy;
		view.showErrorMessage(message, description, true);
	}

	@Override
	public void connectionClosed(int cause) {
		String message = "切断されました。";
		String description = "理由=" + StatusText.toString(cause);
		view.showErrorMessage(message, description, true);
	}

	@Override
	public void connectionShutdonwed(int cause) {
		String message = "切断されました。";
		String description = "理由=" + StatusText.toString(cause);
		view.showErrorMessage(message, description, false);
	}

	@Override
	public void loginFailed(int cause) {
		String message = "ログインに失敗しました。";
		String description = "理由=" + StatusText.toString(cause);
		view.showErrorMessage(message, description, true);
	}

	@Override
	public void configErrorOccurred(String key) {
		String message = "設定が不正です。";
		String description = "key=" + key;
		view.showErrorMessage(message, description, false);
	}

	@Override
	public void configNotFound(String path) {
		String message = "設定が見つかりません。";
		String description = "path=" + path;
		view.showErrorMessage(message, description, false);
	}

}
