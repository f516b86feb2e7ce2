/*
 * Holds five on/off booleans for one website. They are read and switched on by enum constant
 * through get and set, or written either way through one plain setter per flag. Each enum constant
 * maps to one field inside both switches. A new flag therefore needs a constant, a field and a
 * case in each switch; otherwise get and set reject it with IllegalArgumentException.
 */
package com.dorvatix.base;

/**
 * The on/off flags of one website, copied from the account data on each refresh. A flag set while
 * processing (data or goals received) is also stored at the account service by ModelWebsiteDAO.
 */
public class WebsiteFlags {

    public enum flags {
        HYBRID_APP, INTERACTION_HEATMAPS, HAS_TAGGED_FORMS, FLAG_DATA_RECEIVED, FLAG_GOALS_RECEIVED
    }

    /**
     * All five flags start as false until a setter or set switches them on.
     */
    private boolean hybridApp;
    private boolean interactionHeatmaps;
    private boolean hasTaggedForms;
    private boolean flagDataReceived;
    private boolean flagGoalsReceived;

    /**
     * A null argument throws NullPointerException from the switch itself, before the default case
     * is reached.
     */
    public boolean get(flags what) {
        switch (what) {
            case HYBRID_APP:
                return hybridApp;
            case INTERACTION_HEATMAPS:
                return interactionHeatmaps;
            case HAS_TAGGED_FORMS:
                return hasTaggedForms;
            case FLAG_DATA_RECEIVED:
                return flagDataReceived;
            case FLAG_GOALS_RECEIVED:
                return flagGoalsReceived;
            // Only a constant added to the enum without a matching case here reaches this branch.
            default:
                throw new IllegalArgumentException("Unknown website flag " + what);
        }
    }

    /**
     * Switches the flag on.
     */
    public void set(flags what) {
        // This method never clears a flag, so a flag once switched on stays on here.
        switch (what) {
            case HYBRID_APP:
                hybridApp = true;
                break;
            case INTERACTION_HEATMAPS:
                interactionHeatmaps = true;
                break;
            case HAS_TAGGED_FORMS:
                hasTaggedForms = true;
                break;
            case FLAG_DATA_RECEIVED:
                flagDataReceived = true;
                break;
            case FLAG_GOALS_RECEIVED:
                flagGoalsReceived = true;
                break;
            default:
                throw new IllegalArgumentException("Unknown website flag " + what);
        }
    }

    /**
     * Unlike set(flags), these setters store the given value, so they can reset a flag to false,
     * e.g. setHybridApp(false).
     */
    public void setHybridApp(boolean hybridApp) {
        this.hybridApp = hybridApp;
    }

    public void setInteractionHeatmaps(boolean interactionHeatmaps) {
        this.interactionHeatmaps = interactionHeatmaps;
    }

    public void setHasTaggedForms(boolean hasTaggedForms) {
        this.hasTaggedForms = hasTaggedForms;
    }

    public void setFlagDataReceived(boolean flagDataReceived) {
        this.flagDataReceived = flagDataReceived;
    }

    public void setFlagGoalsReceived(boolean flagGoalsReceived) {
        this.flagGoalsReceived = flagGoalsReceived;
    }
}
