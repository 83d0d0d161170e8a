package com.garsavan.ads.initialization

/**
 * How the SDK was initialized: NORMAL serves ads, HOLDOUT users get none.
 */
enum class InitializationType {
    NORMAL,
    HOLDOUT,
}
