package com.garsavan.ads.service

import java.util.UUID

/**
 * Gives a fresh unique request id on every call.
 */
class RequestIdGenerator {
    operator fun invoke(): String = UUID.randomUUID().toString()
}
