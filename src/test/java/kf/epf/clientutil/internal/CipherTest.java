package kf.epf.clientutil.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class CipherTest {

	@Test
	public void sameKeyOnBothSidesGivesBackThePlainBytes() {
		byte[] plain = "per-socket cipher \u00ff\u0000 test".getBytes();
		Cipher sender = Cipher.createCipher("123ap-seed");
		Cipher receiver = Cipher.createCipher("123ap-seed");

		// sent in two pieces, decrypted into another array as SockWorker does
		byte[] wire = plain.clone();
		sender.encrypt(wire, 0, 10);
		sender.encrypt(wire, 10, wire.length - 10);
		assertFalse(Arrays.equals(plain, wire));
		byte[] back = new byte[wire.length];
		receiver.encrypt(wire, 0, back, 0, wire.length);
		assertArrayEquals(plain, back);

		byte[] other = plain.clone();
		Cipher.createCipher("124ap-seed").encrypt(other, 0, other.length);
		assertFalse(Arrays.equals(wire, other));
	}

	@Test
	public void nullKeyPassesBytesUnchanged() {
		byte[] plain = {1, 2, 3, -1};
		byte[] bytes = plain.clone();
		Cipher cipher = Cipher.createCipher(null);
		cipher.encrypt(bytes, 0, bytes.length);
		assertArrayEquals(plain, bytes);
		byte[] dest = new byte[2];
		cipher.encrypt(bytes, 1, dest, 0, 2);
		assertArrayEquals(new byte[]{2, 3}, dest);
	}
}
