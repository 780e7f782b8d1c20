/*
 * Groups shape drawables into one icon: the shapes are drawn in the order they were added and
 * share the icon's visibility. Applying a JIconStyle gives each shape the style listed under its
 * class name, along with that style's alpha.
 */
package com.zentario.jmapandroidsdk.rendering_engine.drawables;

import android.graphics.Canvas;

import com.zentario.jmapandroidsdk.styles.JIconStyle;

import java.util.ArrayList;

public class JIconDrawable extends JDrawable {

    // Properties
    private JIconStyle iconStyle;
    private ArrayList<JShapeDrawable> shapeDrawables;
    private int waypointId;

    // Constructor
    public JIconDrawable() {
        initialize();
    }

    // Methods
    private void initialize() {
        // Create list to store drawables that compose the icon
        shapeDrawables = new ArrayList<>();

        // The list already exists at this point, and must, because the setVisible override below
        // loops over it; for now it is still empty.
        setScale(1.0f);
        setVisible(true);
        setHeadsUp(true);
        setCounterScale(true);
    }

    public void addShapeDrawable(JShapeDrawable shapeDrawable) {
        shapeDrawables.add(shapeDrawable);
    }

    public ArrayList<JShapeDrawable> getShapeDrawables() {
        return shapeDrawables;
    }

    @Override
    public void setVisible(boolean isVisible) {
        super.setVisible(isVisible);

        // Propagate visibility to children
        for (JShapeDrawable drawable : shapeDrawables) {
            drawable.setVisible(isVisible);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Render the shape drawables onto the icon
        for (JShapeDrawable shapeDrawable : shapeDrawables) {
            // The icon's own x, y, scale and rotation are not applied here; each child draws its
            // own path as it is.
            shapeDrawable.draw(canvas);
        }
    }

    public JIconStyle getIconStyle() {
        return iconStyle;
    }

    public void setIconStyle(JIconStyle iconStyle) {
        this.iconStyle = iconStyle;

        // Apply fill styles to shapes that contain the corresponding class names
        for (JShapeDrawable shapeDrawable : shapeDrawables) {
            // Only shapes that have already been added are styled; a shape with no class name or
            // no matching style keeps the style it has.
            if (shapeDrawable.getClassName() != null) {
                if (iconStyle.getStyle(shapeDrawable.getClassName()) != null) {
                    shapeDrawable.setStyle(iconStyle.getStyle(shapeDrawable.getClassName()));
                    // This is needed because JShapeDrawable.draw resets the style's alpha to the
                    // shape's own alpha field on every draw.
                    shapeDrawable.setAlpha(shapeDrawable.getStyle().getAlpha());
                }
            }
        }
    }

    public int getWaypointId() {
        return waypointId;
    }

    public void setWaypointId(int waypointId) {
        this.waypointId = waypointId;
    }
}
