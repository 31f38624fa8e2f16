/*
 * Static helpers for the connector views: placing frames, joining lists into message text and
 * testing the configured UI type.
 */
package kf.epf.connector;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.List;

import javax.swing.JFrame;

import kf.epf.EpfConfig;

class Util {

	static void centerize(Component component) {
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		// Centers using the component's current size, so for a frame it must come after pack. A
		// 400x300 frame on a 1920x1080 screen lands at (760, 390).
		component.setLocation(
				(dim.width - component.getWidth()) / 2,
				(dim.height - component.getHeight()) / 2);
	}

	static void showFrame(JFrame frame) {
		frame.pack();
		frame.setResizable(false);
		frame.setAlwaysOnTop(true);
		centerize(frame);
		frame.setVisible(true);
	}

	static String toString(List<? extends Object> list) {
		StringBuilder sb = new StringBuilder();
		for (Object item : list) {
			// Each item is followed by a space, so [80, 8080] becomes "80 8080 ".
			sb.append(item + " ");
		}
		return sb.toString();
	}

	static boolean isGuiType(EpfConfig conf) {
		return EpfConfig.VALUE_UI_GUI.equals(conf.ui);
	}

	static boolean isConsoleType(EpfConfig conf) {
		return EpfConfig.VALUE_UI_CONSOLE.equals(conf.ui);
	}

	static boolean isNouiType(EpfConfig conf) {
		return EpfConfig.VALUE_UI_NONE.equals(conf.ui);
	}
}
