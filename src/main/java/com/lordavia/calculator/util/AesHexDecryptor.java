/*
 * Decrypts hex-encoded AES ciphertext into a string: hexToBytes turns each pair of hex digits into
 * one byte, and aesDecrypt runs a decrypting Cipher over those bytes, using the key text's bytes
 * as the key. The result is decoded with the default charset, and cipher failures reach the caller
 * as checked exceptions.
 */
package com.lordavia.calculator.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * 用AES解密16进制表示的数据
 */

public class AesHexDecryptor {

	public static String decryptHexString(String key, String encData) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// The key text must encode to 16, 24 or 32 bytes, or init throws InvalidKeyException.
		byte [] keyBuffer = key.getBytes();
		byte [] data = hexToBytes(encData);
		byte[] decryptData = aesDecrypt(keyBuffer, data);

		if(decryptData==null)
		{
			return null;
		}
		else
		{
			return new String(decryptData);
		}
	}

	/**
	 * 16进制表示的字符串转换为字节数组
	 * @return	byte[]  字节数组
	 */
	private static byte[] hexToBytes(String hex) {
		int m = 0, n = 0;
		int byteLen = hex.length() / 2; // 每两个字符描述一个字节
		byte[] ret = new byte[byteLen];
		for (int i = 0; i < byteLen; i++) {
			m = i * 2 + 1;
			n = m + 1;
			// Two digits make one byte: "ff" gives 255, which is stored as -1 after the cast. A
			// non-hex digit throws NumberFormatException, and an odd last digit is never read.
			int intVal = Integer.valueOf(hex.substring(i * 2, m) + hex.substring(m, n), 16);
			ret[i] = Byte.valueOf((byte)intVal);
		}
		return ret;
	}



	private static byte[] aesDecrypt(byte[] sCrKey, byte[] cipherText) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		SecretKeySpec key = new SecretKeySpec(sCrKey, "AES");
		Cipher cipher;
		cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(cipherText);

	}
}
