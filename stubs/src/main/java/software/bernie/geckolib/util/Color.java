// Stand-in for GeckoLib 4's Color: a colour as one ARGB int.
package software.bernie.geckolib.util;

public record Color(int argbInt) {
    public static final Color WHITE = ofRGBA(255, 255, 255, 255);

    public static Color ofRGBA(int red, int green, int blue, int alpha) {
        return new Color((alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF);
    }
}
