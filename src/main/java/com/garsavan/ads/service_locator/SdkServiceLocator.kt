package com.garsavan.ads.service_locator

import com.garsavan.ads.repository.EventsRepository
import com.garsavan.ads.service.RequestIdGenerator
import com.garsavan.ads.service.TimeProvider

/**
 * Lightweight service locator for SDK internals.
 *
 * [eventsRepository] must be set before it is read.
 */
internal object SdkServiceLocator {

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var eventsRepository: EventsRepository
    /**
     * Created once on first access and then shared by all callers.
     */
    val requestIdGenerator: RequestIdGenerator by lazy {
        RequestIdGenerator()
    }
    val timeProvider: TimeProvider by lazy {
        TimeProvider()
    }
}
