package app.button.helper;

import app.pricing.BackendAdapter;
import app.view.ViewSupport;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;

import com.google.android.material.ripple.RippleUtils;

import shape.ShapeOverlay;

import shape.ShapeFillDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.shape.Shapeable;
import shape.ShapeOverride;

public final class MaterialButtonHelper {
    public boolean isInitialized;
    public ShapeAppearanceModel shapeAppearanceModel;
    public ShapeOverride shapeAppearanceOverride;
    public ShapeOverlay shapeOverlay;
    public final MaterialButton materialButton;
    public ColorStateList rippleColor;
    public int rippleAlpha;
    public BackendAdapter tintConfig;
    public ColorStateList tintList;
    public PorterDuff.Mode tintMode;
    public ColorStateList strokeColor;
    public int strokeWidth;
    public int cornerRadius;
    public int insetLeft;
    public int insetTop;
    public int insetRight;
    public int insetBottom;
    public RippleDrawable backgroundLayer;
    public boolean useThemeColor;
    public boolean isToggled;
    public boolean isCheckable;
    public boolean toggleOnClick;
    public ShapeFillDrawable rippleMask;

    public MaterialButtonHelper(MaterialButton materialButtonObj, ShapeAppearanceModel shapeAppearanceModel) {
        this.useThemeColor = false;
        this.isToggled = false;
        this.isInitialized = false;
        this.toggleOnClick = true;

        this.materialButton = materialButtonObj;
        this.shapeAppearanceModel = shapeAppearanceModel;
    }

    // false selects the background fill (layer 1), true the fill beneath it (layer 0)
    public final ShapeFillDrawable getShapeDrawable(boolean surface) {
        RippleDrawable rippleDrawableObj = this.backgroundLayer;
        if (rippleDrawableObj != null && rippleDrawableObj.getNumberOfLayers() > 0) {
            Object obj = this.backgroundLayer.getDrawable(0);
            LayerDrawable object = (LayerDrawable) ((InsetDrawable) obj).getDrawable();
            return (ShapeFillDrawable) object.getDrawable(!surface ? 1 : 0);
        }

        return null;
    }

    public final void updatePadding(int topInset, int bottomInset) {
        MaterialButton button = this.materialButton;
        int originalStart = button.getPaddingStart();
        int originalTop = button.getPaddingTop();
        int originalEnd = button.getPaddingEnd();
        int originalBottom = button.getPaddingBottom();

        int currentTopInset = this.insetTop;
        int currentBottomInset = this.insetBottom;

        this.insetBottom = bottomInset;
        this.insetTop = topInset;

        if (!this.isToggled) {
            this.rebuildBackground();
        }

        button.setPaddingRelative(originalStart, originalTop + topInset - currentTopInset, originalEnd, originalBottom + bottomInset - currentBottomInset);
    }

    public final void rebuildBackground() {
        ShapeFillDrawable backgroundFill = new ShapeFillDrawable(this.shapeAppearanceModel);
        if (this.shapeAppearanceOverride != null) {
            backgroundFill.setShapeAppearanceOverride(this.shapeAppearanceOverride);
        }
        if (this.shapeOverlay != null) {
            backgroundFill.setShapeOverlay(this.shapeOverlay);
        }
        if (this.tintConfig != null) {
            backgroundFill.adapter = this.tintConfig; 
        }

        MaterialButton button = this.materialButton;
        backgroundFill.initializeElevationOverlay(button.getContext());
        backgroundFill.setTintList(this.tintList);
        
        if (this.tintMode != null) {
            backgroundFill.setTintMode(this.tintMode);
        }
        
        ColorStateList defaultStateList = this.rippleColor;
        backgroundFill.state.cornerRadius = this.cornerRadius;
        backgroundFill.invalidateSelf();
        backgroundFill.setFillColor(defaultStateList);

        ShapeFillDrawable rippleFill = new ShapeFillDrawable(this.shapeAppearanceModel);
        if (this.shapeAppearanceOverride != null) {
            rippleFill.setShapeAppearanceOverride(this.shapeAppearanceOverride);
        }
        if (this.shapeOverlay != null) {
            rippleFill.setShapeOverlay(this.shapeOverlay);
        }
        rippleFill.setTint(0);

        int fillColor = 0;
        if (this.useThemeColor) {
            // theme color attribute resolved against the button
            int colorAttr = 2130968878;
            MaterialButton view = this.materialButton;
            fillColor = MaterialColors.getColor(view, colorAttr);
        }
        rippleFill.state.cornerRadius = this.cornerRadius;
        rippleFill.invalidateSelf();
        rippleFill.setFillColor(ColorStateList.valueOf(fillColor));

        this.rippleMask = new ShapeFillDrawable(this.shapeAppearanceModel);
        if (this.shapeAppearanceOverride != null) {
            this.rippleMask.setShapeAppearanceOverride(this.shapeAppearanceOverride);
        }
        if (this.shapeOverlay != null) {
            this.rippleMask.setShapeOverlay(this.shapeOverlay);
        }
        this.rippleMask.setTint(-1);

        ColorStateList sanitizedRippleColor = RippleUtils.sanitizeRippleDrawableColor(this.strokeColor);
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{rippleFill, backgroundFill});
        InsetDrawable inset = new InsetDrawable(layerDrawable, this.insetLeft, this.insetTop, this.insetRight, this.insetBottom);
        
        this.backgroundLayer = new RippleDrawable(sanitizedRippleColor, inset, this.rippleMask);
        ViewSupport.callHidden(button, "setInternalBackground", this.backgroundLayer);

        ShapeFillDrawable currentShape = this.getShapeDrawable(false);
        if (currentShape != null) {
            currentShape.setAlpha(this.rippleAlpha);
            currentShape.setState(button.getDrawableState());
        }
    }

    public final void updateShapes() {
        ShapeFillDrawable shape1 = this.getShapeDrawable(false);
        if (shape1 != null) {
            if (this.shapeAppearanceOverride != null) {
                shape1.setShapeAppearanceOverride(this.shapeAppearanceOverride);
            } else {
                shape1.setShapeAppearanceModel(this.shapeAppearanceModel);
            }
            if (this.shapeOverlay != null) {
                shape1.setShapeOverlay(this.shapeOverlay);
            }
        }
        
        ShapeFillDrawable shape2 = this.getShapeDrawable(true);
        if (shape2 != null) {
            if (this.shapeAppearanceOverride != null) {
                shape2.setShapeAppearanceOverride(this.shapeAppearanceOverride);
            } else {
                shape2.setShapeAppearanceModel(this.shapeAppearanceModel);
            }
            if (this.shapeOverlay != null) {
                shape2.setShapeOverlay(this.shapeOverlay);
            }
        }
        
        Shapeable background = (this.backgroundLayer != null && this.backgroundLayer.getNumberOfLayers() > 1) ?
            (this.backgroundLayer.getNumberOfLayers() > 2 ?
                (Shapeable) this.backgroundLayer.getDrawable(2) : 
                (Shapeable) this.backgroundLayer.getDrawable(1)) : null;
        
        if (background != null) {
            background.setShapeAppearanceModel(this.shapeAppearanceModel);
            if (background instanceof ShapeFillDrawable) {
                ShapeFillDrawable internalShapeDrawable = (ShapeFillDrawable) background;
                if (this.shapeAppearanceOverride != null) {
                    internalShapeDrawable.setShapeAppearanceOverride(this.shapeAppearanceOverride);
                }
                if (this.shapeOverlay != null) {
                    internalShapeDrawable.setShapeOverlay(this.shapeOverlay);
                }
            }
        }
    }

    public final void updateTintColors() {
        MaterialButton button = this.materialButton;

        ShapeFillDrawable shape1 = this.getShapeDrawable(false);
        ShapeFillDrawable shape2 = this.getShapeDrawable(true);
        if (shape1 != null) {
            ColorStateList defaultStateList = this.rippleColor;
            shape1.state.cornerRadius = this.cornerRadius;
            shape1.invalidateSelf();
            shape1.setFillColor(defaultStateList);
            if (shape2 != null) {
                int fillColor = this.useThemeColor ? MaterialColors.getColor(button, 2130968878) : 0;
                shape2.state.cornerRadius = this.cornerRadius;
                shape2.invalidateSelf();
                shape2.setFillColor(ColorStateList.valueOf(fillColor));
            }
        }
    }
}
