package navigation

import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.MenuBuilder
import app.stream.TaggedHolder
import com.google.android.material.navigation.NavigationBarView

/**
 * The bottom bar's listener on the screen whose tab is selectedId: a selection goes through the bar's
 * menu callback, TaggedHolder kind 20, which opens the chosen screen from host.
 */
class BottomNavSelectionListener(val selectedId: Int, val host: AppCompatActivity) :
    NavigationListener, NavigationBarView.OnItemSelectedListener {
    override fun onNavigationItemSelected(item: MenuItem): Boolean =
        TaggedHolder(NavigationBarHolder(this), 20).onMenuItemSelected(MenuBuilder(host), item)
}
