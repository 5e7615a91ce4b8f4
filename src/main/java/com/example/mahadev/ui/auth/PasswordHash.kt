package com.example.mahadev.ui.auth

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Passwords are stored in users/{phone} as "pbkdf2:salt:hash" (PBKDF2 with HMAC-SHA256 and a random
 * salt), never as typed.
 */
private const val PREFIX = "pbkdf2"
private const val ITERATIONS = 100_000

private fun pbkdf2(password: String, salt: ByteArray): ByteArray =
    SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)).encoded

fun hashPassword(password: String): String {
    val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
    val encoder = Base64.getEncoder()
    return "$PREFIX:${encoder.encodeToString(salt)}:${encoder.encodeToString(pbkdf2(password, salt))}"
}

/** A stored value without the prefix was saved before passwords were hashed, and is compared as it is. */
fun passwordMatches(password: String, stored: String?): Boolean {
    if (stored == null || !isPasswordHashed(stored)) return stored == password
    val (_, salt, hash) = stored.split(":")
    val decoder = Base64.getDecoder()
    return MessageDigest.isEqual(pbkdf2(password, decoder.decode(salt)), decoder.decode(hash))
}

fun isPasswordHashed(stored: String) = stored.startsWith("$PREFIX:")
