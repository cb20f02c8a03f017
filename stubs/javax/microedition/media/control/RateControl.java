package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Stand-in for the MMAPI RateControl, which MicroEmulator 2.0.4 does not ship.
 * Only the members GameScreen calls; MicroEmulator's players hand out no such control.
 */
public interface RateControl extends Control {
    int getMinRate();

    int getMaxRate();

    /**
     * MMAPI also declares getRate.
     */
    int setRate(int millirate);
}
