package com.garsavan.ads.service

/**
 * Gives the user's country code each time it is called.
 */
fun interface CountryCodeProvider {
    fun invoke(): String
}
