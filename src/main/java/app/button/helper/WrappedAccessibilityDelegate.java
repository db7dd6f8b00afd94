/*
 * Adds accessibility details for several Material views, with mode choosing both the behavior and
 * the type that target is cast to: 0 a MaterialButtonToggleGroup, 1 a CheckableImageButton, 2 a
 * NavigationMenuItemView, 3 a Snackbar. Node info is first filled by the wrapped originalDelegate
 * and then adjusted. The dismiss action advertised by the default node-info branch is carried out
 * by the mode 3 branch of performAccessibilityAction. A target whose type does not match its mode
 * makes the cast throw ClassCastException.
 */
package app.button.helper;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import app.stream.TaggedHolder;
import app.view.ViewSupport;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.internal.CheckableImageButton;
import com.google.android.material.internal.NavigationMenuItemView;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.BaseTransientBottomBar;

import accessibility.DelegateBase;
import accessibility.NodeInfoWrapper;

public final class WrappedAccessibilityDelegate extends DelegateBase {
    public final Object target;
    public final int mode;

    public WrappedAccessibilityDelegate(Object target, int mode) {
        super();
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View view, NodeInfoWrapper wrapper) {
        View.AccessibilityDelegate delegate = this.originalDelegate;
        switch (this.mode) {
            case 0: {
                delegate.onInitializeAccessibilityNodeInfo(view, wrapper.node);
                MaterialButtonToggleGroup group = (MaterialButtonToggleGroup) this.target;
                // position among the visible buttons, -1 when not found
                int index = -1;
                // Counts only visible MaterialButton children ahead of the view. Example: children
                // A, B (GONE), C give C index 1 because B is skipped; children that are not
                // buttons never advance the count.
                if (view instanceof MaterialButton) {
                    int buttonIndex = 0;
                    for (int child = 0; child < group.getChildCount(); child++) {
                        // The view is checked before counting, so it never counts itself.
                        if (group.getChildAt(child) == view) {
                            index = buttonIndex;
                            break;
                        }
                        if (group.getChildAt(child) instanceof MaterialButton && group.getChildAt(child).getVisibility() != View.GONE) {
                            ++buttonIndex;
                        }
                    }
                }

                // The computed index and the button's checked state go into the collection item
                // info, so hidden or non-button siblings don't shift the announced position.
                wrapper.setCollectionItemInfo(TaggedHolder.obtainCollectionItem(0, 1, index, 1, ((MaterialButton) view).isChecked()));
                return;
            }
            case 1: {
                AccessibilityNodeInfo node = wrapper.node;
                delegate.onInitializeAccessibilityNodeInfo(view, node);
                CheckableImageButton button = (CheckableImageButton) this.target;
                // Checkable and checked come from the target button, not from view.
                node.setCheckable(button.isCheckable());
                node.setChecked(button.isChecked());
                return;
            }
            case 2: {
                delegate.onInitializeAccessibilityNodeInfo(view, wrapper.node);
                // Checkable is read from the menu item's hidden checkable field and unboxed.
                wrapper.node.setCheckable((Boolean) ViewSupport.hidden((NavigationMenuItemView) this.target, "checkable"));
                return;
            }
            default: {
                delegate.onInitializeAccessibilityNodeInfo(view, wrapper.node);
                // Every mode other than 0 to 2 lands here. The node is marked dismissable and
                // offers ACTION_DISMISS.
                wrapper.addAction(AccessibilityNodeInfo.ACTION_DISMISS);
                wrapper.node.setDismissable(true);
                return;
            }
        }
    }

    @Override
    public void onInitializeAccessibilityEvent(View view, AccessibilityEvent accessibilityEvent)
    {
        switch (this.mode)
        {
            case 1:
                super.onInitializeAccessibilityEvent(view, accessibilityEvent);
                // Set after the superclass call, so the event reports the target's checked state.
                accessibilityEvent.setChecked(((CheckableImageButton)this.target).isChecked());
                return;

            default:
                super.onInitializeAccessibilityEvent(view, accessibilityEvent);
                return;
        }
    }

    @Override
    public boolean performAccessibilityAction(View view, int action, Bundle arguments) {
        switch (this.mode) {
            case 3: {
                boolean handled;
                // Dismiss goes to the snackbar's hidden dispatchDismiss with DISMISS_EVENT_MANUAL
                // and counts as handled; every other action falls through to the superclass.
                if(action == AccessibilityNodeInfo.ACTION_DISMISS) {
                    Snackbar snackbar = (Snackbar) this.target;
                    ViewSupport.callHidden(snackbar, "dispatchDismiss", BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_MANUAL);
                    handled = true;
                }
                else {
                    handled = super.performAccessibilityAction(view, action, arguments);
                }

                return handled;
            }
            default: {
                return super.performAccessibilityAction(view, action, arguments);
            }
        }
    }
}
