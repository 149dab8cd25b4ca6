// Stand-in for the Croller library, which no registry serves: the listener the dimmer rows of
// customListAdapter set on their Croller dial. Written from those callers only.
package com.sdsmdg.harjot.crollerTest;

public interface OnCrollerChangeListener {

    /** The user moved the dial to a new progress. */
    void onProgressChanged(Croller croller, int progress);

    /** A finger went down on the dial. */
    void onStartTrackingTouch(Croller croller);

    /** The finger was lifted; getProgress() holds the chosen value. */
    void onStopTrackingTouch(Croller croller);
}
