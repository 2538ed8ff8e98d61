// Stand-in for the class that view binding generates from activity_share.xml.
package com.evviro.kycs.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.evviro.kycs.R

/**
 * Looks up all five share-screen views once; requireViewById throws if an id is missing, so a
 * layout lacking one fails at construction.
 */
class ActivityShareBinding private constructor(val root: View) {
    val progressSpinner: ProgressBar = root.requireViewById(R.id.progress_spinner)
    val statusText: TextView = root.requireViewById(R.id.status_text)
    val detailText: TextView = root.requireViewById(R.id.detail_text)
    val actionButton: Button = root.requireViewById(R.id.action_button)
    val cancelButton: Button = root.requireViewById(R.id.cancel_button)

    companion object {
        // Inflates with no parent and without attaching, so the caller must set root as the
        // content view itself.
        fun inflate(inflater: LayoutInflater) =
            ActivityShareBinding(inflater.inflate(R.layout.activity_share, null, false))
    }
}
