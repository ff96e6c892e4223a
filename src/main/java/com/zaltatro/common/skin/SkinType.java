/*
 * Skin kinds; SkinColors.getSkinType returns LIGHT, the one constant.
 */
package com.zaltatro.common.skin;

public enum SkinType {
    LIGHT
}
