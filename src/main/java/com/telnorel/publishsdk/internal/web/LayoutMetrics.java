/*
 * Turns screen pixels and density into sizes for the error card. The width is a fraction of the
 * screen with a dp cap, and the height is 82% of the screen height. Paddings shrink in landscape
 * and on short screens. The message height is capped by a dp limit and by the space left after
 * paddings, the gap and buttons, and the close height.
 */
package com.telnorel.publishsdk.internal.web;

/**
 * 根据屏幕尺寸与密度计算错误卡片的响应式布局参数。
 */
final class LayoutMetrics {

    /**
     * Rounds half up, and a non-positive density counts as 1. For example, 10dp at density 1.5
     * gives 15, and 10dp at density 0 gives 10.
     */
    static int toPx(float dp, float density) {
        float safeDensity = density <= 0f ? 1f : density;
        return (int) (dp * safeDensity + 0.5f);
    }

    static LayoutSpec computeLayout(int screenWidth, int screenHeight, float density) {
        float safeDensity = density <= 0f ? 1f : density;
        int safeWidth = Math.max(1, screenWidth);
        int safeHeight = Math.max(1, screenHeight);
        boolean landscape = safeWidth > safeHeight;
        // Example in portrait, 1080x2340 at density 3: the width is min((int)(1080*0.80)=864,
        // 320dp=960) = 864, and the height below is (int)(2340*0.82) = 1918.
        int width = Math.min((int) (safeWidth * (landscape ? 0.76f : 0.80f)), toPx(landscape ? 520f : 320f, safeDensity));
        width = Math.max(1, width);
        int height = Math.max(1, (int) (safeHeight * 0.82f));
        // The layout is compact when the card height is under 360dp, or in landscape when the full
        // screen height is. In the example, 1918 is not under 1080, so it is not compact.
        boolean compact = height < toPx(360f, safeDensity) || (landscape && safeHeight < toPx(360f, safeDensity));
        int sidePadding = toPx(landscape ? (compact ? 12f : 16f) : 20f, safeDensity);
        int verticalPadding = toPx(landscape ? (compact ? 10f : 14f) : (compact ? 16f : 24f), safeDensity);
        int closeHeight = toPx(landscape ? 28f : 32f, safeDensity);
        // Reserves two vertical paddings, the gap above the button row, the 40dp row and the close
        // height. In the example that is 144+72+120+96 = 432, which leaves contentHeight =
        // max(192, 1486) = 1486.
        int reservedHeight = verticalPadding * 2 + toPx(landscape ? 10f : 24f, safeDensity)
                + toPx(40f, safeDensity) + closeHeight;
        int contentHeight = Math.max(toPx(landscape ? 56f : 64f, safeDensity),
                height - reservedHeight);
        int messageMaxHeight = Math.min(toPx(landscape ? (compact ? 104f : 124f) : (compact ? 92f : 120f), safeDensity),
                contentHeight);
        // The capped message height (min(360, 1486) = 360 in the example) is passed as
        // LayoutSpec.contentHeight. The local contentHeight only serves as its upper bound.
        return new LayoutSpec(width, height, sidePadding, verticalPadding, messageMaxHeight, landscape);
    }

    static final class LayoutSpec {
        final int width;
        final int height;
        final int sidePadding;
        final int verticalPadding;
        final int contentHeight;
        final boolean landscape;

        LayoutSpec(int width, int height, int sidePadding, int verticalPadding,
                   int contentHeight, boolean landscape) {
            this.width = width;
            this.height = height;
            this.sidePadding = sidePadding;
            this.verticalPadding = verticalPadding;
            this.contentHeight = contentHeight;
            this.landscape = landscape;
        }
    }
}
