/*
 * Holds one shared port-entry window, built on the first show call and reused afterwards, in which
 * the user types space-separated port numbers. On Ok the text is parsed into ports from 0 to 65535
 * and the user confirms any dropped tokens. The list then goes to the model through setPortList.
 * The frame and text field are static, so every caller shares the same dialog.
 */
package kf.epf.connector;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import kf.util.MyOptionPane;

class ViewInputDialog {

    private static JFrame frame;
    private static JTextField tf;

    static void show(final IConnectorModel model) {
        // The first call builds the window; later calls only refill the field from the model's
        // current list and show it again, so text typed before a Cancel is discarded.
        if (frame == null) {
            frame = new JFrame("Easy Port Forwarder");
            frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
            Container container = frame.getContentPane();
            //setup top label
            JLabel label1 = new JLabel("接続するポートを、スペースで区切って入力してください");
            JLabel label2 = new JLabel("（例）5900 80 3306");
            Box header = new Box(BoxLayout.Y_AXIS);
            header.add(label1);
            header.add(label2);
            container.add(header, BorderLayout.NORTH);
            //setup textfield
            tf = new JTextField();
            tf.setText(Util.toString(model.getPortList()));
            container.add(tf);
            //setup footer
            JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            JButton btnOk = new JButton("Ok");
            btnOk.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String input = tf.getText();
                    List<Integer> portList = parseInput(frame, input);
                    // null means the user backed out or nothing valid was entered; the window
                    // stays open for another try.
                    if (portList == null) {
                        return;
                    }
                    model.setPortList(portList);
                    frame.setVisible(false);
                }
            });
            JButton btnCancel = new JButton("Cancel");
            btnCancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    frame.setVisible(false);
                }
            });
            footer.add(btnOk);
            footer.add(btnCancel);
            container.add(footer, BorderLayout.SOUTH);
            // Makes Enter in the text field act as Ok.
            frame.getRootPane().setDefaultButton(btnOk);
            Util.showFrame(frame);
        } else {
            tf.setText(Util.toString(model.getPortList()));
            frame.setVisible(true);
        }
    }

    static void hide() {
        if (frame != null && frame.isVisible()) {
            // dispose releases the window but leaves frame set, so the next show takes the else
            // branch and setVisible brings it back.
            frame.dispose();
        }
    }

    private static List<Integer> parseInput(final Component parent, final String input) {
        List<String> ignored = new ArrayList<String>();
        List<Integer> result = new ArrayList<Integer>();
        // Splits on single spaces only, so runs of spaces give empty tokens that are skipped,
        // while a tab between two numbers leaves one unparsable token. For example, "80  abc 70000
        // 22" keeps 80 and 22 and lists abc and 70000 as ignored.
        String[] splited = input.split(" ");
        for (String token : splited) {
            token = token.trim();
            if (!"".equals(token)) {
                try {
                    int parsed = Integer.parseInt(token);
                    // Negative numbers and numbers above 65535 parse but fall outside the port
                    // range; duplicates are kept as entered.
                    if (parsed < 0 || 65535 < parsed) {
                        ignored.add("" + parsed);
                    } else {
                        result.add(parsed);
                    }
                } catch (NumberFormatException e) {
                    ignored.add(token);
                }
            }
        }
        if (!ignored.isEmpty()) {
            String msg = "以下の入力は無視されます。よろしいですか？\n" + Util.toString(ignored);
            boolean ignoreOk = MyOptionPane.showOkCancelConfirm(parent, msg);
            if (!ignoreOk) {
                return null;
            }
        }
        if (result.isEmpty()) {
            MyOptionPane.showMessage(parent, "有効な入力がありません。");
            return null;
        }
        return result;
    }

    /**
     * Shows the dialog with IConnectorModel.NULL, disposes it after three seconds and shows it
     * again one second later, which exercises the dispose-and-reshow path.
     */
    public static void main(String[] args) {
        show(IConnectorModel.NULL);
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
        }
        frame.dispose();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        frame.setVisible(true);
    }
}
