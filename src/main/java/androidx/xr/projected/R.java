package androidx.xr.projected;

public final class R {
    private R() {}

    public static final class string {
        public static int go_to_host_projected_activity_text = 2131886384;
        public static int projected_cancel_button = 2131886711;
        public static int projected_continue_button = 2131886712;
        public static int request_permission_on_host_activity_label = 2131886731;

        private string() {}
    }
}
