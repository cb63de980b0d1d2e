package com.lorvidex.vcom.library.messaging.structures.configurationdata;

import com.lorvidex.vcom.library.types.IntracomMessages;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class UserInterfaceOptions {
    /**
     * Constants are ARGB with alpha in the top byte; COLOR_TRANSPARENT is the only one with alpha
     * zero.
     */
    public static final int COLOR_DARK_BLUE = 0xFF000040;
    public static final int COLOR_GRAY = 0xFFAAAAAA;
    public static final int COLOR_WHITE = 0xFFFFFFFF;
    public static final int COLOR_BLACK = 0xFF000000;
    public static final int COLOR_YELLOW = 0xFFF7F431;
    public static final int COLOR_TRANSPARENT = 0;
    public static final int COLOR_CLASSIC_SELECTOR_BLUE_BACKGROUND = 0xff294963;
    public static final int COLOR_CLASSIC_GRID_BACKGROUND = 0xffdde5f1;
    public static final int COLOR_CLASSIC_BARS = 0xff3f3f3f;

    public enum SelectorStyle {
        MODERN,
        CLASSIC
    }

    public enum SelectorSize {
        SCALED,
        SMALL,
        MEDIUM,
        LARGE
    }

    /**
     * Converts a color whose bytes run, from lowest, red, green, blue, alpha into an ARGB int. Any
     * nonzero input comes out fully opaque, whatever its alpha byte; only 0 stays transparent.
     * Example: 0x00FF8040 gives r=0x40, g=0x80, b=0xFF and returns 0xFF4080FF.
     */
    private static int convertColorRefToArgb(long sourceColor) {
        int r, g, b, a;
        // The argument is an int widened to long, so negative inputs are sign-extended. The masks
        // keep only the low 32 bits, so the sign has no effect.
        r = (int) ((sourceColor) & 0xFF);
        g = (int) ((sourceColor >> 8) & 0xFF);
        b = (int) ((sourceColor >> 16) & 0xFF);
        a = (int) ((sourceColor >> 24) & 0xFF);
        int argbColor = 0;
        argbColor |= (a << 24);
        argbColor |= (r << 16);
        argbColor |= (g << 8);
        argbColor |= b;
        // If the color is transparent, just return transparent
        if (argbColor != COLOR_TRANSPARENT) {
            argbColor = COLOR_BLACK; // force the alpha component to opaque
            argbColor |= (r << 16);
            argbColor |= (g << 8);
            argbColor |= b;
            return argbColor;
        } else {
            return argbColor;
        }
    }

    /**
     * Checks if the alpha value is set in the provided color.
     *
     * @param color The color to check.
     * @return true if the alpha value is set, false otherwise.
     */
    public static boolean isAlphaSet(int color) {
        // Only the top byte is tested. For a value produced by convertColorRefToArgb, this is
        // false only for COLOR_TRANSPARENT.
        int a = (color >> 24) & 0xFF;
        if (a == 0) {
            return false;
        }
        return true;
    }

    public static SelectorStyle getSelectorStyle(String selectorStyleString) {
        // Matching is case-sensitive, so "modern" falls through to the default. A null argument
        // throws NullPointerException.
        if (selectorStyleString.equals("Modern")) {
            return SelectorStyle.MODERN;
        } else if (selectorStyleString.equals("Classic")) {
            return SelectorStyle.CLASSIC;
        } else {
            // Unknown styles default to modern.
            return SelectorStyle.MODERN;
        }
    }

    private int mArgbTopBorderBackground;
    private int mArgbBottomBorderBackground;
    private int mArgbSelectorWindowBackground;
    private int mArgbNormalTextForeground;
    private int mArgbNormalTextBackground;
    private int mArgbIlluminateTextForeground;
    private int mArgbIlluminateTextBackground;
    private int mArgbDisableTextForeground;
    private int mArgbDisableTextBackground;
    private int mVerticalSelectorSpacing;
    private int mHorizontalSelectorSpacing;
    private String mSelectorWindowBackgroundFilename;
    private int mSelectorWindowBackgroundChecksum;
    private String mSelectorBackgroundFilename;
    private int mSelectorBackgroundChecksum;
    private String mHiResLogoFilename;
    private int mHiResLogoChecksum;
    private UserInterfaceOptions.SelectorStyle mSelectorStyle;
    private SelectorSize mSelectorSize;

    public void setSelectorSize(SelectorSize selectorSize) {
        this.mSelectorSize = selectorSize;
    }

    /**
     * Creates a new user interface options instance with the specified style.
     * Default values are set for user defined parameters.
     *
     * @param selectorStyle The selector style.
     * @param selectorSize  The selector size.
     */
    public UserInterfaceOptions(SelectorStyle selectorStyle, SelectorSize selectorSize) {
        // Spacings and checksums start at 0, and filenames at null, until updateOptions runs.
        mSelectorStyle = selectorStyle;
        mSelectorSize = selectorSize;
        mArgbTopBorderBackground = COLOR_DARK_BLUE;
        mArgbBottomBorderBackground = COLOR_DARK_BLUE;
        mArgbNormalTextForeground = COLOR_BLACK;
        mArgbNormalTextBackground = COLOR_TRANSPARENT;
        mArgbDisableTextForeground = COLOR_GRAY;
        mArgbDisableTextBackground = COLOR_TRANSPARENT;
        mArgbSelectorWindowBackground = COLOR_TRANSPARENT;
        mArgbIlluminateTextForeground = COLOR_BLACK;
        mArgbIlluminateTextBackground = COLOR_WHITE;
    }


    /**
     * Updates the values from the given buffer.
     *
     * @param byteBuffer The buffer holding the options data.
     */
    public void updateOptions(ByteBuffer byteBuffer) {
        // Fields are read in wire order, and that order must not change: three colors, then
        // vertical and horizontal spacing, then six text colors, then two pairs of a 42-byte
        // UTF-16LE filename and a checksum. That is 128 bytes in all. Integer byte order follows
        // the buffer's own order setting. A short buffer throws BufferUnderflowException partway
        // through and leaves the earlier fields already updated.
        int color;
        color = byteBuffer.getInt();
        this.mArgbTopBorderBackground = convertColorRefToArgb(color);
        color = byteBuffer.getInt();
        this.mArgbBottomBorderBackground = convertColorRefToArgb(color);
        color = byteBuffer.getInt();
        this.mArgbSelectorWindowBackground = convertColorRefToArgb(color);
        // Spacing shorts are sign-extended, so 0xFFFF reads as -1.
        mVerticalSelectorSpacing = byteBuffer.getShort();
        mHorizontalSelectorSpacing = byteBuffer.getShort();
        color = byteBuffer.getInt();
        this.mArgbNormalTextForeground = convertColorRefToArgb(color);
        color = byteBuffer.getInt();
        this.mArgbNormalTextBackground = convertColorRefToArgb(color);
        color = byteBuffer.getInt();
        this.mArgbIlluminateTextForeground = convertColorRefToArgb(color);
        color = byteBuffer.getInt();
        this.mArgbIlluminateTextBackground = convertColorRefToArgb(color);
        color = byteBuffer.getInt();
        this.mArgbDisableTextForeground = convertColorRefToArgb(color);
        color = byteBuffer.getInt();
        this.mArgbDisableTextBackground = convertColorRefToArgb(color);

        byte[] cSelectWindowBackgroundBitmapFilename = new byte[42];
        // get() advances the position by all 42 bytes even if decoding fails below, so the later
        // reads stay aligned.
        byteBuffer.get(cSelectWindowBackgroundBitmapFilename);
        try {
            mSelectorWindowBackgroundFilename = IntracomMessages.truncateToNull(new String(cSelectWindowBackgroundBitmapFilename, "UTF-16LE"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Masked to 0..65535, so a checksum of 0xFFFF reads as 65535, not -1.
        mSelectorWindowBackgroundChecksum = (byteBuffer.getShort()) & 0x0000FFFF;

        byte[] cHiResLogoFilename = new byte[42];
        byteBuffer.get(cHiResLogoFilename);
        try {
            mHiResLogoFilename = IntracomMessages.truncateToNull(new String(cHiResLogoFilename, "UTF-16LE"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        mHiResLogoChecksum = (byteBuffer.getShort()) & 0x0000FFFF;
    }

    /**
     * Gets the argb value for the top border background.
     * Use isAlphaSet(...) to determine if the alpha value is set.
     *
     * @return The colour.
     */
    public int getArgbTopBorderBackground() {
        return mArgbTopBorderBackground;
    }

    /**
     * Gets the argb value for the bottom border background.
     * Use isAlphaSet(...) to determine if the alpha value is set.
     *
     * @return The colour.
     */
    public int getArgbBottomBorderBackground() {
        return mArgbBottomBorderBackground;
    }

    /**
     * Gets the argb value for the main selector window background.
     * Use isAlphaSet(...) to determine if the alpha value is set.
     *
     * @return The colour.
     */
    public int getArgbSelectorWindowBackground() {
        return mArgbSelectorWindowBackground;
    }

    /**
     * Gets the argb value for the normal text foreground.
     * Use isAlphaSet(...) to determine if the alpha value is set.
     *
     * @return The colour.
     */
    public int getArgbNormalTextForeground() {
        return mArgbNormalTextForeground;
    }

    /**
     * Gets the argb value for the normal text background.
     * Use isAlphaSet(...) to determine if the alpha value is set.
     *
     * @return The colour.
     */
    public int getArgbNormalTextBackground() {
        return mArgbNormalTextBackground;
    }

    /**
     * Gets the argb value for the illuminate text foreground.
     * Use isAlphaSet(...) to determine if the alpha value is set.
     *
     * @return The colour.
     */
    public int getArgbIlluminateTextForeground() {
        return mArgbIlluminateTextForeground;
    }

    /**
     * Gets the argb value for the illuminate text background.
     * Use isAlphaSet(...) to determine if the alpha value is set.
     *
     * @return The colour.
     */
    public int getArgbIlluminateTextBackground() {
        return mArgbIlluminateTextBackground;
    }

    /**
     * Gets the argb value for the disable text foreground.
     * Use isAlphaSet(...) to determine if the alpha value is set.
     *
     * @return The colour.
     */
    public int getArgbDisableTextForeground() {
        return mArgbDisableTextForeground;
    }

    /**
     * Gets the argb value for the disable text background.
     * Use isAlphaSet(...) to determine if the alpha value is set.
     *
     * @return The colour.
     */
    public int getArgbDisableTextBackground() {
        return mArgbDisableTextBackground;
    }

    public int getVerticalSelectorSpacing() {
        return mVerticalSelectorSpacing;
    }

    public int getHorizontalSelectorSpacing() {
        return mHorizontalSelectorSpacing;
    }

    public String getSelectorWindowBackgroundFilename() {
        return mSelectorWindowBackgroundFilename;
    }

    public int getSelectorWindowBackgroundChecksum() {
        return mSelectorWindowBackgroundChecksum;
    }

    public String getSelectorBackgroundFilename() {
        return mSelectorBackgroundFilename;
    }

    public int getSelectorBackgroundChecksum() {
        return mSelectorBackgroundChecksum;
    }

    public String getHiResLogoFilename() {
        return mHiResLogoFilename;
    }

    public int getHiResLogoChecksum() {
        return mHiResLogoChecksum;
    }
}
