/*
 * An abstract class whose only members are public static constant integer arrays: three filled
 * with fixed values and two empty.
 */
package app.theme;

public abstract class ThemeAttrs
{
    public static final int[] styleAttrsA = {
        16843173,
        16843551,
        16844359,
        2130968620,
        2130968843
    };

    public static final int[] styleAttrsB = {
        2130968805,
        2130968806,
        2130968807,
        2130968808,
        2130968809,
        2130968810,
        2130968811
    };

    public static final int[] styleAttrsE = {
        16843173,
        16844052
    };

    public static final int[] emptyAttrsC = {};
    public static final int[] emptyAttrsD = {};
}
