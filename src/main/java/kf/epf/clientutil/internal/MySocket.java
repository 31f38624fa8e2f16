/*
 * Wraps a connected socket with its session ID and tracks half-closes. Each direction is shut down
 * at most once, and once both are shut the socket is closed completely. The methods are
 * synchronized because the session's two threads shut different halves concurrently:
 * SockToConnWorker shuts the input and SockWorker the output. Any failure while shutting a half
 * closes the whole socket.
 */
package kf.epf.clientutil.internal;

import java.io.IOException;
import java.net.Socket;

import kf.util.TextUtil;

import org.apache.log4j.Logger;

/**
 * Socket.
 */
class MySocket {

  /** セッション番号. */
  final int sockId;

  /** 接続されているソケット. */
  final Socket socket;

  /** outputShutdownがされている場合はtrue. */
  private boolean shutdownOutput = false;

  /** inputShutdownがされている場合はtrue. */
  private boolean shutdownInput = false;

  /** ロガー. */
  private static final Logger logger = Logger.getLogger(MySocket.class);

  /**
   * コンストラクタ. ＊＊接続済みの状態を渡すこと＊＊
   */
  MySocket(final int sockId, final Socket socket) {
    this.sockId = sockId;
    this.socket = socket;
    logger.info("socket created : " + this);
  }

  /**
   * 入力ストリームをクローズする.
   */
  synchronized void shutdownInput() {
    // Repeated calls do nothing.
    if (shutdownInput) {
      return;
    }
    try {
      socket.shutdownInput();
      // The flag is set only on success; on failure close sets both flags.
      shutdownInput = true;
    } catch (IOException e) {
      // エラーの場合は全部切断する
      close();
    }

    // If the output half was already shut, this completes the pair and closes the socket.
    if (isClosed()) {
      close();
    }
  }

  /**
   * 出力ストリームをクローズする.
   */
  synchronized void shutdownOutput() {
    if (shutdownOutput) {
      return;
    }
    try {
      socket.shutdownOutput();
      shutdownOutput = true;
    } catch (IOException e) {
      // エラーの場合は全部切断する
      close();
    }

    if (isClosed()) {
      close();
    }
  }

  /**
   * 閉じる.
   */
  synchronized void close() {
    // Both flags are set first, so isClosed reports true even when the socket was already closed
    // or close fails.
    shutdownInput = true;
    shutdownOutput = true;
    if (socket.isClosed()) {
      return;
    }
    try {
      socket.close();
      logger.info("socket closed : " + this);
    } catch (IOException e) {
      logger.warn("ignored close failed : " + this, e);
    }
  }

  /**
   * 入力ストリームと出力ストリーム両方ともが閉じられたをチェックする.
   * 
   * @return 書き込みストリームと読み込みストリーム両方ともが閉じられたらtrue.
   */
  synchronized boolean isClosed() {
    return shutdownInput && shutdownOutput;
  }

  /**
   * 入力ストリームが閉じられたをチェックする.
   * 
   * @return 入力ストリームが閉じられたらtrue.
   */
  synchronized boolean isShutdownInput() {
    return shutdownInput;
  }

  /**
   * 出力ストリームが閉じられたをチェックする.
   * 
   * @return 出力ストリームが閉じられたらtrue.
   */
  synchronized boolean isShutdownOutput() {
    return shutdownOutput;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    return TextUtil.toStringUtil(MySocket.class, "sockId", sockId, "socket", socket);
  }

}
