package menu

import android.view.MenuItem
import androidx.appcompat.view.menu.MenuBuilder

/** A menu's callback (MenuBuilder.Callback): an item is selected, or the menu closes. */
interface MenuItemCallback {
    fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean
    fun onMenuClosed(menu: MenuBuilder)
}

/** A menu presenter's callback (MenuPresenter.Callback): a submenu opens, or the menu changes. */
interface PresenterCallback {
    fun onSubMenuSelected(menu: MenuBuilder): Boolean
    fun onMenuChanged(menu: MenuBuilder, closeAll: Boolean)
}
