/*
 * Turns a shadow's EP, measured against its sovereign's EP, into one of four ranks, each with a
 * storage-slot cost and an upper ratio bound. fromEp first picks a rank from the ratio and then
 * lifts it to absolute EP floors, so very strong shadows rank high regardless of how strong their
 * owner is.
 */
package com.lanbetro.tensuralower.skill.sovereign;

public enum ShadowRank {
    SOLDIER(1, 0.10D),
    KNIGHT(3, 0.20D),
    COMMANDER(6, 0.35D),
    GENERAL(12, 0.50D);

    private static final double COMMANDER_MINIMUM_EP = 200_000.0D;
    private static final double GENERAL_MINIMUM_EP = 500_000.0D;

    private final int storageSlots;
    private final double maximumEpRatio;

    ShadowRank(int storageSlots, double maximumEpRatio) {
        this.storageSlots = storageSlots;
        this.maximumEpRatio = maximumEpRatio;
    }

    public int getStorageSlots() {
        return storageSlots;
    }

    public double getMaximumEpRatio() {
        return maximumEpRatio;
    }

    /**
     * Negative inputs clamp to 0; sovereign EP of 0 forces ratio 1.0, which gives GENERAL. Example
     * with sovereign 1,000,000: shadow 150,000 gives ratio 0.15, which is KNIGHT; shadow 250,000
     * gives ratio 0.25, also KNIGHT, but the 200,000 floor raises it to COMMANDER.
     */
    public static ShadowRank fromEp(double sovereignEp, double shadowEp) {
        sovereignEp = Math.max(0.0D, sovereignEp);
        shadowEp = Math.max(0.0D, shadowEp);

        if (shadowEp >= GENERAL_MINIMUM_EP) {
            return GENERAL;
        }

        double ratio = sovereignEp <= 0.0D
                ? 1.0D
                : shadowEp / sovereignEp;

        ShadowRank ratioRank;
        if (ratio <= SOLDIER.maximumEpRatio) {
            ratioRank = SOLDIER;
        } else if (ratio <= KNIGHT.maximumEpRatio) {
            ratioRank = KNIGHT;
        } else if (ratio <= COMMANDER.maximumEpRatio) {
            ratioRank = COMMANDER;
        } else {
            ratioRank = GENERAL;
        }

        // The ordinal comparison depends on the constants being declared weakest to strongest;
        // reordering them would change this floor.
        if (shadowEp >= COMMANDER_MINIMUM_EP && ratioRank.ordinal() < COMMANDER.ordinal()) {
            return COMMANDER;
        }

        return ratioRank;
    }
}
