package host

/** A host that a component's controller is made for (FragmentActivity's host callbacks). */
open class ComponentHost {
    /** The controller bound to this host. */
    inner class Controller
}
