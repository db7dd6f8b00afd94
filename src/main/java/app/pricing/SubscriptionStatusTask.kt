package app.pricing

import android.view.View
import app.webview.S8Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.s8.price.ProfileActivity
import ru.s8.price.R

suspend fun subscriptionStatusTask(profile: ProfileActivity) {
    try {
        // Only the fetch runs on IO. The view updates below run on the caller's dispatcher.
        val status = withContext(Dispatchers.IO) { S8Api.runOnIo(profile) }

        when {
            // A null status still offers the renew button, as the error path does.
            status == null -> {
                profile.tvSubStatus.text = profile.getString(2131886517)
                profile.tvSubStatus.setTextColor(profile.getColor(R.color.text))
                profile.tvSubExpiry.text = profile.getString(2131886530)
                profile.btnRenew.visibility = View.VISIBLE
                profile.btnRenew.text = profile.getString(R.string.action_renew)
            }
            else -> ProfileActivity.applyStatus(profile, status)
        }
    } catch (e: Exception) {
        profile.tvSubStatus.text = profile.getString(R.string.page_status_error)
        profile.tvSubStatus.setTextColor(profile.getColor(R.color.text))
        profile.tvSubExpiry.text = ""
        profile.btnRenew.visibility = View.VISIBLE
        profile.btnRenew.text = profile.getString(R.string.action_renew)
    } finally {
        // Loading ends on every outcome: success, null, error or cancellation.
        profile.finishLoading()
    }
}
