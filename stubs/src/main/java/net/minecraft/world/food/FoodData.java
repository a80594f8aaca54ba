// Stand-in for Minecraft 1.21.1's FoodData: a player's hunger; exhaustion wears saturation, then food, away.
package net.minecraft.world.food;

public class FoodData {
    private static final float EXHAUSTION_PER_POINT = 4.0F;

    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    /** Every four points of exhaustion take a point of saturation, or of food once saturation is gone. */
    public void addExhaustion(float exhaustion) {
        exhaustionLevel = Math.min(exhaustionLevel + exhaustion, 40.0F);
        // Spent here at once; Minecraft spends exhaustion in tick.
        while (exhaustionLevel >= EXHAUSTION_PER_POINT) {
            exhaustionLevel -= EXHAUSTION_PER_POINT;
            if (saturationLevel > 0.0F) {
                saturationLevel = Math.max(saturationLevel - 1.0F, 0.0F);
            } else {
                foodLevel = Math.max(foodLevel - 1, 0);
            }
        }
    }
}
