/*
 * Builds and drives the connector's Swing main window: a read-only field with the forwarded ports,
 * a change button that opens ViewInputDialog, today's transfer size and a red band-limit notice.
 * The IView callbacks update these widgets. On errors they either reconnect through the model or
 * end the process. The change button stays disabled until connected() is called and is disabled
 * again by showErrorMessage, so the port dialog can only be reached while a connection is up.
 */
package kf.epf.connector;

import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import kf.util.MyOptionPane;

/**
 * GUI フロントエンド
 *
 */
class ViewGui implements IView {

    private final JTextField tf = new JTextField();
    private final JFrame frame = new JFrame("Easy Port Fowarder");
    private final JButton btnChange = new JButton("変更");
    private final JLabel dsLabel = new JLabel("0 Byte");
    private final JLabel limitingLabel = new JLabel(" （帯域制限中）");
    private final IConnectorModel model;

    ViewGui(final IConnectorModel model) {
        this.model = model;
        // Closing the window from its title bar does nothing; the process ends only through the
        // end button or the error dialogs, both of which call System.exit.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        //Setup main layout
        Container container = frame.getContentPane();
        container.setLayout(new BoxLayout(container, BoxLayout.Y_AXIS));
        //Setup label panel
        JPanel labelPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JLabel label = new JLabel("接続先ポート一覧 : ");
        // connected() enables this button, so ports cannot be edited before the model has
        // connected.
        btnChange.setEnabled(false);
        btnChange.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ViewInputDialog.show(model);
            }
        });
        labelPanel.add(label);
        labelPanel.add(btnChange);
        //Setup textfield panel
        JPanel tfPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        tf.setEditable(false);
        tf.setColumns(25);
        tfPanel.add(tf);
        //Setup data size panel
        JPanel dsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        dsPanel.add(new JLabel("本日の転送量："));
        dsPanel.add(dsLabel);
        limitingLabel.setForeground(Color.RED);
        // Stays hidden until dataSizeChanged reports band limiting.
        limitingLabel.setVisible(false);
        dsPanel.add(limitingLabel);
        //Setup button panel
        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton btnIcon = new JButton("最小化");
        btnIcon.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                frame.setState(JFrame.ICONIFIED);
            }
        });
        JButton btnEnd = new JButton("終了");
        btnEnd.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                System.exit(0);
            }
        });
        btnPanel.add(btnIcon);
        btnPanel.add(btnEnd);
        //addong parts
        container.add(labelPanel);
        container.add(tfPanel);
        container.add(dsPanel);
        container.add(btnPanel);
        Util.showFrame(frame);
    }

    public void showErrorMessage(String title, String description,
            boolean restart) {
        // Clears the port list and closes the port dialog first, so no stale state stays on screen
        // while the dialog below blocks.
        tf.setText("");
        btnChange.setEnabled(false);
        ViewInputDialog.hide();
        // With restart, a yes answer calls model.connect() and a no answer exits; without it the
        // user can only acknowledge, and the process exits.
        if (restart) {
            String message = title + "再接続しますか？\n" + description;
            boolean result = MyOptionPane.showYesNoConfirm(frame, message);
            if (result) {
                model.connect();
            } else {
                System.exit(0);
            }
        } else {
            String message = title + "終了します。\n" + description;
            MyOptionPane.showMessage(frame, message);
            System.exit(0);
        }
    }

    public void showMessage(String title, String description) {
        String message = title + "\n" + description;
        MyOptionPane.showMessage(frame, message);
    }

    public void connected() {
        btnChange.setEnabled(true);
        // An empty port list means nothing is forwarded yet, so the port dialog opens straight
        // away.
        if (model.getPortList().isEmpty()) {
            ViewInputDialog.show(model);
        }
    }

    public void portListChanged(List<Integer> portList) {
        String portListStr = Util.toString(portList);
        tf.setText(portListStr);
    }

    public void dataSizeChanged(long dataSize, boolean bandlimiting) {
        int kb = 1024;
        int mb = 1024 * 1024;
        // 1024^3 = 1073741824 still fits in an int.
        int gb = 1024 * 1024 * 1024;
        String text;
        // Picks the largest unit the size reaches. For example, 1536 bytes is at least kb but
        // below mb, so it shows as 1536/1024 = "1.50 KByte", while 1023 shows as "1023 Byte" with
        // no decimals.
        if (dataSize < kb) {
            text = dataSize + " Byte";
        } else if (dataSize < mb) {
            text = divAndFormat(dataSize, kb) + " KByte";
        } else if (dataSize < gb) {
            text = divAndFormat(dataSize, mb) + " MByte";
        } else {
            text = divAndFormat(dataSize, gb) + " GByte";
        }
        if (bandlimiting) {
            limitingLabel.setVisible(true);
        }
        dsLabel.setText(text);
    }

    /**
     * Divides in double so fractions survive, then rounds to two decimals with String.format,
     * whose decimal separator follows the default locale.
     */
    private String divAndFormat(long number, long by) {
        double d = number;
        double dived = d / by;
        return String.format("%.2f", dived);
    }
}
