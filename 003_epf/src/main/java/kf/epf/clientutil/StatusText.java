package kf.epf.clientutil;

import kf.epf.IConstants;

/**
 * ステータスコードから文字列への変換.
 */
public class StatusText implements IConstants {

  /**
   * ステータスコードから文字列への変換.
   * 
   * @param status ステータスコード.
   * @return ステータスコードに対応する文字列.
   */
  public static String toString(final int status) {
    switch (status) {
    case 1:
      return "エラー";
    case 2:
      return "内部エラー";
    case 3:
      return "ネットワークエラー";
    case 4:
      return "プロトコル違反の検出";
    case 11:
      return "失敗";
    case 12:
      return "パスワードが変更された";
    case 13:
      return "接続先がなくなった";
    case 14:
      return "すでにログイン中";
    case 15:
      return "バージョンエラー";
    default:
      return "不明(status=" + status + ")";
    }
  }
}
