package com.zaltatro.android.common.utils;

import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.zaltatro.android.R;

/**
 * The inline quick menu under a song row: its items, and the switch from one open row to another.
 * The rows' adapter shows the open row's menu on its rebind; a collapse that carries a listener
 * runs it once the collapse has ended.
 */
public class QuickMenuUtil {

    /** Receives the end of a collapse started for the menu item getMenuItemId(). */
    public interface AnimationListener {
        void onAnimationEnd(Animation animation);

        int getMenuItemId();
    }

    private static final long DURATION = 150;

    private static int animatingPosition = -1;

    public static Menu createMenu(Context context) {
        Menu menu = new PopupMenu(context, new View(context)).getMenu();
        menu.add(0, R.id.menu_list_play, 0, R.string.quick_menu_play).setIcon(R.drawable.quick_menu_play);
        menu.add(0, R.id.menu_list_add, 0, R.string.quick_menu_add).setIcon(R.drawable.quick_menu_add);
        return menu;
    }

    /** True while position's menu is being collapsed: its row keeps its state until the end. */
    public static boolean isExpanded(int position) {
        return position >= 0 && position == animatingPosition;
    }

    public static void animateSwitch(int expandPos, int collapsePos, ListView listView) {
        animateSwitchWithListener(expandPos, collapsePos, listView, null);
    }

    public static void animateSwitchWithListener(int expandPos, int collapsePos, final ListView listView,
            final AnimationListener listener) {
        if (listener == null) {
            return;
        }
        final Animation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(DURATION);
        animatingPosition = collapsePos;
        listView.postDelayed(new Runnable() {
            public void run() {
                animatingPosition = -1;
                listView.invalidateViews();
                listener.onAnimationEnd(animation);
            }
        }, DURATION);
    }
}
