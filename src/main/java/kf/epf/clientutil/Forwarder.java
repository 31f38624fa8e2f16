/*
 * Multiplexes many local TCP sockets over one connection to a peer forwarder. The constructor
 * starts a reader thread (run) and an AliveCheckWorker. run reads each message from mis and does
 * one of four things: answers alive queries, reports data size, creates a SockWorker for
 * MSG_SOCKET_NEW, or hands a socket message to the SockWorker registered in sid2Worker under its
 * session ID. Sockets accepted elsewhere are attached with addSocket. Workers remove themselves
 * through socketClosed. Connection failures from any thread go to errorDetected, which tears
 * everything down once and tells the listener.
 */
package kf.epf.clientutil;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kf.epf.IConstants;
import kf.epf.clientutil.internal.AliveCheckWorker;
import kf.epf.clientutil.internal.IConnErrorListener;
import kf.epf.clientutil.internal.ISockCloseListener;
import kf.epf.clientutil.internal.SockWorker;
import kf.epf.msg.Message;
import kf.epf.msg.MessageInputStream;
import kf.epf.msg.MessageOutputStream;
import kf.epf.msg.MsgAliveQuery;
import kf.epf.msg.MsgAliveReply;
import kf.epf.msg.MsgSocketClose;
import kf.epf.msg.MsgSocketCloseMulti;
import kf.epf.msg.MsgSocketEof;
import kf.epf.msg.MsgSocketNew;
import kf.epf.msg.MsgSocketSenddata;
import kf.util.net.Address;

import org.apache.log4j.Logger;

/**
 * フォワーダ同士の接続を管理するクラス.
 */
public class Forwarder implements Runnable, IConnErrorListener, ISockCloseListener {

  /** セッションID -> SockWorker のMap. */
  private final Map<Integer, SockWorker> sid2Worker = Collections.synchronizedMap(new HashMap<Integer, SockWorker>());

  /** 接続先のフォワーダとの接続のSocket. */
  private final Socket conn;

  /** 接続先のフォワーダからのコネクションから読み出すMessageInputStream. */
  private final MessageInputStream mis;

  /** 接続先のフォワーダとの接続に書き出すMessageOutputStream. */
  private final MessageOutputStream mos;

  /** FowarderListener. */
  private final IFowarderListener listener;

  /** 暗号化キー. forward時には、これにセッションIDを加えた文字列を使用する */
  private final String cipherKey;

  /**
   * MSG_SOCKET_NEW を受けたときの接続先ホスト.
   */
  private final String hostForward;

  /**
   * MSG_SOCKET_NEW による新規ソケットの作成を許可するか否か. <br>
   * 許可しない場合に要求してきたらエラーにする.
   */
  private final boolean enableNewSock;

  /**
   * 生存確認スレッド.
   */
  private final AliveCheckWorker aliveChecker;

  /** 終了. */
  private boolean terminated = false;

  /** ロガー. */
  private static final Logger logger = Logger.getLogger(Forwarder.class);

  /**
   * Forwarder.
   * 
   * @param conn Socket.
   * @param is InputStream. Socket#getInputStreamだと不都合がある場合、外から指定する.
   * @param listener FowarderListener.
   * @param cipherKey 暗号化キー. forward時には、これにセッションIDを加えた文字列を使用する.
   * @param hostForward MSG_SOCKET_NEW を受けたときの接続先ホスト.
   * @param enableNewSock MSG_SOCKET_NEW による新規ソケットの作成を許可するか否か.
   * @throws IOException 接続時にエラーが発生した場合.
   */
  public Forwarder(final Socket conn, final InputStream is, final IFowarderListener listener, final String cipherKey,
      final String hostForward, final boolean enableNewSock) throws IOException {
    this.conn = conn;
    this.listener = listener;
    this.cipherKey = cipherKey;
    this.hostForward = hostForward;
    this.enableNewSock = enableNewSock;
    mis = new MessageInputStream(is);
    // Messages to the peer from this reader thread, the alive checker and the SockWorkers all go
    // through this one stream.
    mos = new MessageOutputStream(new BufferedOutputStream(conn.getOutputStream()));
    aliveChecker = new AliveCheckWorker(mos, this);
    // The reader thread is started last, after every field it uses has been assigned.
    new Thread(this, Forwarder.class.getSimpleName() + "#" + conn).start();
  }

  /**
   * addSocket.
   * 
   * @param sockId セッションID.
   * @param sock 新規Socket.
   */
  public void addSocket(final int sockId, final Socket sock) {
    // An existing worker for the same ID is terminated first. Its terminate calls socketClosed,
    // which removes the map entry, so the put below must come after it or the new worker would be
    // removed.
    SockWorker already = sid2Worker.get(sockId);
    if (already != null) {
      already.terminate();
    }
    SockWorker worker = new SockWorker(sockId, sock, getCipherKey(sockId), mos, this, this);
    sid2Worker.put(sockId, worker);
  }

  /**
   * closeSockets.
   * 
   * @param sidList セッションIDのリスト.
   */
  public void closeSockets(final List<Integer> sidList) {
    // IDs with no worker are skipped. Each worker's terminate sends MsgSocketClose to the peer and
    // removes itself from the map.
    for (int sockId : sidList) {
      SockWorker worker = sid2Worker.get(sockId);
      if (worker != null) {
        worker.terminate();
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  public void run() {
    try {
      // The loop flag is set by errorDetected. Usually readMessage fails first because conn was
      // closed there, and the resulting second errorDetected call returns at once.
      while (!terminated) {
        Message msg = mis.readMessage();
        switch (msg.getType()) {
        case MsgAliveQuery.TYPE:
          mos.writeMessage(new MsgAliveReply());
          break;
        case MsgAliveReply.TYPE:
          MsgAliveReply msgReply = (MsgAliveReply) msg;
          // A dataSize of -1 is skipped; any other value is passed on with the band-limiting flag.
          if (msgReply.dataSize != -1) {
            listener.dataSizeChanged(msgReply.dataSize, msgReply.bandlimiting);
          }
          // Wakes the AliveCheckWorker, which is waiting after its query.
          aliveChecker.receiveAliveReply();
          break;
        case MsgSocketNew.TYPE:
          // When new sockets are not allowed, the request is reported as a protocol violation. The
          // whole connection is torn down and this thread returns.
          if (!enableNewSock) {
            errorDetected(IConstants.STATUS_ERROR_ILLEGALDETECTED);
            return;
          }
          MsgSocketNew msgNew = (MsgSocketNew) msg;
          // The host always comes from hostForward and only the port from the peer. For example,
          // hostForward "localhost" with port 8080 gives localhost:8080; the connect happens in
          // the worker's own thread.
          Address toAddr = new Address(hostForward, msgNew.port);
          int sockId = msgNew.socketId;
          // ソケット接続スレッド生成
          SockWorker worker = new SockWorker(sockId, toAddr, getCipherKey(sockId), mos, this, this);
          sid2Worker.put(sockId, worker);
          break;
        case MsgSocketSenddata.TYPE:
          addDataMsg((MsgSocketSenddata) msg);
          break;
        case MsgSocketEof.TYPE:
          addMsg(msg, ((MsgSocketEof) msg).socketId);
          break;
        case MsgSocketClose.TYPE:
          addMsg(msg, ((MsgSocketClose) msg).socketId);
          break;
        case MsgSocketCloseMulti.TYPE:
          MsgSocketCloseMulti msgCloseMulti = (MsgSocketCloseMulti) msg;
          // The same message object is queued to every listed worker, and SockWorker terminates on
          // it.
          for (int sid : msgCloseMulti.sidList) {
            addMsg(msg, sid);
          }
          break;
        default:
          logger.warn("ignored message : " + msg);
          break;
        }
      }

    } catch (IOException e) {
      logger.warn("io error occurred : " + conn, e);
      // I/O failures are reported as STATUS_ERROR_IO; anything else is reported as
      // STATUS_ERROR_INTERNAL.
      errorDetected(IConstants.STATUS_ERROR_IO);

    } catch (Throwable e) { // NOPMD
      logger.warn("error occurred : " + conn, e);
      errorDetected(IConstants.STATUS_ERROR_INTERNAL);
    }
  }

  /**
   * 対応するWorkerにメッセージを配送する.
   * 
   * @param msg メッセージ.
   * @param sockId セッションID.
   */
  private void addMsg(final Message msg, final int sockId) {
    SockWorker worker = sid2Worker.get(sockId);
    // Messages for unknown or already closed sessions are dropped.
    if (worker == null) {
      return;
    }
    worker.addMsg(msg);
  }

  /**
   * 対応するWorkerにメッセージを配送する.
   * 
   * @param msg MsgSocketSenddata.
   */
  private void addDataMsg(final MsgSocketSenddata msg) {
    int sockId = msg.socketId;
    SockWorker worker = sid2Worker.get(sockId);
    if (worker == null) {
      return;
    }
    // The worker decrypts the data before queuing it.
    worker.addDataMsg(msg);
  }

  /**
   * 暗号化キーを得る.
   * 
   * @param sockId セッションID.
   * @return 暗号化キー.
   */
  private String getCipherKey(final int sockId) {
    if (cipherKey == null) {
      return null;
    }
    // The per-session key is the ID prefixed to the shared key, so ID 7 with key "abc" gives
    // "7abc" and each session gets its own keystream. A null key turns encryption off for every
    // session.
    return sockId + cipherKey;
  }

  /**
   * {@inheritDoc}
   */
  public synchronized void errorDetected(final int cause) {
    // synchronized plus this flag make the teardown run once, even when the reader thread, the
    // alive checker and several workers report at the same moment.
    if (terminated) {
      return;
    }
    terminated = true;

    // スレッド停止
    aliveChecker.terminate();
    // The values are copied first because each terminate removes its own entry through
    // socketClosed while the loop runs.
    SockWorker[] workers = sid2Worker.values().toArray(new SockWorker[sid2Worker.size()]);
    for (SockWorker worker : workers) {
      // worker.terminate()内からsocketClosed()経由でsid2Worker.remove()が呼ばれる
      worker.terminate();
    }

    // connをclose
    try {
      conn.close();
    } catch (IOException e) {
      logger.warn("close failed : " + conn, e);
    }
    sid2Worker.clear();

    // The listener is called only after every worker and conn have been closed.
    listener.connectionClosed(cause);
  }

  /**
   * {@inheritDoc}
   */
  public void socketClosed(final int sockId) {
    // Called from SockWorker.terminate, including during errorDetected and addSocket.
    sid2Worker.remove(sockId);
  }

}
