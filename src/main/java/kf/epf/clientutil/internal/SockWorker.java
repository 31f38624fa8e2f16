/*
 * Handles one forwarded session. The accept constructor wraps an already connected local socket,
 * which run announces to the peer with MsgSocketNew. The goto constructor instead connects to
 * toAddr inside run. Either way, run starts a SockToConnWorker for the local-to-peer direction,
 * then drains msgQueue: it writes decrypted peer data to the socket, half-closes on Eof and ends
 * on Close. The Forwarder's reader thread fills the queue through addMsg and addDataMsg. terminate
 * closes the socket, stops the reader, tells the peer and removes the session from the Forwarder.
 */
package kf.epf.clientutil.internal;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import kf.epf.IConstants;
import kf.epf.msg.Message;
import kf.epf.msg.MessageOutputStream;
import kf.epf.msg.MsgSocketClose;
import kf.epf.msg.MsgSocketCloseMulti;
import kf.epf.msg.MsgSocketEof;
import kf.epf.msg.MsgSocketNew;
import kf.epf.msg.MsgSocketSenddata;
import kf.util.net.Address;
import kf.util.net.SocketUtil;

import org.apache.log4j.Logger;

/**
 * 接続先のフォワーダから読み込むワーカー.
 */
public class SockWorker implements Runnable, ISockErrorListener {

  /** セッションID. */
  private final int sockId;

  /** 書き込み先のソケット. */
  private MySocket sock;

  /** 接続先. */
  private final Address toAddr;

  /** 接続先への書き込みストリーム. */
  private final MessageOutputStream mos;

  /** ソケットから読み込んで接続先に書き出すためのワーカー. */
  private SockToConnWorker scWorker;

  /** 暗号化キー. forward時には、これにセッションIDを加えた文字列を使用する */
  private final String cipherKey;

  /** 暗号機. */
  private final Cipher cipher;

  /** 接続エラーリスナ. */
  private final IConnErrorListener cel;

  /** Forwarderクラスに通知するためのソケット切断リスナ. */
  private final ISockCloseListener scl;

  /** thread. */
  private final Thread thread;

  /** 終了. */
  private boolean terminated = false;

  /** msgQueue. */
  private final List<Message> msgQueue = new ArrayList<Message>();

  /** ロガー. */
  private static final Logger logger = Logger.getLogger(SockWorker.class);

  /**
   * コンストラクタ for accept. <br>
   * sock はそのまま読み書きできる状態になっていること
   * 
   * @param sockId セッション番号.
   * @param socket ソケット.
   * @param cipherKey 暗号化キー.
   * @param mos 接続先への書き込みストリーム.
   * @param cel 接続エラーリスナ.
   * @param scl ソケット切断リスナ.
   */
  public SockWorker(final int sockId, final Socket socket, final String cipherKey, final MessageOutputStream mos,
      final IConnErrorListener cel, final ISockCloseListener scl) {
    this.sockId = sockId;
    this.toAddr = null;
    sock = new MySocket(sockId, socket);
    this.mos = mos;
    this.cipherKey = cipherKey;
    this.cipher = Cipher.createCipher(cipherKey);
    this.cel = cel;
    this.scl = scl;
    thread = new Thread(this, SockWorker.class.getSimpleName() + "#" + sockId);
    thread.start();
  }

  /**
   * コンストラクタ for goto.
   * 
   * @param sockId セッション番号.
   * @param toAddr 接続先情報.
   * @param cipherKey 暗号化キー.
   * @param mos 接続先への書き込みストリーム.
   * @param cel 接続エラーリスナ.
   * @param scl ソケット切断リスナ.
   */
  public SockWorker(final int sockId, final Address toAddr, final String cipherKey, final MessageOutputStream mos,
      final IConnErrorListener cel, final ISockCloseListener scl) {
    // sock is left null here; run uses that to decide to connect instead of sending MsgSocketNew.
    this.sockId = sockId;
    this.toAddr = toAddr;
    this.mos = mos;
    this.cipherKey = cipherKey;
    this.cipher = Cipher.createCipher(cipherKey);
    this.cel = cel;
    this.scl = scl;
    thread = new Thread(this, SockWorker.class.getSimpleName() + "#" + sockId);
    thread.start();
  }

  /**
   * 終了する.
   */
  public synchronized void terminate() {
    if (terminated) {
      return;
    }
    // The flag is set before anything else. A terminate re-entered from writeMessage failing
    // below, or from the socket's own threads, then returns at once.
    terminated = true;
    if (sock != null) {
      // Closing the socket also unblocks SockToConnWorker's pending read.
      sock.close();
    }
    if (scWorker != null) {
      scWorker.terminate();
    }
    // The peer is told the session ended, even when the peer itself asked for the close.
    writeMessage(new MsgSocketClose(sockId));
    scl.socketClosed(sockId);
    // The interrupt wakes getNextMsg so that run returns.
    thread.interrupt();
  }

  /**
   * msgQueueに追加.
   * 
   * @param msg メッセージ.
   */
  public void addMsg(final Message msg) {
    // Once terminated, incoming messages are dropped.
    if (terminated) {
      return;
    }
    synchronized (msgQueue) {
      msgQueue.add(msg);
      msgQueue.notifyAll();
    }
  }

  /**
   * 暗号化とmsgQueueに追加する.
   * 
   * @param msg MsgSocketSenddata.
   */
  public void addDataMsg(final MsgSocketSenddata msg) {
    int offset = msg.offset;
    int length = msg.length;
    byte[] bytes = msg.bytes;
    // Data is decrypted into a fresh array sized to length, and offset is reset to 0. For example,
    // offset 4 and length 10 become newBytes[0..9] with offset 0. Encrypt also decrypts because
    // the cipher is XOR-based.
    byte[] newBytes = new byte[length];
    // This runs on the Forwarder's reader thread in arrival order, which keeps this cipher's
    // keystream in step with the peer's sender.
    cipher.encrypt(bytes, offset, newBytes, 0, length);
    msg.offset = 0;
    msg.bytes = newBytes;

    addMsg(msg);
  }

  /**
   * {@inheritDoc}
   */
  public void run() {
    try {
      if (sock == null) {
        // ソケット接続
        Socket socket = SocketUtil.connectTo(toAddr, null);
        sock = new MySocket(sockId, socket);
      } else {
        // MSG_SOCKET_NEW を送信
        Message msgNew = new MsgSocketNew(sock.sockId, sock.socket.getLocalPort());
        writeMessage(msgNew);
      }
      // The local-to-peer direction starts only once the socket exists. It gets the key rather
      // than this cipher, so each direction keeps its own keystream state.
      scWorker = new SockToConnWorker(mos, sock, cipherKey, this, cel);
      OutputStream os = new BufferedOutputStream(sock.socket.getOutputStream());

      // メッセージループ
      while (!terminated) {
        Message msg = getNextMsg();
        // null follows an interrupt from terminate or a wake with an empty queue.
        if (msg == null) {
          // interrupt or エラー
          return;
        }

        switch (msg.getType()) {
        case MsgSocketSenddata.TYPE:
          MsgSocketSenddata msgData = (MsgSocketSenddata) msg;
          os.write(msgData.bytes, msgData.offset, msgData.length);
          // Each message is flushed at once so data does not wait in the buffer.
          os.flush();
          break;
        case MsgSocketEof.TYPE:
          // The peer has finished sending, so only the output half is shut and the session stays
          // open for the other direction.
          sock.shutdownOutput();
          if (sock.isClosed()) {
            // The input half is shut by SockToConnWorker on local EOF, so this fires once both
            // directions are done.
            terminate();
          }
          break;
        case MsgSocketClose.TYPE:
        case MsgSocketCloseMulti.TYPE:
          terminate();
          return;
        default:
          logger.warn("ignored message : " + msg);
          break;
        }
      }

    } catch (IOException e) {
      // After terminate, closing the socket causes this exception, and it is ignored.
      if (!terminated) {
        logger.warn("io error occurred : " + sock, e);
        terminate();
      }

    } catch (Throwable e) { // NOPMD
      logger.warn("error occurred : " + sock, e);
      terminate();
    }
  }

  /**
   * 次のメッセージを得る.
   * 
   * @return 次のメッセージ。エラーの場合null
   */
  private Message getNextMsg() {
    synchronized (msgQueue) {
      if (!msgQueue.isEmpty()) {
        // Messages are taken in FIFO order.
        return msgQueue.remove(0);
      }
      try {
        // Waits until addMsg notifies or terminate interrupts the thread.
        msgQueue.wait();
      } catch (InterruptedException e) {
        if (!terminated) {
          logger.warn("interrupted", e);
        }
      }
      // The queue is checked again; an empty queue after waking returns null, which ends run.
      if (!msgQueue.isEmpty()) {
        return msgQueue.remove(0);
      }
      return null;
    }
  }

  private void writeMessage(final Message msg) {
    try {
      mos.writeMessage(msg);
    } catch (IOException e) {
      logger.warn("msg write failed : " + msg);
      // A failed write ends this session and then reports a connection-level I/O error to the
      // Forwarder.
      terminate();
      cel.errorDetected(IConstants.STATUS_ERROR_IO);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void socketErrorDetected() {
    // A read failure in SockToConnWorker ends the whole session.
    terminate();
  }
}
