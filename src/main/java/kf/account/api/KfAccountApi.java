/*
 * Checks whether an account can log in: it hashes the password when needed, sends a check_account
 * GET to the account server URL, and parses the JSON reply into a map. Login counts as possible
 * only when the reply's status is success and its check field is Boolean true.
 */
package kf.account.api;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kf.account.IConstants;
import kf.util.HashUtil;
import kf.util.http.HttpClientUtil;
import kf.util.js.JsonUtil;

/** アカウント処理API。 */
public class KfAccountApi implements IConstants {

  /** アカウントの存在チェックを行う。 
   * @param account アカウントサーバのURL
   * @param mail チェック対象のメールアドレス
   * @param password パスワード(passHash優先、)
   * @param passHash パスワードのハッシュ値(優先される、null指定可)
   * @return ログイン可能ならtrue、不可ならfalse
   */
  public static boolean checkAccount(String account, String mail, String password, String passHash) throws IOException {
    if (account == null) {
      return false;
    }
    // A given hash wins, and the password is hashed only when no hash was passed.
    if (passHash == null && password != null) {
      passHash = HashUtil.hashStr16(password);
    }
    if (passHash == null) {
      return false;
    }
    
    Map<String,String> params = new HashMap<>();
    params.put(KEY_METHOD, VALUE_METHOD_CHECK_ACCOUNT);
    params.put(KEY_MAIL, mail);
    params.put(KEY_PASSWORD_HASH, passHash);
    String json = HttpClientUtil.doGet(account, params);
    // A null body counts as a failed check, not as an exception.
    if (json == null) {
      return false;
    }
    Map<Object,Object> map = JsonUtil.toJavaMap(json);
    Object status = map.get(KEY_STATUS);
    Object check = map.get(KEY_CHECK);
    // Calling equals on the constants copes with a missing status or check key, and a string
    // "true" does not pass.
    return STATUS_SUCCESS.equals(status) && Boolean.TRUE.equals(check);
  }
  
}
