package kf.epf.clientutil.internal;

/**
 * ソケットのエラーを接続先に通知するためのリスナ.
 */
public interface IConnErrorListener {

  /**
   * エラーが発生したことを接続先に伝える.
   * 
   * @param cause 原因.
   */
  void errorDetected(int cause);
}
