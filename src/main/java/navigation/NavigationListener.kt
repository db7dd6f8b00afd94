package navigation

/** The item-selected listener that a navigation bar hands its menu selections to. */
interface NavigationListener
