package com.cytetec.pro.util

import java.security.MessageDigest

object HashMD5 {
    /**
     * Lower-case hex MD5 of the UTF-8 text.
     */
    fun getHash(s: String): String =
        MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
