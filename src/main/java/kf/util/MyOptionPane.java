package kf.util;

import java.awt.Component;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * 選択ダイアログを表示する機能を拡張する
 */
public class MyOptionPane {

	private static final Logger logger =
		Logger.getLogger(MyOptionPane.class);

	/**
	 * 選択ダイアログを呼び出す
	 * @param parent 親
	 * @param msg メッセージ
	 * @param style オプション種別
	 * @return 入力結果
	 */
	public static int showConfirm(Component parent, String msg, int style) {

		logger.info("confirm : " + TextUtil.logFormat(msg));

		int result =
			JOptionPane.showConfirmDialog(parent, msg, null, style);

		String resultStr = toString(result);

		logger.info("confirm result : " + resultStr);

		return result;
	}

	/**
	 * OK,Cancel選択ダイアログを出す
	 * @param parent 親
	 * @param msg メッセージ
	 * @return 選択結果
	 */
	public static boolean showOkCancelConfirm(Component parent, String msg) {

		int result =
			showConfirm(parent, msg, JOptionPane.OK_CANCEL_OPTION);

		return result == JOptionPane.OK_OPTION;
	}

	/**
	 * Yes,No選択ダイアログを出す
	 * @param parent 親
	 * @param msg メッセージ
	 * @return 選択結果
	 */
	public static boolean showYesNoConfirm(Component parent, String msg) {

		int result =
			showConfirm(parent, msg, JOptionPane.YES_NO_OPTION);

		return result == JOptionPane.OK_OPTION;
	}

	/**
	 * メッセージダイアログを出す
	 * @param parent 親
	 * @param msg メッセージ
	 */
	public static void showMessage(Component parent, String msg) {

		logger.info("message : " + TextUtil.logFormat(msg));

		JOptionPane.showMessageDialog(parent, msg);

		logger.info("message exit : ");
	}

	/**
	 * オプションの表示文字列を取得する
	 * @param result 値(JOptionPane.XXX_OPTION)
	 * @return 表示文字列
	 */
	private static String toString(int result) {

		switch (result) {

		case JOptionPane.CLOSED_OPTION:
			return "closed";

		case JOptionPane.OK_OPTION:
			return "ok";

		case JOptionPane.NO_OPTION:
			return "no";

		case JOptionPane.CANCEL_OPTION:
			return "cancel";

		default:
			return "anonymous(code=" + result + ")";
		}
	}
}
