/*
 * Plain mutable bundle of a scale, a translation point and a rotation.
 */
package com.zentario.jmapandroidsdk.rendering_engine;

import android.graphics.PointF;

/**
 * Class used for bundling together map transform values.
 */

public class Transform {
    private float scale;
    private PointF translate;
    private float rotate;

    /**
     * Leaves translate null, with scale and rotate at 0.
     */
    public Transform() {
        this.scale = 0f;
        this.rotate = 0f;
    }

    public Transform(float scale, PointF translate, float rotate) {
        this.scale = scale;
        this.translate = translate;
        this.rotate = rotate;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * Returns the stored PointF itself, so changing it also changes this Transform.
     */
    public PointF getTranslate() {
        return translate;
    }

    public void setTranslate(PointF translate) {
        this.translate = translate;
    }

    public float getRotate() {
        return rotate;
    }

    public void setRotate(float rotate) {
        this.rotate = rotate;
    }
}
