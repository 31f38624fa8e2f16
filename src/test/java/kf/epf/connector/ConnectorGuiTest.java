/*
 * Drives the connector's Swing views against a RecordingModel that only records calls. It covers
 * the port input dialog, the main window with its transfer display, and the reconnect question
 * after a closed connection. Windows and option panes are found by title or message among
 * Window.getWindows(). Buttons are pressed through invokeLater so modal panes can open without
 * blocking the test thread, and await polls up to 10 seconds for a condition. The methods share
 * the input dialog, so their name order a_, b_, c_ matters.
 */
package kf.epf.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import kf.util.KfProperties;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Needs an X display (xvfb-run). The methods run in name order, as the input dialog is shared. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectorGuiTest {

	/**
	 * frame matches titles exactly, so these strings must equal the titles the views set,
	 * character for character.
	 */
	private static final String INPUT_TITLE = "Easy Port Forwarder";
	private static final String MAIN_TITLE = "Easy Port Fowarder";

	/** The connector as the views see it: records what they ask of it. */
	static class RecordingModel implements IConnectorModel {
		final EpfConnectorConfig conf;
		/**
		 * setPortList calls are queued so a test can wait for one with a timed poll, or see that
		 * none came.
		 */
		final BlockingQueue<List<Integer>> portLists = new LinkedBlockingQueue<List<Integer>>();
		final AtomicInteger connects = new AtomicInteger();
		List<Integer> ports = new ArrayList<Integer>();

		/**
		 * Builds a real EpfConnectorConfig from a relay address, a user id and the gui choice,
		 * which getConfig hands to the views.
		 */
		RecordingModel() {
			KfProperties props = new KfProperties();
			props.setProperty("Epf.Relay.Addr", "127.0.0.1:1");
			props.setProperty("Epf.User.Id", "gui");
			props.setProperty("Epf.Ui", "gui");
			conf = new EpfConnectorConfig(props);
		}

		public EpfConnectorConfig getConfig() { return conf; }
		public List<Integer> getPortList() { return ports; }
		public void connect() { connects.incrementAndGet(); }
		public void setPortList(List<Integer> portList) { portLists.add(portList); }
	}

	@BeforeClass
	public static void usLocale() {
		// Fixes the default locale to US for the whole class, so option pane button labels do not
		// follow the machine's locale.
		Locale.setDefault(Locale.US);
	}

	private static <T> T await(Callable<T> found) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			T result = found.call();
			// Null and Boolean.FALSE both count as not yet found, so one helper waits either for a
			// component or for a condition. For example, await(() -> frame(t) == null) returns
			// once the window is gone.
			if (result != null && !Boolean.FALSE.equals(result)) return result;
			if (System.currentTimeMillis() > end) throw new AssertionError("not shown in time");
			Thread.sleep(50);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		// Depth-first over the component tree, returning the first match in child order.
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && test.test((T)c)) return (T)c;
			if (c instanceof Container) {
				T inner = find((Container)c, type, test);
				if (inner != null) return inner;
			}
		}
		return null;
	}

	private static JFrame frame(final String title) {
		for (Window w : Window.getWindows()) {
			if (w.isShowing() && w instanceof JFrame && title.equals(((JFrame)w).getTitle())) return (JFrame)w;
		}
		return null;
	}

	/** The showing option pane whose message contains text. */
	private static JOptionPane optionPane(final String text) {
		for (Window w : Window.getWindows()) {
			if (!w.isShowing() || !(w instanceof JDialog)) continue;
			JOptionPane pane = find((JDialog)w, JOptionPane.class, p -> String.valueOf(p.getMessage()).contains(text));
			if (pane != null) return pane;
		}
		return null;
	}

	/** Presses a button of a showing option pane: 0 is OK or Yes, 1 is Cancel or No. */
	private static void press(String text, int index) throws Exception {
		JOptionPane pane = await(() -> optionPane(text));
		List<JButton> buttons = new ArrayList<JButton>();
		// The predicate adds each button and returns false, so find visits every JButton in the
		// pane and the list is in tree order; index 0 is the first button.
		find(pane, JButton.class, b -> !buttons.add(b));
		click(buttons.get(index));
		// Waiting for the pane to close keeps a following press from finding this same pane.
		await(() -> optionPane(text) == null);
	}

	private static void click(final AbstractButton button) {
		// invokeLater rather than invokeAndWait: a click that opens a modal option pane would
		// otherwise block the calling thread until the pane closes.
		SwingUtilities.invokeLater(() -> button.doClick());
	}

	private static void enterPorts(final RecordingModel model, final String input) throws Exception {
		// show and setText run on the event thread, while the Ok click is only queued, since it
		// may open a modal confirmation.
		SwingUtilities.invokeAndWait(() -> ViewInputDialog.show(model));
		JFrame dialog = await(() -> frame(INPUT_TITLE));
		final JTextField tf = find(dialog, JTextField.class, t -> true);
		SwingUtilities.invokeAndWait(() -> tf.setText(input));
		click(find(dialog, JButton.class, b -> "Ok".equals(b.getText())));
	}

	@Test
	public void a_inputDialogConfirmsIgnoredTokensAndRefusesEmptyResults() throws Exception {
		RecordingModel model = new RecordingModel();

		// 5900 and 80 are kept; abc is not a number and 70000 is outside the TCP port range. The
		// confirmation lists "abc 70000", and OK sets [5900, 80].
		enterPorts(model, "5900 abc 70000 80");
		press("abc 70000", 0);
		assertEquals(Arrays.asList(5900, 80), model.portLists.poll(10, TimeUnit.SECONDS));
		await(() -> frame(INPUT_TITLE) == null);

		// ignored tokens not confirmed: nothing is set and the dialog stays
		enterPorts(model, "5900 x");
		// Answering No sets nothing and leaves the dialog open, so the next enterPorts works on
		// the same frame.
		press("x", 1);
		// no valid port: confirmed, then refused
		enterPorts(model, "abc");
		press("abc", 0);
		press("有効な入力がありません", 0);
		// A short poll shows that no port list was set. The dialog is then hidden so later tests
		// start without it.
		assertNull(model.portLists.poll(300, TimeUnit.MILLISECONDS));
		assertTrue(frame(INPUT_TITLE) != null);
		SwingUtilities.invokeAndWait(() -> ViewInputDialog.hide());
	}

	@Test
	public void b_mainWindowShowsPortsTransferAndReconnectsAfterAnError() throws Exception {
		final RecordingModel model = new RecordingModel();
		model.ports = Arrays.asList(80, 8080);
		EpfConnectorUI ui = new EpfConnectorUI();
		ui.setModel(model);
		JFrame main = await(() -> frame(MAIN_TITLE));
		final JTextField tf = find(main, JTextField.class, t -> true);
		final JButton change = find(main, JButton.class, b -> "変更".equals(b.getText()));
		final JLabel limiting = find(main, JLabel.class, l -> l.getText().contains("帯域制限中"));

		// portListChanged and connected fill the field and enable 変更. The field text puts a space
		// after each port, giving "80 8080 ".
		ui.portListChanged(model.ports);
		ui.connected();
		await(() -> "80 8080 ".equals(tf.getText()) && change.isEnabled());
		assertFalse(limiting.isVisible());

		// 1536 bytes show as "1.50 KByte" (1536 / 1024 = 1.5), and true makes the
		// bandwidth-limiting label visible.
		ui.dataSizeChanged(1536, true);
		await(() -> find(main, JLabel.class, l -> "1.50 KByte".equals(l.getText())));
		assertTrue(limiting.isVisible());

		// the change button opens the input dialog with the model's ports
		click(change);
		JFrame dialog = await(() -> frame(INPUT_TITLE));
		assertEquals("80 8080 ", find(dialog, JTextField.class, t -> true).getText());

		// a closed connection: the dialog goes, the error asks, and Yes reconnects
		ui.connectionClosed(3);
		// Yes on the reconnect question calls model.connect once. After that the field is empty,
		// the change button is disabled and the input dialog is gone.
		press("再接続しますか", 0);
		assertEquals(1, model.connects.get());
		assertEquals("", tf.getText());
		assertFalse(change.isEnabled());
		assertNull(frame(INPUT_TITLE));
	}

	@Test
	public void c_inputDialogMainHidesAndReshowsIt() throws Exception {
		// Runs the dialog's own main on the test thread and checks that the input frame appears.
		ViewInputDialog.main(new String[0]);
		assertTrue(await(() -> frame(INPUT_TITLE)) != null);
	}
}
