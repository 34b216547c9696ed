/*
 * Stand-in for the phone's media engine: the JSR-135 RateControl interface, with only the
 * members that the program uses. Rates are in milli-percent: 100000 is normal speed.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface RateControl extends Control {
    int setRate(int millirate);

    int getMinRate();

    int getMaxRate();
}
