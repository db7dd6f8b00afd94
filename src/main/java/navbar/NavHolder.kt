package navbar

/** The bottom bar's listener as the bar's menu callback reads it. */
typealias NavHolder = navigation.BottomNavSelectionListener
