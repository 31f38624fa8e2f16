package kf.epf.clientutil.internal;

/**
 * ソケットが閉じられたときに、Forwarderクラスに通知するためのリスナ.
 */
public interface ISockCloseListener {

  /**
   * ソケットが閉じられたことを親ワーカーに伝える.
   * 
   * @param sockId セッションID.
   */
  void socketClosed(int sockId);
}
