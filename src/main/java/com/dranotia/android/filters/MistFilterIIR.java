/*
 * Runs an IIR filter in transposed direct form II, one sample or an array at a time. The delay
 * state in _z persists between calls, so consecutive calls continue one signal. Coefficients are
 * passed on every call, and any mismatch with the order is logged and returns 0 or an empty array
 * without changing the state.
 */
package com.dranotia.android.filters;

import com.dranotia.android.MSTCentralManager;
import com.dranotia.android.logging.MistLog;

// IIR filter implemented as a direct form II transposed

public class MistFilterIIR {

    int _order;
    /**
     * Holds one delay value per order and starts at zero.
     */
    double[] _z;

    private static final String TAG = "MistFilterIIR";

    // constructor with filter order
    public  MistFilterIIR(int order) {
        _order = order;
        // A negative order throws NegativeArraySizeException, and order 0 is accepted here but
        // rejected by both filter methods.
        _z = new double[order];
    }

    // filter an array of points
    public double[] filter(double[] x, double[] a, double[] b) {
        double y[];

        // Each coefficient array needs order + 1 entries: an order 2 filter takes three a and
        // three b values.
        if (_order > 0  &&  a.length == b.length  &&  a.length == _order + 1) {
            y = new double[x.length];
            for (int i=0; i<x.length; i++) {
                y[i] = filter(x[i], a, b);
            }
            return y;
        }

        if (MSTCentralManager.ERROR)
            MistLog.e(TAG, "ERROR: invalid IIR filter parameters: x = " + x + ", order = " + _order + ", a.length = " + a.length + ", b.length = " + b.length );

        y = new double[0];
        return y;
    }

    // filter one point
    public double filter(double x, double[] a, double[] b) {
        double y = 0;

        if (_order > 0  &&  a.length == b.length  &&  a.length == _order + 1) {
            // a[0] is never read, so the result matches the usual difference equation only when
            // a[0] is 1.
            y = b[0] * x + _z[0];
            // Ascending j reads _z[j] before it is overwritten on the next pass; for order 2 this
            // gives y = b0·x + z0, z0 = b1·x + z1 − a1·y, and then z1 = b2·x − a2·y.
            for (int j=1; j<_order; j++) {
                _z[j-1] = b[j] * x + _z[j] - a[j] * y;
                if ( MSTCentralManager.DEBUG ) {
                    MistLog.d(TAG, "*** MOTION FILTER: j=" + j + ", _z[j-1]=" + _z[j-1] + ", _b[j]=" + b[j] + ", xi=" + x + ", _z[j]=" + _z[j] + ", _a[j]=" + a[j] + ", yi=" + y);
                }
                // A NaN or infinite value is only logged, stays in the state and feeds into every
                // later output.
                if (Double.isNaN(_z[j-1]) ||Double.isInfinite(_z[j-1])) 
                    if (MSTCentralManager.ERROR) 
                        MistLog.e(TAG, "Invalid filter value z NaN or Infinite");
            }
            _z[_order-1] = b[_order] * x - a[_order] * y;
        } else {
            if (MSTCentralManager.ERROR)
                MistLog.e(TAG, "ERROR: invalid IIR filter parameters: xi = " + x + ", order = " + _order + ", a.length = " + a.length + ", b.length = " + b.length );
        }
        // Returns 0 when the parameters are invalid.
        return y;
    }

}
