/*
 * Holds the screen activity classes as one-element rows, the shape
 * ParameterizedRobolectricTestRunner expects. A screen added here is covered by both parameterized
 * tests.
 */
package com.pribenix.singgasong.photo.jattdiclip2;

import java.util.Arrays;
import java.util.List;

/**
 * The playlist screens in the build; each screen's tests run over all of them.
 */
final class Screens {
    static final List<Object[]> ALL = Arrays.asList(new Object[][] {
            {Audio617915.class},
            {Audio617918.class},
            {Audio617919.class},
            {Audio617921.class},
            {Audio617922.class},
    });
}
