/*
 * Creates its key pair once, in the constructor. getPublicKey gives the bytes to send, and
 * setRemotePublicKey turns the other side's bytes into the AES key. encrypt and decrypt both use
 * that key, so they need setRemotePublicKey first. Each sealed message is the nonce followed by
 * the GCM output, and decrypt splits the input at the same offset. The stage enum is only declared
 * here; Streamer keeps and updates it.
 */
package com.pelvara.awaaz;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Voice encryption of one call. Each phone makes an EC (P-256) key pair and sends its public key
 * over the call's own packets; ECDH of the own private key and the other's public key gives both
 * the same secret, whose SHA-256 is an AES-256 key. Each voice packet is AES-GCM with a fresh
 * random 12-byte nonce, sent in front of the ciphertext.
 */
public class Encryptor {

	/**
	 * STAGE_NONE: no key sent; STAGE_KEY_SENT: own key sent, the other's not yet here;
	 * STAGE_READY: both sides hold the shared key.
	 */
	public static enum EncryptionStage {
		STAGE_NONE, STAGE_KEY_SENT, STAGE_READY
	}

	/**
	 * 12 bytes is the standard GCM nonce size and the tag is full length, so every sealed packet
	 * is 12 + 16 = 28 bytes longer than its plaintext.
	 */
	private static final int NONCE_LENGTH = 12;
	private static final int TAG_BITS = 128;

	private final KeyPair keyPair;
	private SecretKeySpec key = null;
	private final SecureRandom random = new SecureRandom();

	public Encryptor() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
			generator.initialize(256);
			keyPair = generator.generateKeyPair();
		} catch (GeneralSecurityException e) {
			// Rethrown as unchecked, so the constructor declares no checked exception even though
			// Streamer builds one per call.
			throw new IllegalStateException(e);
		}
	}

	/* The own public key, X.509 encoded. */
	public byte[] getPublicKey() {
		return keyPair.getPublic().getEncoded();
	}

	/* Derives the shared key from the other side's public key. */
	public void setRemotePublicKey(byte[] remoteKey) throws GeneralSecurityException {
		// The bytes must be an X.509 SubjectPublicKeyInfo, as getPublicKey produces; anything else
		// makes generatePublic throw before the key field is touched, so any earlier key stays in
		// place.
		PublicKey remote = KeyFactory.getInstance("EC").generatePublic(
				new X509EncodedKeySpec(remoteKey));
		KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
		agreement.init(keyPair.getPrivate());
		agreement.doPhase(remote, true);
		byte[] secret = agreement.generateSecret();
		// Hashing gives exactly 32 bytes, the AES-256 key length, whatever the length of the raw
		// secret.
		key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret), "AES");
	}

	public byte[] encrypt(byte[] plain) throws GeneralSecurityException {
		// A fresh random nonce per call is required because reusing a nonce under the same GCM key
		// breaks both secrecy and integrity.
		byte[] nonce = new byte[NONCE_LENGTH];
		random.nextBytes(nonce);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, nonce));
		byte[] sealed = cipher.doFinal(plain);
		// Layout is nonce | ciphertext | tag, so a 60-byte Opus frame becomes 12 + 60 + 16 = 88
		// bytes.
		byte[] out = new byte[NONCE_LENGTH + sealed.length];
		System.arraycopy(nonce, 0, out, 0, NONCE_LENGTH);
		System.arraycopy(sealed, 0, out, NONCE_LENGTH, sealed.length);
		return out;
	}

	/* Throws (AEADBadTagException) when the data was not sealed with the shared key. */
	public byte[] decrypt(byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// The nonce comes from the first 12 bytes and everything after it is ciphertext plus tag;
		// doFinal checks the tag before it returns any plaintext.
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, NONCE_LENGTH));
		return cipher.doFinal(data, NONCE_LENGTH, data.length - NONCE_LENGTH);
	}
}
