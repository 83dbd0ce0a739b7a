package com.renvetix.tvgallery

import androidx.fragment.app.Fragment

/**
 * Tells the user how to send feedback; MainFragment puts it in the popup frame.
 */
class FeedbackFragment : Fragment(R.layout.feedback_fragment)
