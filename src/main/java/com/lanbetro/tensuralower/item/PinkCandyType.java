/*
 * Lists the ten candy flavors with their translation-key ids. byIndex wraps any integer onto a
 * flavor, so -1 gives JELLY_BEAN and 10 gives STRAWBERRY_DROP.
 */
package com.lanbetro.tensuralower.item;

public enum PinkCandyType {
    STRAWBERRY_DROP("strawberry_drop"),
    CHOCOLATE_BAR("chocolate_bar"),
    BERRY_TRUFFLE("berry_truffle"),
    CARAMEL("caramel"),
    LOLLIPOP("lollipop"),
    GUMMY_BEAR("gummy_bear"),
    MARSHMALLOW("marshmallow"),
    BONBON("bonbon"),
    PEPPERMINT("peppermint"),
    JELLY_BEAN("jelly_bean");

    public final String id;

    PinkCandyType(String id) {
        this.id = id;
    }

    public static PinkCandyType byIndex(int value) {
        PinkCandyType[] values = values();
        return values[Math.floorMod(value, values.length)];
    }
}
