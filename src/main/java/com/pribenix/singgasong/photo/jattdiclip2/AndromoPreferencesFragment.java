package com.pribenix.singgasong.photo.jattdiclip2;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    /**
     * Empty override of a(); this fragment adds no behavior of its own.
     */
    @Override
    public final void a() {
    }
}
