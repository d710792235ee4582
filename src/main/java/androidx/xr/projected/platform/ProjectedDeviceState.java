/*
 * Annotation type holding two int constants: ACTIVE is 1, INACTIVE is 0.
 */
package androidx.xr.projected.platform;

public @interface ProjectedDeviceState {
    public static final int ACTIVE = 1;
    public static final int INACTIVE = 0;
}
