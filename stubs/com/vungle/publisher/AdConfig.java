/*
 * Stand-in for the Vungle SDK's ad settings (see VunglePub): it keeps what was set, for the run to read.
 */
package com.vungle.publisher;

public class AdConfig {
    public String placement = null;
    public boolean incentivized = false;
    public boolean backButtonImmediatelyEnabled = false;

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public void setIncentivized(boolean incentivized) {
        this.incentivized = incentivized;
    }

    public void setBackButtonImmediatelyEnabled(boolean backButtonImmediatelyEnabled) {
        this.backButtonImmediatelyEnabled = backButtonImmediatelyEnabled;
    }
}
