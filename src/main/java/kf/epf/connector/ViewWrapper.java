/*
 * Wraps another IView so that each callback is logged with a per-wrapper sequence number on entry,
 * and again once the wrapped view has run. In GUI mode every call is queued onto the AWT event
 * thread, so the caller returns before the view acts and Swing widgets are touched only from that
 * thread. Otherwise the view runs directly on the calling thread.
 */
package kf.epf.connector;

import java.awt.EventQueue;
import java.util.List;

import kf.util.TextUtil;

import org.apache.log4j.Logger;

class ViewWrapper implements IView {

    final IView view;
    private final boolean gui;

    ViewWrapper(IView view, boolean gui) {
        this.view = view;
        this.gui = gui;
    }

    public void showErrorMessage(final String title, final String description,
            final boolean restart) {
        // The number is captured before queuing so the ENTER and EXIT log lines of one call can be
        // paired, even when queued calls finish later.
        final long current = count++;
        logger.info("ENTER : " + TextUtil.logFormat(
                current, title, description, restart));
        Runnable run = new Runnable() {
            public void run() {
                view.showErrorMessage(title, description, restart);
                logger.info("EXIT : " + current);
            }
        };
        processRunnable(run);
    }

    public void showMessage(final String title, final String description) {
        final long current = count++;
        logger.info("ENTER : " + TextUtil.logFormat(current, title, description));
        Runnable run = new Runnable() {
            public void run() {
                view.showMessage(title, description);
                logger.info("EXIT : " + current);
            }
        };
        processRunnable(run);
    }

    public void connected() {
        final long current = count++;
        logger.info("ENTER : " + TextUtil.logFormat(current));
        Runnable run = new Runnable() {
            public void run() {
                view.connected();
                logger.info("EXIT : " + current);
            }
        };
        processRunnable(run);
    }

    public void dataSizeChanged(final long dataSize,
            final boolean bandlimiting) {
        final long current = count++;
        logger.info("ENTER : " + TextUtil.logFormat(
                current, dataSize, bandlimiting));
        Runnable run = new Runnable() {
            public void run() {
                view.dataSizeChanged(dataSize, bandlimiting);
                logger.info("EXIT : " + current);
            }
        };
        processRunnable(run);
    }

    public void portListChanged(final List<Integer> portList) {
        final long current = count++;
        logger.info("ENTER : " + TextUtil.logFormat(current, portList));
        Runnable run = new Runnable() {
            public void run() {
                view.portListChanged(portList);
                logger.info("EXIT : " + current);
            }
        };
        processRunnable(run);
    }

    private void processRunnable(Runnable run) {
        if (gui) {
            // invokeLater keeps the order of calls, so the view sees updates in the order they
            // were made.
            EventQueue.invokeLater(run);
        } else {
            run.run();
        }
    }
    
    private static final Logger logger = Logger.getLogger(ViewWrapper.class);
    /**
     * Incremented on whichever thread calls the wrapper, not on the event thread.
     */
    private long count = 0;
}
