/*
 * Hands out one lazily created LicenseManager and its purchase state app-wide.
 */
package com.renvetix.tvgallery

import android.app.Application

class App : Application() {

    private val license by lazy { LicenseManager(this) }

    fun getLicenseManager(): LicenseManager = license

    fun isPurchased(): Boolean = license.isPurchased
}
