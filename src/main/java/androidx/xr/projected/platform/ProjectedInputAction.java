/*
 * Annotation type holding one int constant, TOGGLE_APP_CAMERA, equal to 0.
 */
package androidx.xr.projected.platform;

public @interface ProjectedInputAction {
    public static final int TOGGLE_APP_CAMERA = 0;
}
