package com.lanbetro.tensuralower.skill.pinkglutton;

/** Pure Pink Glutton routing and flooring rules. */
public final class PinkGluttonRules {
    private PinkGluttonRules() {}

    public static int activeCount(boolean mastered) { return mastered ? 3 : 2; }

    /**
     * Unmastered cycling toggles between 0 and 2, skipping 1; mastered cycles 0, 1, 2, 0.
     */
    public static int nextAbsorption(int selected, boolean mastered) {
        if (!mastered) return selected == 0 ? 2 : 0;
        return Math.floorMod(selected + 1, 3);
    }

    /** Extra share still needed after the reserve has already filled. */
    public static double extraShare(double share, double alreadyFilled) { return Math.max(0, share - alreadyFilled); }

    /** Splits the digested reward evenly between magicules and aura. */
    public static double[] digestEnergy(double currentMP, double currentAP, double rewardEP) {
        // Each pool gets half the reward: 100 EP on top of 50 MP and 30 AP gives 100 MP and 80 AP.
        return new double[] { currentMP + rewardEP / 2.0, currentAP + rewardEP / 2.0 };
    }

    public static boolean shouldRelease(boolean enabled, boolean alive, boolean expired,
                                        boolean sameDimension, boolean pendingRelease) {
        // Any single failed condition forces a release; all must hold to keep going.
        return !enabled || !alive || expired || !sameDimension || pendingRelease;
    }

    /** Only a target with lower EP than the user, and not expelled, may be absorbed. */
    public static boolean mayAbsorb(boolean expelled, double rawPlayerEP, double targetEP) {
        return !expelled && rawPlayerEP > targetEP;
    }

    public static boolean weakenedForConsume(double targetEP, double health, double maxHealth,
                                             double epThreshold, double healthThreshold) {
        // Non-finite values, dead targets and zero max health never count as weakened.
        if (!Double.isFinite(targetEP) || !Double.isFinite(health)
                || !Double.isFinite(maxHealth) || health <= 0 || maxHealth <= 0) return false;
        return targetEP <= epThreshold || health <= maxHealth * healthThreshold;
    }

    /**
     * Samples a finite percentage interval; health rewards are rounded to
     * tenths, other rewards to whole numbers.
     */
    public static double rolledReward(double maxShare, double minShare, double maxConfiguredShare,
                                      double randomUnit, boolean restoresHealth) {
        if (!Double.isFinite(maxShare) || maxShare <= 0) return 0;
        // Bounds are sorted and clamped to [0, 1] whichever order they arrive in, so a swapped min
        // and max still give a valid interval.
        double low = Math.max(0, Math.min(minShare, maxConfiguredShare));
        double high = Math.min(1, Math.max(minShare, maxConfiguredShare));
        double share = low + (high - low) * Math.max(0, Math.min(1, randomUnit));
        double precision = restoresHealth ? 10.0 : 1.0;
        // Adding 0.5 before flooring rounds half up. A max of 40 at share 0.37 gives 14.8 for
        // health rewards and 15 otherwise.
        return Math.floor(maxShare * share * precision + 0.5) / precision;
    }

    /** Absorption time in ticks, interpolated across the seconds range by the EP gap. */
    public static int absorptionTicks(double userEP, double targetEP, int fastestSeconds, int slowestSeconds) {
        // Swapped bounds are sorted, so the result always lies between the two.
        int fast = Math.min(fastestSeconds, slowestSeconds);
        int slow = Math.max(fastestSeconds, slowestSeconds);
        // The divisor is at least 1, so a user EP of zero cannot divide by zero. A target with 25
        // of the user's 100 EP gives a gap of 0.75, and seconds 2 and 10 give 8 s, which is 160
        // ticks.
        double gap = Math.max(0, Math.min(1, 1 - targetEP / Math.max(1, userEP)));
        return (int) Math.round((fast + (slow - fast) * gap) * 20.0);
    }

    /**
     * Clearing granted skills must not touch one the player learned
     * independently while the stomach was full.
     */
    public static boolean removeBorrowed(boolean borrowed, boolean originallyOwned) {
        return borrowed && !originallyOwned;
    }

    /**
     * Slab test along the segment from origin to end. Returns the entry fraction in [0, 1], or
     * infinity when the box is missed within the segment.
     */
    public static double intersection(double[] origin, double[] end, double[] minimum, double[] maximum) {
        double entry = 0, exit = 1;
        for (int axis = 0; axis < 3; axis++) {
            double delta = end[axis] - origin[axis];
            // An axis with almost no movement can only hit if the origin already lies inside that
            // slab, and skipping it avoids dividing by near zero.
            if (Math.abs(delta) < 1.0E-9) {
                if (origin[axis] < minimum[axis] || origin[axis] > maximum[axis]) {
                    return Double.POSITIVE_INFINITY;
                }
                continue;
            }
            double a = (minimum[axis] - origin[axis]) / delta;
            double b = (maximum[axis] - origin[axis]) / delta;
            entry = Math.max(entry, Math.min(a, b));
            exit = Math.min(exit, Math.max(a, b));
            if (entry > exit) return Double.POSITIVE_INFINITY;
        }
        return entry;
    }
}
