/*
 * Maps the IConstants status codes to Japanese labels for display. Any code not listed returns a
 * label that carries the number itself, so unknown values can still be told apart.
 */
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
    case STATUS_ERROR:
      return "エラー";
    case STATUS_ERROR_INTERNAL:
      return "内部エラー";
    case STATUS_ERROR_IO:
      return "ネットワークエラー";
    case STATUS_ERROR_ILLEGALDETECTED:
      return "プロトコル違反の検出";
    case STATUS_FAILURE:
      return "失敗";
    case STATUS_FAILURE_PASSCHANGED:
      return "パスワードが変更された";
    case STATUS_FAILURE_TARGETAWAY:
      return "接続先がなくなった";
    case STATUS_FAILURE_ALREADYLOGIN:
      return "すでにログイン中";
    case STATUS_FAILURE_VERSION:
      return "バージョンエラー";
    default:
      // Unlisted codes produce a label of the form "不明(status=N)".
      return "不明(status=" + status + ")";
    }
  }
}
