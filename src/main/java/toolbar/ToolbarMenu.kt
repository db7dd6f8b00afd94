package toolbar

import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar

/** The click listener an ActionMenuView hands its items to. */
typealias ItemClickHandler = ActionMenuView.OnMenuItemClickListener

/** The click listener a Toolbar hands its menu items to. */
typealias MenuClickListener = Toolbar.OnMenuItemClickListener

/** The toolbar's own listener on its ActionMenuView. */
abstract class ToolbarHolder(val toolbar: Toolbar) : ActionMenuView.OnMenuItemClickListener
