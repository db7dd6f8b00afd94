/*
 * Builds and maintains the layered ripple background of a MaterialButton from the shape, tint,
 * stroke, corner and inset settings held in its public fields. Callers set those fields first and
 * then call a method. rebuildBackground reads the fields and installs a new RippleDrawable whose
 * content is an inset pair of fills. getShapeDrawable digs those fills back out so updateShapes
 * and updateTintColors can restyle them in place without a rebuild. Until rebuildBackground has
 * run once, backgroundLayer is null and the update methods change no fills.
 */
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
    /**
     * Alpha given to the background fill at the end of each rebuildBackground; updateTintColors
     * does not reapply it.
     */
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
    /**
     * Null until rebuildBackground runs; getShapeDrawable and updateShapes reach every fill
     * through this drawable's layers, so replacing it leaves the old fills unreachable.
     */
    public RippleDrawable backgroundLayer;
    public boolean useThemeColor;
    public boolean isToggled;
    public boolean isCheckable;
    public boolean toggleOnClick;
    /**
     * Mask of the current ripple, replaced on each rebuild; it is tinted -1, which as an ARGB int
     * is opaque white, so the ripple is bounded by the shape's outline.
     */
    public ShapeFillDrawable rippleMask;

    /**
     * Builds no drawable; backgroundLayer stays null until rebuildBackground, so the update
     * methods have nothing to change before then.
     */
    public MaterialButtonHelper(MaterialButton materialButton, ShapeAppearanceModel shapeAppearanceModel) {
        this.useThemeColor = false;
        this.isToggled = false;
        this.isInitialized = false;
        this.toggleOnClick = true;

        this.materialButton = materialButton;
        this.shapeAppearanceModel = shapeAppearanceModel;
    }

    // false selects the background fill (layer 1), true the fill beneath it (layer 0)
    public final ShapeFillDrawable getShapeDrawable(boolean surface) {
        // Assumes the layout rebuildBackground creates: ripple layer 0 is an InsetDrawable around
        // a two-layer LayerDrawable. An empty or missing ripple gives null.
        RippleDrawable background = this.backgroundLayer;
        if (background != null && background.getNumberOfLayers() > 0) {
            Object inset = this.backgroundLayer.getDrawable(0);
            LayerDrawable layers = (LayerDrawable) ((InsetDrawable) inset).getDrawable();
            return (ShapeFillDrawable) layers.getDrawable(!surface ? 1 : 0);
        }

        return null;
    }

    /**
     * Shifts the button's top and bottom padding by the change in inset, so content keeps its
     * distance from the visible background edge. Example: old insetTop 4, new 10, padding top 20
     * gives 20 + 10 - 4 = 26.
     */
    public final void updatePadding(int topInset, int bottomInset) {
        MaterialButton button = this.materialButton;
        int originalStart = button.getPaddingStart();
        int originalTop = button.getPaddingTop();
        int originalEnd = button.getPaddingEnd();
        int originalBottom = button.getPaddingBottom();

        // Old insets are read before the fields are overwritten, because the padding delta needs
        // both old and new values.
        int currentTopInset = this.insetTop;
        int currentBottomInset = this.insetBottom;

        // Stored before rebuilding because rebuildBackground reads insetTop and insetBottom for
        // the InsetDrawable.
        this.insetBottom = bottomInset;
        this.insetTop = topInset;

        // While isToggled is set the drawable is left alone, so new insets reach it only on a
        // later rebuild; the padding still moves.
        if (!this.isToggled) {
            this.rebuildBackground();
        }

        button.setPaddingRelative(originalStart, originalTop + topInset - currentTopInset, originalEnd, originalBottom + bottomInset - currentBottomInset);
    }

    public final void rebuildBackground() {
        // All three fills built here share the same model, override and overlay, so their outlines
        // match: the background fill, a fill drawn beneath it, and the ripple mask.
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
        // The radius is written straight into the drawable state rather than through a setter, so
        // invalidateSelf is needed for the new radius to be drawn.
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
        // The under-fill's tint is 0, which is transparent. Its fill is transparent too unless
        // useThemeColor selects the theme color.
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

        // The ripple color comes from strokeColor after RippleUtils sanitizes it.
        ColorStateList sanitizedRippleColor = RippleUtils.sanitizeRippleDrawableColor(this.strokeColor);
        // rippleFill is index 0 and backgroundFill index 1, the order getShapeDrawable relies on;
        // the insets shrink both fills together inside the button's bounds.
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{rippleFill, backgroundFill});
        InsetDrawable inset = new InsetDrawable(layerDrawable, this.insetLeft, this.insetTop, this.insetRight, this.insetBottom);
        
        this.backgroundLayer = new RippleDrawable(sanitizedRippleColor, inset, this.rippleMask);
        // Installs the ripple on the button through its hidden setInternalBackground method.
        ViewSupport.callHidden(button, "setInternalBackground", this.backgroundLayer);

        // Must come after backgroundLayer is assigned, since getShapeDrawable reads that field;
        // copying the drawable state makes the new fill match the button's current state at once.
        ShapeFillDrawable currentShape = this.getShapeDrawable(false);
        if (currentShape != null) {
            currentShape.setAlpha(this.rippleAlpha);
            currentShape.setState(button.getDrawableState());
        }
    }

    /**
     * Reapplies shape settings to the existing fills instead of rebuilding. For each fill, an
     * override when set replaces the model outright, and the overlay is added on top.
     */
    public final void updateShapes() {
        ShapeFillDrawable backgroundShape = this.getShapeDrawable(false);
        if (backgroundShape != null) {
            if (this.shapeAppearanceOverride != null) {
                backgroundShape.setShapeAppearanceOverride(this.shapeAppearanceOverride);
            } else {
                backgroundShape.setShapeAppearanceModel(this.shapeAppearanceModel);
            }
            if (this.shapeOverlay != null) {
                backgroundShape.setShapeOverlay(this.shapeOverlay);
            }
        }
        
        ShapeFillDrawable surfaceShape = this.getShapeDrawable(true);
        if (surfaceShape != null) {
            if (this.shapeAppearanceOverride != null) {
                surfaceShape.setShapeAppearanceOverride(this.shapeAppearanceOverride);
            } else {
                surfaceShape.setShapeAppearanceModel(this.shapeAppearanceModel);
            }
            if (this.shapeOverlay != null) {
                surfaceShape.setShapeOverlay(this.shapeOverlay);
            }
        }
        
        // A ripple from rebuildBackground has two layers, content then mask, so layer 1 is the
        // mask; a third layer, when present, is used instead. With fewer than two layers nothing
        // is updated.
        Shapeable background = (this.backgroundLayer != null && this.backgroundLayer.getNumberOfLayers() > 1) ?
            (this.backgroundLayer.getNumberOfLayers() > 2 ?
                (Shapeable) this.backgroundLayer.getDrawable(2) : 
                (Shapeable) this.backgroundLayer.getDrawable(1)) : null;
        
        if (background != null) {
            // Here the model is always set and the override then applied on top, unlike the
            // either-or used for the fills above.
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

    /**
     * Refreshes fill colors and corner radius in place, as rebuildBackground sets them, but leaves
     * tint, alpha and insets unchanged. Before the first rebuild nothing happens, and the
     * under-fill is touched only when the background fill exists.
     */
    public final void updateTintColors() {
        MaterialButton button = this.materialButton;

        ShapeFillDrawable backgroundShape = this.getShapeDrawable(false);
        ShapeFillDrawable surfaceShape = this.getShapeDrawable(true);
        if (backgroundShape != null) {
            ColorStateList defaultStateList = this.rippleColor;
            backgroundShape.state.cornerRadius = this.cornerRadius;
            backgroundShape.invalidateSelf();
            backgroundShape.setFillColor(defaultStateList);
            if (surfaceShape != null) {
                int fillColor = this.useThemeColor ? MaterialColors.getColor(button, 2130968878) : 0;
                surfaceShape.state.cornerRadius = this.cornerRadius;
                surfaceShape.invalidateSelf();
                surfaceShape.setFillColor(ColorStateList.valueOf(fillColor));
            }
        }
    }
}
