/*
 * An immutable bundle of the drawable resources and colours for one tuner theme. All values are
 * fixed at construction and read only through the getters.
 */
package com.group.ether.tuned.model;

import android.content.res.ColorStateList;

/**
 * The resources and colours that TunerActivity.applyTheme gives the tuner's views.
 */
public class ThemeStyle {

    private final int backgroundResource;
    private final int labelColor;
    /**
     * A ColorStateList instead of a single colour lets button text vary with view state, such as
     * pressed or disabled.
     */
    private final ColorStateList buttonTextColors;
    private final int buttonResource;
    private final int glassResource;

    public ThemeStyle(int backgroundResource, int labelColor, ColorStateList buttonTextColors,
                      int buttonResource, int glassResource) {
        this.backgroundResource = backgroundResource;
        this.labelColor = labelColor;
        this.buttonTextColors = buttonTextColors;
        this.buttonResource = buttonResource;
        this.glassResource = glassResource;
    }

    public int getBackgroundResource() {
        return backgroundResource;
    }

    public int getLabelColor() {
        return labelColor;
    }

    public ColorStateList getButtonTextColors() {
        return buttonTextColors;
    }

    public int getButtonResource() {
        return buttonResource;
    }

    public int getGlassResource() {
        return glassResource;
    }
}
