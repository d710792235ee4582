package androidx.pdf.viewer.fragment;

// Resource ids used by the PDF viewer fragment.
public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static int containerStyle = 0x7f040129;
  }

  public static final class color {
    private color() {}

    public static int highlight_color = 0x7f06006f;
    public static int saving_overlay_background_color = 0x7f06030b;
    public static int selected_highlight_color = 0x7f060310;
  }

  public static final class id {
    private id() {}

    public static int errorTextView = 0x7f0a00b5;
    public static int pdfContentLayout = 0x7f0a016c;
    public static int pdfLoadingProgressBar = 0x7f0a016d;
    public static int pdfSearchView = 0x7f0a016e;
    public static int savingProgressBar = 0x7f0a018b;
    public static int savingProgressOverlay = 0x7f0a018c;
    public static int saving_overlay_container = 0x7f0a018d;
    public static int toolBoxView = 0x7f0a01f2;
  }

  public static final class layout {
    private layout() {}

    public static int pdf_viewer_fragment = 0x7f0d0075;
    public static int saving_progress_overlay = 0x7f0d0076;
  }

  public static final class styleable {
    private styleable() {}

    public static int[] PdfViewerFragment = {
      0x7f040129,
    };
    public static int PdfViewerFragment_containerStyle = 0;
  }
}
