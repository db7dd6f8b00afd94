package toolbar

import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar

/** The toolbar's own listener on its ActionMenuView. */
abstract class ToolbarHolder(val toolbar: Toolbar) : ActionMenuView.OnMenuItemClickListener
