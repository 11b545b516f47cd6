package com.pribenix.singgasong.photo.jattdiclip2;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    /**
     * Empty override of onCreatePreferences(); this fragment adds no behavior of its own.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
