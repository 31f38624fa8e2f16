/*
 * Prints date-stamped messages to standard output. For errors it either starts a thread that
 * reconnects after five seconds, or exits the process with status 1. The model may be null, in
 * which case messages leave out the config.
 */
package kf.epf.connector;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import kf.util.WaitUtil;

class ViewConsole implements IView {

	private final IConnectorModel model;

	ViewConsole() {
		// A view without a model suits only messages and non-restarting errors, because connected
		// and the reconnect thread call the model.
		this(null);
	}

	ViewConsole(IConnectorModel model) {
		this.model = model;
	}

	@Override
	public void showErrorMessage(String message, String description,
			boolean restart) {
		if (restart) {
			showMessage(message + "5秒後に再接続します。", description);
			Runnable run = new Runnable() {
				public void run() {
					WaitUtil.sleep(5000);
					// This runs on its own thread, so the caller of showErrorMessage returns at
					// once while the wait goes on.
					model.connect();
				}
			};
			new Thread(run, ViewConsole.class.getSimpleName()
					+ "#waiting reconnect").start();
		} else {
			showMessage(message + "終了します。", description);
			System.exit(1);
		}
	}

	@Override
	public void showMessage(String message, String description) {
		String confText = model == null ? "" : String.format("(設定=%s)",
				model.getConfig());
		// Only the date is printed, in medium style, without the time of day.
		DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
		String dateStr = df.format(new Date());
		String msg = String.format("[%s]%s : %s %s", dateStr, message,
				description, confText);
		System.out.println(msg);
	}

	@Override
	public void connected() {
		EpfConnectorConfig conf = model.getConfig();
		showMessage("接続しました。", "サーバアドレス=" + conf.addrRelay + ",プロキシアドレス="
				+ conf.addrProxy);
	}

	@Override
	public void dataSizeChanged(long dataSize, boolean bandlimiting) {
	}

	@Override
	public void portListChanged(List<Integer> portList) {
		showMessage("ポートを開きました。", "ポート番号=" + Util.toString(portList));
	}
}
