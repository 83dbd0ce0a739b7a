package com.renvetix.tvgallery

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.renvetix.tvgallery.util.toast

/**
 * The purchase screen: an icon, a status text and a purchase button. The "status_text" and
 * "icon_resource" arguments default to the call to action and the big premium icon.
 */
class PurchaseFragment : Fragment(R.layout.purchase_fragment) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no arguments, the icon and text fall back to the defaults below.
        val args = arguments ?: Bundle()
        view.findViewById<ImageView>(R.id.icon)
            .setImageResource(args.getInt("icon_resource", R.drawable.ic_premium_big))
        view.findViewById<TextView>(R.id.label).text =
            args.getString("status_text") ?: getString(R.string.purchase_premium_call_to_action)

        val button = view.findViewById<View>(R.id.button)
        button.setOnClickListener {
            val context = requireContext()
            // The billing answer decides the screen. Paid thanks the user and pops this screen off
            // the back stack. Unpaid keeps it open for another try.
            if ((context.applicationContext as App).getLicenseManager().purchase()) {
                toast(context, R.string.premium_thank_you)
                parentFragmentManager.popBackStack()
            } else {
                toast(context, R.string.purchase_not_completed)
            }
        }
        // Focus starts on the button, so a centre press buys without moving focus first.
        button.requestFocus()
    }
}
