package com.renvetix.tvgallery.stubs

import androidx.annotation.VisibleForTesting

/**
 * Stand-in for the store's billing service, which is not rebuilt here: every purchase answers
 * unpaid. Only a test's own call may set [answersPaid].
 */
object BillingService {

    @VisibleForTesting
    var answersPaid = false

    fun purchase(): Boolean = answersPaid
}
