/*
 * Stand-in for the push-notification service's base Application class, which can't be had here:
 * an Application that does nothing more.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import android.app.Application;

public class AirBopApplication extends Application {
}
