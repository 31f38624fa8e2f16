/*
 * Checks the peer connection by sending MsgAliveQuery from its own thread, which the constructor
 * starts. After each query the thread waits up to 40 seconds for receiveAliveReply to notify it,
 * then sleeps 30 seconds before the next query. A write failure or an unexpected interruption
 * marks the worker terminated and reports to the listener. terminate stops the loop by
 * interrupting the thread, and the error paths stay silent once terminated is set.
 */
package kf.epf.clientutil.internal;

import java.io.IOException;

import kf.epf.IConstants;
import kf.epf.msg.Message;
import kf.epf.msg.MessageOutputStream;
import kf.epf.msg.MsgAliveQuery;

import org.apache.log4j.Logger;

/**
 * ALIVE_QUERYを定期的に送信し、エラーが発生した場合、エラーリスナを呼び出す.
 */
public class AliveCheckWorker implements Runnable {

  /** エラーリスナ. */
  private final IConnErrorListener listener;

  /** 接続先への書き込みストリーム. */
  private final MessageOutputStream mos;

  /** 終了. */
  private boolean terminated = false;

  /** thread. */
  private final Thread thread;

  /** ロガー. */
  private static final Logger logger = Logger.getLogger(AliveCheckWorker.class);

  /**
   * コンストラクタ.
   * 
   * @param mos 接続先への書き込みストリーム.
   * @param listener エラーリスナ.
   */
  public AliveCheckWorker(final MessageOutputStream mos, final IConnErrorListener listener) {
    this.mos = mos;
    this.listener = listener;
    thread = new Thread(this, AliveCheckWorker.class.getSimpleName());
    thread.start();
  }

  /**
   * 終了する.
   */
  public void terminate() {
    if (terminated) {
      return;
    }
    terminated = true;
    thread.interrupt();
  }

  /**
   * ALIVE_REPLYを受信したことを伝える.
   */
  public void receiveAliveReply() {
    if (terminated) {
      return;
    }
    // If a reply arrives while the query is still being written, this blocks until run enters
    // wait, which releases the monitor.
    synchronized (this) {
      notifyAll();
    }
  }

  /**
   * {@inheritDoc}
   */
  public void run() {
    try {
      while (!terminated) {
        // The query is written while holding the monitor so that receiveAliveReply cannot notify
        // before wait has started.
        synchronized (this) {
          Message msg = new MsgAliveQuery();
          mos.writeMessage(msg);
          // wait returns on a reply or after 40 seconds, and both cases continue the same way. One
          // round therefore takes about 30 seconds after a prompt reply and about 70 seconds
          // without one.
          wait(40 * 1000);
        }
        Thread.sleep(30 * 1000);
      }
    } catch (IOException e) {
      // An I/O error after terminate is expected and not reported.
      if (terminated) {
        return;
      }
      logger.warn("io error occurred : " + mos, e);
      terminated = true;
      listener.errorDetected(IConstants.STATUS_ERROR_IO);
    } catch (InterruptedException e) {
      if (terminated) {
        return;
      }
      logger.warn("interrupted : ", e);
      terminated = true;
      listener.errorDetected(IConstants.STATUS_ERROR_INTERNAL);
    } catch (Throwable e) { // NOPMD
      logger.warn("error occurred : " + mos, e);
      terminated = true;
      listener.errorDetected(IConstants.STATUS_ERROR_INTERNAL);
    }
  }
}
