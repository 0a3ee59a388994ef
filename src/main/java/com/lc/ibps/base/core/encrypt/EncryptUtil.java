/*
 * Offers two static helpers: a SHA-256 digest rendered as lowercase hex, and AES decryption of
 * Base64 text with a key read from configuration. Checked crypto exceptions are wrapped in
 * BaseException, so callers need no throws clause.
 */
package com.lc.ibps.base.core.encrypt;

import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密工具类
 */
public class EncryptUtil {

	/**
	 * SHA-256 摘要，返回十六进制字符串。
	 */
	public static String encryptSha256(String value) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// The input is encoded as UTF-8 first, so the same string always yields the same
			// 64-character hex digest; a null value throws NullPointerException.
			return HexFormat.of().formatHex(digest.digest(value.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new BaseException(e);
		}
	}

	/**
	 * AES（ECB/PKCS5Padding）解密 Base64 密文，密钥为配置项 db.encrypt.key。
	 */
	public static String decrypt(String value) {
		try {
			String key = AppUtil.getProperty("db.encrypt.key", "");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			// The key bytes are the UTF-8 bytes of the property; AES accepts only 16, 24 or 32
			// bytes, otherwise init throws InvalidKeyException, which is wrapped below.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
			// Invalid Base64 makes decode throw IllegalArgumentException, which is not a
			// GeneralSecurityException and so escapes unwrapped; a wrong key or bad padding fails
			// in doFinal and is wrapped.
			return new String(cipher.doFinal(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new BaseException(e);
		}
	}
}
