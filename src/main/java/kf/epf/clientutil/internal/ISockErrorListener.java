package kf.epf.clientutil.internal;

/**
 * ソケットのエラーを親ワーカーに通知するためのリスナ.
 */
public interface ISockErrorListener {

  /**
   * ソケットエラーが発生したことを親ワーカーに伝える.
   */
  void socketErrorDetected();
}
