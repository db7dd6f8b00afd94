package app.update

import android.view.View
import androidx.appcompat.app.AppCompatActivity

/** The update Snackbar's action: opens the full update dialog, which can be put off. */
class UpdateSnackbarAction(
    private val host: AppCompatActivity,
    private val info: UpdateInfo,
    private val changelog: String
) : View.OnClickListener {
    override fun onClick(view: View) {
        UpdatePrompter.show(host, info, changelog, false)
    }
}
