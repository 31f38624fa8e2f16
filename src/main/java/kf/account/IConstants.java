/*
 * Shared string constants for the account protocol: the status codes an account server reports
 * under the status key, configuration keys, request parameter names, and the method values that
 * select an operation. Classes pick them up by implementing the interface, as the account API
 * class does to build its check_account query and to read the reply.
 */
package kf.account;

public interface IConstants {
    /**
     * Status values fall into three groups by prefix: success, failure_ for rejected requests, and
     * error_ for mail, database or internal errors; the account check treats any value other than
     * success as a failed login.
     */
    public static final String STATUS_SUCCESS = "success";
    public static final String STATUS_FAILURE_ARG_ILLEGAL = "failure_arg_illegal";
    public static final String STATUS_FAILURE_ARG_TOOLARGE = "failure_arg_toolarge";
    public static final String STATUS_FAILURE_ILLEGAL_MAIL = "failure_illegal_mail";
    public static final String STATUS_FAILURE_DUPLILCATE = "failure_duplicate";
    public static final String STATUS_FAILURE_AUTH = "failure_auth";
    public static final String STATUS_FAILURE_EXPIRED = "failure_expired";
    public static final String STATUS_FAILURE_ALREADY_CONFIRMED = "failure_already_confirmed";
    public static final String STATUS_FAILURE_NOTARGET = "failure_notarget";
    public static final String STATUS_ERROR_MAIL = "error_mail";
    public static final String STATUS_ERROR_DB = "error_db";
    public static final String STATUS_ERROR_INTERNAL = "error_internal";
    
    /**
     * Configuration keys, kept apart from request parameter names, for the confirmation URL and
     * SMTP host settings.
     */
    public static final String CONFKEY_CONFIRM_URL = "KfAccount.confirm.url";
    public static final String CONFKEY_SMTP_HOST = "KfAccount.smtp.host";
    
    //共通パラメータ
    public static final String KEY_STATUS = "status";
    /**
     * The method parameter carries one of the VALUE_METHOD_ values below and selects the server
     * operation.
     */
    public static final String KEY_METHOD = "method";
    
    //method
    public static final String VALUE_METHOD_NEW_ACCOUNT = "new_account";        //新規アカウント作成リクエスト
    public static final String VALUE_METHOD_CHANGE_PASSWORD = "change_password"; //パスワード変更リクエスト
    public static final String VALUE_METHOD_CHECK_UNCREATED = "check_uncreated"; //未確認のアカウント作成済みか
    public static final String VALUE_METHOD_CHECK_ACCOUNT = "check_account";     //アカウントの存在確認
    public static final String VALUE_METHOD_CONFIRM = "confirm";                 //アカウント作成のメール確認
    public static final String VALUE_METHOD_DELETE_ACCOUNT = "delete_account";   //アカウント削除レクエスト
    public static final String VALUE_METHOD_NEW_PASSWORD = "new_password";       //新しいパスワード
    
    //共通パラメータ
    public static final String KEY_MAIL = "mail";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_PASSWORD_NEW = "password_new";
    /**
     * Sent in place of the plain password when checking an account.
     */
    public static final String KEY_PASSWORD_HASH = "password_hash";
    
    //new_account
    public static final String KEY_CREATEKEY = "createkey";
    
    //(未確認の)アカウントのチェック
    public static final String KEY_CHECK = "check";
    
    //アカウントの操作に使用するコールバック
    public static final String KEY_CALLBACK = "callback";
}
