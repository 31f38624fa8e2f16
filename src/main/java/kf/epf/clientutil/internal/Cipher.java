/*
 * Implements the RC4 (arcfour) stream cipher. The private constructor runs the key schedule over a
 * 256-byte state, and arcfour_byte yields one keystream byte per call while advancing x, y and the
 * state. Encryption XORs data with the keystream, so the same call also decrypts. This works only
 * if both ends build the cipher from the same key and process the same bytes in the same order.
 * createCipher returns one shared pass-through instance for a null key.
 */
package kf.epf.clientutil.internal;

import kf.util.BytesUtil;

/**
 * 暗号化クラス.
 */
class Cipher {

  /** x. */
  private int x;

  /** y. */
  private int y;

  /** state. */
  private final byte[] state = new byte[256];

  /** 暗号化をしない暗号機. */
  private static final Cipher NullCipher = new Cipher() {
    @Override
    void encrypt(final byte[] bytes, final int offset, final int length) {
      // 何もしない
    }

    @Override
    void encrypt(final byte[] src, final int offset, final byte[] dest, final int destOffset, final int length) {
      // The pass-through variant copies bytes unchanged and keeps no state, so sharing it is
      // harmless.
      for (int i = offset, end = offset + length, j = destOffset; i < end; i++, j++) {
        dest[j] = src[i];
      }
    }
  };

  /**
   * 暗号機を生成する.
   * 
   * @param key 暗号化キー.
   * @return 暗号機.
   */
  static Cipher createCipher(final String key) {
    if (key == null) {
      return NullCipher;
    }
    return new Cipher(key);
  }

  /**
   * NullCipher用の内部コンストラクタ.
   */
  private Cipher() {
    // 何もしない
  }

  /**
   * コンストラクタ.
   * 
   * @param key 暗号化キー.
   */
  private Cipher(final String key) {
    byte[] keyByte = BytesUtil.str2bytes(key);

    // The state starts as the identity permutation 0..255 and is shuffled by the key below.
    for (int counter = 0; counter < 256; counter++) {
      state[counter] = (byte) counter;
    }

    int keyIndex = 0;
    int stateIndex = 0;

    for (int counter = 0; counter < 256; counter++) {
      int t = state[counter];
      // The sum is masked to 0..255. Masking gives the same index as unsigned addition modulo 256,
      // even though byte values are read as signed.
      stateIndex = (stateIndex + keyByte[keyIndex] + t) & 0xFF;
      int u = state[stateIndex];

      // 以下の代入では、→(&0xFF)は必要ない
      state[stateIndex] = (byte) (t & 0xFF);
      state[counter] = (byte) (u & 0xFF);

      keyIndex++;
      // The key bytes are used cyclically; a 3-byte key is read at positions 0,1,2,0,1,2 and so
      // on.
      if (keyByte.length <= keyIndex) {
        keyIndex = 0;
      }
    }
  }

  /**
   * 暗号化する.
   * 
   * @param bytes バイト配列.
   * @param offset 配列の開始地点.
   * @param length 長さ.
   */
  void encrypt(final byte[] bytes, final int offset, final int length) {
    // The keystream advances once per byte, so splitting data across calls of any size gives the
    // same output as a single call.
    for (int i = offset, end = offset + length; i < end; i++) {
      bytes[i] = (byte) ((bytes[i] ^ arcfour_byte()) & 0xff);
    }
  }

  /**
   * 暗号化する.
   * 
   * @param src 元のバイト配列.
   * @param offset 元のバイト配列の開始地点.
   * @param dest 暗号化後のデータを入れるバイト配列.
   * @param destOffset 暗号化後のデータを入れるバイト配列の開始地点.
   * @param length 長さ.
   */
  void encrypt(final byte[] src, final int offset, final byte[] dest, final int destOffset, final int length) {
    for (int i = offset, end = offset + length, j = destOffset; i < end; i++, j++) {
      dest[j] = (byte) ((src[i] ^ arcfour_byte()) & 0xff);
    }
  }

  /**
   * キーストリームの1バイトを得る.
   * 
   * @return キーストリームのバイト.
   */
  private int arcfour_byte() {
    int sx, sy;

    x = (x + 1) & 0xFF;
    sx = state[x];
    y = (sx + y) & 0xFF;
    sy = state[y];

    // 以下の代入では、→(&0xFF)は必要ない
    state[y] = (byte) (sx & 0xFF);
    state[x] = (byte) (sy & 0xFF);
    // The output is the state entry at the sum of the two swapped values modulo 256.
    return state[(sx + sy) & 0xFF];
  }

}
