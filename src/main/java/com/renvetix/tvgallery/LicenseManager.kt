package com.renvetix.tvgallery

import android.content.Context
import com.renvetix.tvgallery.model.SecurePreferences
import com.renvetix.tvgallery.stubs.BillingService

/**
 * The premium licence: kept in SecurePreferences, bought through the billing service.
 */
class LicenseManager(private val context: Context) {

    /**
     * Read from SecurePreferences on every access, so a purchase shows at once.
     */
    val isPurchased: Boolean
        get() = SecurePreferences.getInstance(context).isPremium

    /**
     * Records premium only when the billing service answers paid; returns that answer.
     */
    fun purchase(): Boolean {
        // An unpaid answer writes nothing, so a premium flag already stored stays set.
        val paid = BillingService.purchase()
        if (paid) {
            SecurePreferences.getInstance(context).isPremium = true
        }
        return paid
    }
}
