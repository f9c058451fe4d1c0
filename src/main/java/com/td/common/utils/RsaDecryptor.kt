/*
 * Turns a Base64 RSA cipher text into the UTF-8 string it encrypts, using a private key held as a
 * Base64 PKCS#8 literal. decrypt rebuilds the key and a new Cipher on every call, so an instance
 * keeps no state between calls and the calls need no order.
 */
package com.td.common.utils

import android.util.Base64
import java.security.KeyFactory
import java.security.spec.PKCS8EncodedKeySpec
import javax.crypto.Cipher

/**
 * Decrypts the bid price: the backend encrypts the plain price text with its RSA public key
 * (PKCS#1 v1.5) and sends it Base64 encoded; the SDK holds the matching private key.
 */
class RsaDecryptor {

    /**
     * @param text Base64 of the RSA cipher text
     * @return the plain text, e.g. "1.25"
     */
    fun decrypt(text: String): String {
        // The raw string literal carries newlines and indentation, so every whitespace character
        // is removed before Base64 decoding.
        val keyBytes = Base64.decode(PRIVATE_KEY.filterNot { it.isWhitespace() }, Base64.DEFAULT)
        // Throws InvalidKeySpecException if the decoded bytes are not a valid PKCS#8 RSA key.
        val privateKey = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(keyBytes))
        // The padding has to match the encrypting side's PKCS#1 v1.5, or doFinal fails with
        // BadPaddingException.
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.DECRYPT_MODE, privateKey)
        // doFinal decrypts one RSA block, which is enough for a short value such as "1.25", four
        // bytes once decrypted; malformed Base64 input makes decode throw
        // IllegalArgumentException.
        return String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), Charsets.UTF_8)
    }

    /**
     * Private, so decrypt is the only reader of the key.
     */
    private companion object {
        /**
         * PKCS#8 private key, Base64; its public half is in the backend stand-in.
         */
        const val PRIVATE_KEY = """
            MIIEvgIBADANBgkqhkiG9w0BAQEFAASCBKgwggSkAgEAAoIBAQDR3MwYjL3RAEH5
            rUjCoYbOWMSCn2j6aLZFRZYxkH9uIUrMtfQYZwshFNj9ytQ8+lXgDWrMfnvmeFJB
            QxlFMuXfQ3RLMUKODqU81J1m7O//8zAXVcJtfCxvMd4UTvIvjUWPEOm7meVdDqXq
            Xtwj45RucIaODcpd4BBgT0L+yVqNiPvG1Yuh9eA2aHDQ+TXe5StKWvfyeSA7b04L
            1W/OcNrkhM5oK7fOYKrjYHvGr4iIAmQpu+A1hvBNXNBjf/vehRXpi+X54tHRiuSV
            jnQj5miiww3YRxelz517zHX0bjfbZbQWu9X1TepSzr4zvUSYz8oeuwXJ0//Aoisf
            0bkiRhwrAgMBAAECggEATxM5PA7b/wJv2Zo3jk66ssmz0dwq/B+0fkmIHEjsGx0k
            SBpPTVqWUPLACHECo69X6EJl+YO3P9IafEjCHtbc0tFh4ms/PrO6Az/Bx2SD0hda
            CZDg38woGgXaPiC5FL3QdeXTjEKir/uy/KqdnFBGP47axG/hzpl80i1LeyF3o1hJ
            OMr3Oco+ZTeg0sXrTKO7qZGfwJirgBONuxaCCeYrmlSxNEiVpfWQ5XVJa2i3Yb7e
            ma9AYD/oV6o7MBFtMcpdvtWvnn39hu00gT1XnuiK34neWKlLnX8goR8JSRQklw51
            L/m6EqV5d0OpYfkwur3apjcrZ07e+EDN8IUAoWEasQKBgQD2KCbA37Ss9ozfuzxV
            7QWRI7AHUO6lk4pDW2UsUPbOCgb6mzH9nmMpiJ8M4suPZOzRXeuybCd1OoAXgSxV
            SkxsVrr5ZNL4Vq70TihvYqHWbaCeprGRbwZQhIw3HdSMS0qKjYEdweiQKws3nbTq
            DYwc7zn1wM1lysUG9XSamhlw1wKBgQDaQRv51l84hXtCBdkXu89NYY8fTOwH0w0v
            Mds3sDsbjGz/D91n2RUXaj3o4Wv6hXv0CCZo90uclXqkf+r5NhLj5+nXaUa1/rKZ
            8FbFNAxihN5zEL7YBXP1h2VK4ieoleaUL6Zjujt9T+nVxaxEhoKhbcUC3UZQPXsM
            OZfjOrdAzQKBgQDBX7Fx+0tYRSdN6yzu45BoAH0cgju33zvSxk2ojsIUAlSRMrIG
            5xJHYohv+wqmz0YrA3lRZR1qPla6IEPPjNqUkV245bfGV3KBgZTKS9WPOffgKlt8
            QJfZUQdFlS2QOOWKCrfPxLEJ8IaTXlTtOU9Eu7nwkVHKEYzOdqzvdvddaQKBgGzA
            pMAJIcl4OcLcRyCcZN+aDUb7fWEouRkbLrDBD7LadjViImDsuqXAOrkgGj3q5ajj
            psAG+ZY8pa/yTZOAbklB9jNwMdvd3gD20UXSeZldu7p6TZ42mWFu5fo6VqiaiRqt
            46st0RbQCySKKxy6Kb1mhRS4TaEOAZJF4HlJeKbBAoGBAICuxldY3h2qyitNsXs2
            1QGrma7KX8JRlWvxn/IY7kwzndoxhCp60xS5StOmLFqaeVuSStJ21uxfTTbe4Ef+
            e0mVgqaoFBZwREMBgxG/0ws4rW3Ey6v6p6XbhfD4/fj65IGMznRxv9/OBiuhLVZL
            JQ+ID/Z8WUuw7TPG9v8jXyJm
        """
    }
}
