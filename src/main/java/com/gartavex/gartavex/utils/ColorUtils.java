package com.gartavex.gartavex.utils;

/**
 * Color utilities.
 */
public class ColorUtils {

    /**
     * Parse a color.
     * @param str Color string
     * @param alpha Alpha value
     * @return Color
     */
    public static int parseColor(String str, double alpha) {
        // Alpha is scaled by 256 then clamped, so 1.0 maps to 255 and 0.5 to 128. Empty or null
        // input gives transparent black with that alpha.
        int a = (int) (alpha * 256);
        if (a < 0) { a = 0; }
        if (a > 255) { a = 255; }
        if (str == null || str.length() == 0) { return (a << 24); }
        if (str.charAt(0) == '#') {
            str = str.substring(1);
        }
        int r=0, g=0, b=0, len = str.length();
        if (len == 0) {
            return (a << 24);
        } else if (len == 1) {
            r = hexToInt(str.charAt(0));
            r |= (r << 4);
            g = b = r;
        } else if (len == 2) {
            r = (hexToInt(str.charAt(0)) << 4);
            r |= (hexToInt(str.charAt(1)));
            g = b = r;
        } else if (len == 3) {
            r = hexToInt(str.charAt(0));
            g = hexToInt(str.charAt(1));
            b = hexToInt(str.charAt(2));
            r |= (r << 4);
            g |= (g << 4);
            b |= (b << 4);
        } else if (len == 6) {
            r = (hexToInt(str.charAt(0)) << 4);
            r |= (hexToInt(str.charAt(1)));
            g = (hexToInt(str.charAt(2)) << 4);
            g |= (hexToInt(str.charAt(3)));
            b = (hexToInt(str.charAt(4)) << 4);
            b |= (hexToInt(str.charAt(5)));
        }
        return ((a << 24) | (r << 16) | (g << 8) | b);
    }

    /**
     * Determine if a color is dark.
     * @param color Color
     * @return Boolean
     */
    public static boolean isDarkColor(int color) {
        // Brightness below 0.55 on the weighted scale counts as dark. For example, pure red weighs
        // 0.2989, so it is dark.
        return (bwScalar(color) < 0.55);
    }

    /**
     * Return the black or white equivalent of a color.
     * @param color The color to convert.
     * @return Color
     */
    public static int blackWhiteColor(int color) {
        // Replaces RGB with gray at the perceived brightness and keeps the original alpha.
        int bw = (int) (bwScalar(color) * 256);
        if (bw < 0) { bw = 0; } else if (bw > 255) { bw = 255; }
        return (color & 0xff000000) | (bw << 16) | (bw << 8) | bw;
    }

    /**
     * Return the inverse of a color.
     * @param color The color to invert.
     * @return Inverted color
     */
    public static int invertColor(int color) {
        // Flips only HSL lightness, keeping hue and saturation. The result is always opaque,
        // because HSL(h,s,l) sets alpha to 1.
        HSL hsl = new RGB(color).toHSL();
        RGB rgb = new HSL(hsl.h, hsl.s, 1.0f-hsl.l).toRGB();
        return rgb.getRGBValue();
    }

    /**
     * Desaturate a color.
     * @param color Color to desaturate
     * @param factor Saturation factor to apply to the color.
     * @return The desaturated color.
     */
    public static int desaturateColor(int color, float factor) {
        HSL hsl = new RGB(color).toHSL();
        float s = hsl.s * factor;
        if (s < 0) { s = 0; }
        if (s > 1) { s = 1; }
        RGB rgb = new HSL(hsl.a, hsl.h, s, hsl.l).toRGB();
        return rgb.getRGBValue();
    }

    /**
     * Return a lightened color if needed.
     * @param color The color.
     * @return Color
     */
    public static int lightColorIfNeeded(int color) {
        if (isDarkColor(color)) {
            color = invertColor(color);
        }
        return color;
    }

    /**
     * Return a dark mode color if dark mode is enabled.
     * @param color The color.
     * @return Color
     */
    public static int darkModeIfNeeded(int color) {
        // C's code is not shown; this applies the same lightness inversion when it reports dark
        // mode.
        if (C.isDarkMode()) {
            color = invertColor(color);
        }
        return color;
    }

    /**
     * Blend two colors.
     *
     * @param c1 Color 1
     * @param c2 Color 2
     * @param mix Mix ratio (0 to 1)
     * @return The resulting color.
     */
    public static int blend(int c1, int c2, float mix) {
        // mix 0 gives c1 and mix 1 gives c2. Per-channel linear mix in 0..1 space. This overload
        // returns opaque output.
        float mix2 = 1.0f - mix;
        RGB rgb1 = new RGB(c1);
        RGB rgb2 = new RGB(c2);
        float r = rgb1.r*mix2 + rgb2.r*mix;
        float g = rgb1.g*mix2 + rgb2.g*mix;
        float b = rgb1.b*mix2 + rgb2.b*mix;
        RGB result = new RGB(r, g, b);
        return result.getRGBValue();
    }

    /**
     * Blend two colors.
     *
     * @param c1 Color 1
     * @param c2 Color 2
     * @param mix Mix ratio (0 to 1)
     * @param alpha Alpha (0 to 1)
     * @return The resulting color.
     */
    public static int blend(int c1, int c2, float mix, float alpha) {
        float mix2 = 1.0f - mix;
        RGB rgb1 = new RGB(c1);
        RGB rgb2 = new RGB(c2);
        float r = rgb1.r*mix2 + rgb2.r*mix;
        float g = rgb1.g*mix2 + rgb2.g*mix;
        float b = rgb1.b*mix2 + rgb2.b*mix;
        RGB result = new RGB(alpha, r, g, b);
        return result.getRGBValue();
    }

    /**
     * Calculate a blend of colors.
     * @param color1 Start color.
     * @param color2 End color.
     * @param steps Number of steps. If 0, an empty array will be returned. If 1, only color1 will be returned.
     * @return Array of colors, one per step.
     */
    public static int[] colorRamp(int color1, int color2, int steps) {
        // A negative steps value throws when the array is allocated, before the checks below are
        // reached.
        int[] result = new int[steps];

        if (steps < 1) {
            return result;
        } else if (steps == 1) {
            result[0] = color1;
            return result;
        }

        RGB from = new RGB(color1);
        RGB ramp = new RGB(color2);
        // The ramp is filled from the end, starting at color2. Each step moves 1/(steps-1) toward
        // color1 relative to the current value, not linearly. For steps=3, ratio is 0.5, so the
        // middle is the midpoint and the last written is color1 only approximately, because the
        // step shrinks each time.
        float ratio = (float) (1.0 / (steps - 1));

        for (int i = steps - 1; i >= 0; i--) {
            result[i] = ramp.getRGBValue();
            ramp.r = ramp.r + (from.r - ramp.r) * ratio;
            ramp.g = ramp.g + (from.g - ramp.g) * ratio;
            ramp.b = ramp.b + (from.b - ramp.b) * ratio;
        }

        return result;
    }

    /**
     * Calculate the weighted brightness of a color, from 0 to 1.
     * @param color The color.
     * @return The brightness.
     */
    public static float bwScalar(int color) {
        // Luma weights 0.2989/0.5870/0.1140 sum to about 1, so white gives about 1.0 and black
        // gives 0.
        return ((color >> 16) & 0xff) / 255.0f * 0.2989f +
               ((color >> 8) & 0xff) / 255.0f * 0.5870f +
               ((color) & 0xff) / 255.0f * 0.1140f;
    }

    /**
     * Convert a hexadecimal digit to an integer.
     * @param h The digit.
     * @return Integer.
     */
    private static int hexToInt(char h) {
        if (h >= '0' && h <= '9') {
            return h - '0';
        } else if (h >= 'a' && h <= 'f') {
            return h - 'a' + 10;
        } else if (h >= 'A' && h <= 'F') {
            return h - 'A' + 10;
        } else {
            // Non-hex characters count as 0 rather than failing.
            return 0;
        }
    }

    /**
     * Private class.
     * Class that reps an RGB color.
     */
    private static class RGB {
        private float a;
        private float r;
        private float g;
        private float b;
        private RGB(int color) {
            a = (float)((color >> 24) & 0xff) / 255.0f;
            r = (float)((color >> 16) & 0xff) / 255.0f;
            g = (float)((color >> 8) & 0xff) / 255.0f;
            b = (float)((color) & 0xff) / 255.0f;
        }
        private RGB(float r, float g, float b) {
            this.a = 1.0f;
            this.r = r;
            this.g = g;
            this.b = b;
        }
        private RGB(float a, float r, float g, float b) {
            this.a = a;
            this.r = r;
            this.g = g;
            this.b = b;
        }
        /**
         * Standard HSL to RGB conversion: chroma c, sector hdash 0..6, and intermediate x. The
         * fields start at 0, so += acts as assignment. The result is clamped to 0..1.
         */
        private RGB(HSL hsl) {
            float m, m1, m2, m3;
            float c = (1 - Math.abs(2.0f * hsl.l - 1)) * hsl.s;
            float hdash = mod(hsl.h / 60, 6);
            float x = (1 - Math.abs(mod(hdash, 2) - 1)) * c;
            if (hdash < 1) {
                m1 = c;
                m2 = x;
                m3 = 0;
            } else if (hdash < 2) {
                m1 = x;
                m2 = c;
                m3 = 0;
            } else if (hdash < 3) {
                m1 = 0;
                m2 = c;
                m3 = x;
            } else if (hdash < 4) {
                m1 = 0;
                m2 = x;
                m3 = c;
            } else if (hdash < 5) {
                m1 = x;
                m2 = 0;
                m3 = c;
            } else {
                m1 = c;
                m2 = 0;
                m3 = x;
            }
            m = hsl.l - (c / 2);
            r += m1 + m;
            g += m2 + m;
            b += m3 + m;
            if (r < 0) { r = 0; }
            if (r > 1) { r = 1; }
            if (g < 0) { g = 0; }
            if (g > 1) { g = 1; }
            if (b < 0) { b = 0; }
            if (b > 1) { b = 1; }
            this.a = hsl.a;
        }
        private static float mod(float a, float b) {
            // Floor-based modulo that stays non-negative for a negative a, unlike Java's %.
            return a - (float)Math.floor(a / b) * b;
        }
        private int getRGBValue() {
            // Rounds to nearest (0.5 gives 128) and clamps each channel to 0..255.
            int ai = (int)(a*255+0.5);
            int ri = (int)(r*255+0.5);
            int gi = (int)(g*255+0.5);
            int bi = (int)(b*255+0.5);
            if (ai < 0) { ai = 0; } else if (ai > 255) { ai = 255; }
            if (ri < 0) { ri = 0; } else if (ri > 255) { ri = 255; }
            if (gi < 0) { gi = 0; } else if (gi > 255) { gi = 255; }
            if (bi < 0) { bi = 0; } else if (bi > 255) { bi = 255; }
            return ((ai<<24)|(ri<<16)|(gi<<8)|bi);
        }
        private HSL toHSL() {
            return new HSL(this);
        }
        @Override
        public String toString() {
            return "RGB(" + a + "," + r + "," + g + "," + b + ")";
        }
    }

    /**
     * Private class.
     * Class that reps an HSL color.
     */
    private static class HSL {
        private float a;
        private float h;
        private float s;
        private float l;
        private HSL(RGB rgb) {
            float c, min, max;
            max = rgb.r;
            min = rgb.r;
            if (max < rgb.g) { max = rgb.g; }
            if (max < rgb.b) { max = rgb.b; }
            if (min > rgb.g) { min = rgb.g; }
            if (min > rgb.b) { min = rgb.b; }
            c = max - min;
            l = (max + min) / 2;
            // Gray (zero chroma) gets hue 0. Red-dominant colours can give a negative hue, which
            // is wrapped by adding 360.
            if (c == 0) {
                h = 0;
            } else if (max == rgb.r) {
                h = 60.0f * ((rgb.g - rgb.b) / c);
            } else if (max == rgb.g) {
                h = 60.0f * (2 + ((rgb.b - rgb.r) / c));
            } else {
                h = 60.0f * (4 + ((rgb.r - rgb.g) / c));
            }
            if (l == 0 || l == 1) {
                s = 0;
            } else {
                // Saturation is (max-l)/min(l,1-l), which equals chroma / (1-|2l-1|). Pure black
                // and white get s=0 to avoid dividing by zero.
                float d = 1.0f - l;
                if (d > l) {
                    d = l;
                }
                s = (max - l) / d;
            }
            if (h < 0) {
                h += 360;
            } else if (h > 360) {
                h = 360;
            }
            if (s < 0) {
                s = 0;
            } else if (s > 1) {
                s = 1;
            }
            if (l < 0) {
                l = 0;
            } else if (l > 1) {
                l = 1;
            }
            this.a = rgb.a;
        }
        public HSL(float h, float s, float l) {
            this.a = 1.0f;
            this.h = h;
            this.s = s;
            this.l = l;
        }
        public HSL(float a, float h, float s, float l) {
            this.a = a;
            this.h = h;
            this.s = s;
            this.l = l;
        }
        private RGB toRGB() {
            return new RGB(this);
        }
        @Override
        public String toString() {
            return "HSL(" + a + "," + h + "," + s + "," + l + ")";
        }
    }
}
