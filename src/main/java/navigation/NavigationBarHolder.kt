package navigation

/** A navigation bar's side of its menu: the listener it hands selections to. */
class NavigationBarHolder(val listener: NavigationListener?)
