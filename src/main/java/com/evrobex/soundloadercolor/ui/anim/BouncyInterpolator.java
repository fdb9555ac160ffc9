package com.evrobex.soundloadercolor.ui.anim;

import android.view.animation.Interpolator;

/**
 *
 * An interpolator that "jitters" at the end
 *
 */
public class BouncyInterpolator implements Interpolator {

    public static final double AMPLITUDE_DEFAULT = 0.2;
    public static final int FREQUENCY_DEFAULT = 20;

    double amplitude;
    double frequency;

    public BouncyInterpolator(double amplitude_, double frequency_) {
        amplitude = amplitude_;
        frequency = frequency_;

    }

    /**
     * y(x) = 1 - e^(-x/amplitude) * cos(frequency * x)
     * @param input in range [0,1]
     * @return the interpolated value
     */
    @Override
    public float getInterpolation(float input) {
        // Starts at 0 and settles toward 1. With the defaults, input 1 gives 1 - e^-5 * cos(20) ≈
        // 0.997. A smaller amplitude damps the swings faster.
        return (float) (-1.0 * Math.pow(Math.E, -input/ amplitude) * Math.cos(frequency * input) + 1.0);
    }
}
