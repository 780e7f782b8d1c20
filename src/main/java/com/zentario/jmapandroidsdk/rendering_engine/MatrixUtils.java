package com.zentario.jmapandroidsdk.rendering_engine;

import android.graphics.Matrix;

public class MatrixUtils {
    protected static final String TAG = "MatrixUtils";

    /**
     * One buffer is shared by all getters. Calls from different threads at the same time can
     * overwrite each other's values.
     */
    public static float matrixArray[] = new float[9];

    /**
     * Returns the translation-x from a given transform matrix.
     *
     * @param m
     * The transform matrix to interpret.
     */
    public static float getTransX(Matrix m) {
        // A null matrix yields NaN instead of throwing, so callers should check the result with
        // Float.isNaN.
        if (m == null) {
            return Float.NaN;
        }

        m.getValues(matrixArray);
        return matrixArray[Matrix.MTRANS_X];
    }

    /**
     * Returns the translation-y from a given transform matrix.
     *
     * @param m
     * The transform matrix to interpret.
     */
    public static float getTransY(Matrix m) {
        if (m == null) {
            return Float.NaN;
        }

        m.getValues(matrixArray);
        return matrixArray[Matrix.MTRANS_Y];
    }

    /**
     * Returns the total rotation from a given transform matrix in degrees.
     */
    public static float getRotDgrs(Matrix m) {
        if (m == null) {
            return Float.NaN;
        }

        return (float) Math.toDegrees(getRotRads(m));
    }

    /**
     * Returns the total rotation from a given transform matrix in radians.
     */
    public static float getRotRads(Matrix m) {
        if (m == null) {
            return Float.NaN;
        }

        m.getValues(matrixArray);
        // For a pure rotation by θ, MSKEW_Y is sin θ and MSCALE_Y is cos θ. For example, 90° gives
        // atan2(1, 0) = π/2. The result lies in (-π, π].
        return (float) Math.atan2(matrixArray[Matrix.MSKEW_Y],
                matrixArray[Matrix.MSCALE_Y]);
    }

    /**
     * Returns the total x-axis scale from a given transform matrix.
     */
    public static float getScaleX(Matrix m) {
        if (m == null) {
            return Float.NaN;
        }

        m.getValues(matrixArray);
        // Length of the first row, which rotation leaves unchanged. For example, scale 2 rotated
        // 90° has MSCALE_X 0 and MSKEW_X -2, giving 2.
        return (float) Math.sqrt((Math.pow(matrixArray[Matrix.MSCALE_X], 2) +
                Math.pow(matrixArray[Matrix.MSKEW_X], 2)));
    }

    /**
     * Returns the total y-axis scale from a given transform matrix.
     */
    public static float getScaleY(Matrix m) {
        if (m == null) {
            return Float.NaN;
        }

        m.getValues(matrixArray);
        // Length of the second row, which gives the y scale independent of rotation.
        return (float) Math.sqrt(Math.pow(matrixArray[Matrix.MSKEW_Y], 2) +
                Math.pow(matrixArray[Matrix.MSCALE_Y], 2));
    }

    /**
     * Constant for identity Matrix
     */
    public static final Matrix IDENTITY = new Matrix();
}
