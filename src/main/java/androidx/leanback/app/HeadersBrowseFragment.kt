package androidx.leanback.app

/**
 * A BrowseSupportFragment whose package-private showHeaders(boolean) is open to its subclasses.
 */
open class HeadersBrowseFragment : BrowseSupportFragment() {

    /**
     * Widening to public lets code outside the leanback package call showHeaders.
     */
    public override fun showHeaders(show: Boolean) {
        super.showHeaders(show)
    }
}
