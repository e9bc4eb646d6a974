package com.ksyun.player.now.utils;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import com.ksyun.player.now.R;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows one fragment at a time in the live screen's fragment area.
 */
public class SwitchFragment {

    /**
     * The fragment each activity shows now; weak keys, so a finished activity is not kept.
     */
    private static final Map<Activity, Fragment> shownFragments = new WeakHashMap<>();

    /**
     * Adds the fragment to the fragment area the first time, shows it again later, and hides the
     * one shown before, so hidden fragments keep their state and hear onHiddenChanged.
     */
    public static void switchFragment(Activity activity, Fragment fragment) {
        Fragment current = shownFragments.get(activity);
        if (current == fragment && fragment.isAdded()) {
            return;
        }
        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if (current != null && current.isAdded()) {
            transaction.hide(current);
        }
        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            transaction.add(R.id.live_fragment_area, fragment);
        }
        transaction.commit();
        // Run now, so a switch that follows at once sees this fragment as added.
        fm.executePendingTransactions();
        shownFragments.put(activity, fragment);
    }
}
