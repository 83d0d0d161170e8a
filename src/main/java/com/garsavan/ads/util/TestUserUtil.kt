package com.garsavan.ads.util

object TestUserUtil {
    /**
     * The player id the SDK validates and hands to every repository: the id it is given.
     */
    fun resolvePlayerId(userId: String): String = userId
}
