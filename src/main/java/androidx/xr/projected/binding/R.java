package androidx.xr.projected.binding;

public final class R {
    private R() {}
}
