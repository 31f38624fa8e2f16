/*
 * Moves data from one local socket to the peer. Its own thread, started by the constructor, reads
 * up to 2030 bytes at a time and encrypts them in place with a cipher of its own. It then sends
 * them as MsgSocketSenddata with the session ID. End of stream is sent as MsgSocketEof and shuts
 * the input half. Read errors go to the socket error listener (the owning SockWorker), while
 * failures writing to the peer go to the connection error listener.
 */
package kf.epf.clientutil.internal;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import kf.epf.IConstants;
import kf.epf.msg.Message;
import kf.epf.msg.MessageOutputStream;
import kf.epf.msg.MsgSocketEof;
import kf.epf.msg.MsgSocketSenddata;

import org.apache.log4j.Logger;

/**
 * ソケットから読み込み、接続先に書き出すワーカー.
 */
class SockToConnWorker implements Runnable {

  /** ソケットからの受け取りデータを連結したメッセージを書き込むためのストリーム. */
  private final MessageOutputStream mos;

  /** MySocket. */
  private final MySocket sock;

  /** 読み込むソケットの入力ストリーム. */
  private final InputStream is;

  /** 暗号機. */
  private final Cipher cipher;

  /** ソケットエラーリスナ. */
  private final ISockErrorListener sel;

  /** 接続エラーリスナ. */
  private final IConnErrorListener cel;

  /** 終了. */
  private boolean terminated = false;

  /** ロガー. */
  private static final Logger logger = Logger.getLogger(SockToConnWorker.class);

  /**
   * コンストラクタ.
   * 
   * @param mos ソケットからの受け取りデータを連結したメッセージを書き込むためのストリーム.
   * @param sock MySocket.
   * @param cipherKey 暗号化キー.
   * @param sel ソケットエラーリスナ.
   * @param cel 接続エラーリスナ.
   * @throws IOException 接続時にエラーが発生した場合.
   */
  SockToConnWorker(final MessageOutputStream mos, final MySocket sock, final String cipherKey,
      final ISockErrorListener sel, final IConnErrorListener cel) throws IOException {
    this.mos = mos;
    this.sock = sock;
    this.cipher = Cipher.createCipher(cipherKey);
    this.sel = sel;
    this.cel = cel;
    is = new BufferedInputStream(sock.socket.getInputStream());
    new Thread(this, SockToConnWorker.class.getSimpleName() + "#" + sock.sockId).start();
  }

  /**
   * 終了する.
   */
  void terminate() {
    // This only sets the flag. A blocked read ends when SockWorker closes the socket, and the
    // IOException that follows is then not reported.
    terminated = true;
  }

  /**
   * {@inheritDoc}
   */
  public void run() {
    byte[] buf = new byte[2030];
    try {
      while (!terminated) {
        int len = is.read(buf);
        if (len < 0) {
          // ストリームが閉じられた
          Message msg = new MsgSocketEof(sock.sockId);
          writeMessage(msg);
          // Eof is sent before the half-close. If the output half is already shut, MySocket closes
          // the whole socket here.
          sock.shutdownInput();
          break;
        } else if (len == 0) {
          // 読み込みなし
          continue;
        }

        // The keystream advances by len bytes. The peer decrypts these bytes in the same order
        // with a cipher built from the same per-session key.
        cipher.encrypt(buf, 0, len);
        Message msg = new MsgSocketSenddata(sock.sockId, buf, 0, len);
        writeMessage(msg);
      }
    } catch (IOException e) {
      // After terminate, the exception comes from the owner closing the socket and is ignored.
      if (!terminated) {
        logger.warn("io error occurred : " + sock, e);
        sel.socketErrorDetected();
      }

    } catch (Throwable e) { // NOPMD
      logger.warn("error occurred : " + sock, e);
      sel.socketErrorDetected();
    }
  }

  private void writeMessage(final Message msg) {
    try {
      mos.writeMessage(msg);
    } catch (IOException e) {
      logger.warn("msg write failed : " + msg);
      // A failed write means the link to the peer is broken, so the whole Forwarder is told rather
      // than just this session.
      terminate();
      cel.errorDetected(IConstants.STATUS_ERROR_IO);
    }
  }
}
