/*
 * Turns the ratio of sovereign EP to a shadow's original EP into a fixed power multiplier. Ratios
 * below 3 give the lowest tier, and 3, 5 and 8 start the higher tiers. Mastery selects a table
 * that is higher at every tier.
 */
package com.lanbetro.tensuralower.skill.sovereign;

public final class SovereignGrowthHelper
{
    private static final double TIER_ONE_RATIO = 2.0D;
    private static final double TIER_TWO_RATIO = 3.0D;
    private static final double TIER_THREE_RATIO = 5.0D;
    private static final double TIER_FOUR_RATIO = 8.0D;

    private static final double NORMAL_TIER_ONE_POWER = 0.70D;
    private static final double NORMAL_TIER_TWO_POWER = 0.85D;
    private static final double NORMAL_TIER_THREE_POWER = 1.00D;
    private static final double NORMAL_TIER_FOUR_POWER = 1.10D;

    private static final double MASTERED_TIER_ONE_POWER = 0.80D;
    private static final double MASTERED_TIER_TWO_POWER = 0.95D;
    private static final double MASTERED_TIER_THREE_POWER = 1.10D;
    private static final double MASTERED_TIER_FOUR_POWER = 1.25D;

    private SovereignGrowthHelper()
    {
    }

    /**
     * Non-positive original EP returns 0, and negative sovereign EP counts as 0, so its ratio
     * lands in the lowest tier. For example, ratio 4.9 is tier two: 0.85 normally or 0.95
     * mastered.
     */
    public static double getPowerMultiplier(double sovereignEp, double shadowOriginalEp, boolean mastered)
    {
        if (shadowOriginalEp <= 0.0D)
        {
            return 0.0D;
        }

        double safeSovereignEp = Math.max(0.0D, sovereignEp);
        double ratio = safeSovereignEp / shadowOriginalEp;

        if (mastered)
        {
            if (ratio >= TIER_FOUR_RATIO)
            {
                return MASTERED_TIER_FOUR_POWER;
            }

            if (ratio >= TIER_THREE_RATIO)
            {
                return MASTERED_TIER_THREE_POWER;
            }

            if (ratio >= TIER_TWO_RATIO)
            {
                return MASTERED_TIER_TWO_POWER;
            }

            return MASTERED_TIER_ONE_POWER;
        }

        if (ratio >= TIER_FOUR_RATIO)
        {
            return NORMAL_TIER_FOUR_POWER;
        }

        if (ratio >= TIER_THREE_RATIO)
        {
            return NORMAL_TIER_THREE_POWER;
        }

        if (ratio >= TIER_TWO_RATIO)
        {
            return NORMAL_TIER_TWO_POWER;
        }

        return NORMAL_TIER_ONE_POWER;
    }

    /**
     * Rounds the multiplier to a whole percent, so 0.85 gives 85 and 1.10 gives 110.
     */
    public static int getPowerPercentage(double sovereignEp, double shadowOriginalEp, boolean mastered)
    {
        return (int) Math.round(getPowerMultiplier(sovereignEp, shadowOriginalEp, mastered) * 100.0D);
    }
}
