/*
 * A Robolectric shadow of Activity that sends showDialog, dismissDialog and removeDialog through a
 * direct reflector to the real Activity methods. ShadowActivity's own handling is bypassed, so the
 * dialogs land in the activity's managed-dialog records. That lets them be saved with the instance
 * state and shown again after recreation. It applies only where a test lists it in its shadows
 * config.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;

/**
 * A screen's managed dialogs as a device keeps them: Activity's own showDialog, dismissDialog
 * and removeDialog, so that they are saved and restored over a rotation.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    /**
     * The shadowed activity, injected by Robolectric; every override calls the real method on it.
     */
    @RealObject private Activity activity;

    @Implementation
    @Override
    protected void showDialog(int id) {
        reflector(ActivityDirect.class, activity).showDialog(id);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ActivityDirect.class, activity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(ActivityDirect.class, activity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(ActivityDirect.class, activity).removeDialog(id);
    }

    /**
     * With direct = true, each call runs Activity's own code and skips this shadow, so the
     * overrides do not call themselves.
     */
    @ForType(value = Activity.class, direct = true)
    interface ActivityDirect {
        void showDialog(int id);

        boolean showDialog(int id, Bundle args);

        void dismissDialog(int id);

        void removeDialog(int id);
    }
}
