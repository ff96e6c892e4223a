package com.zaltatro.common.widget;

/**
 * One entry of an ActionItemDialog.
 */
public class ActionItem {
}
