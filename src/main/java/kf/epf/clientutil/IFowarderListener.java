package kf.epf.clientutil;

/**
 * フォワーダリスナ.
 */
public interface IFowarderListener {

  /**
   * 送信できるデータサイズが変更された.
   * 
   * @param dataSize 送信できるデータサイズ.
   * @param bandlimiting 帯域制限中か否か
   */
  void dataSizeChanged(long dataSize, boolean bandlimiting);

  /**
   * 接続が切断された.
   * 
   * @param cause 切断理由.
   */
  void connectionClosed(int cause);
}
