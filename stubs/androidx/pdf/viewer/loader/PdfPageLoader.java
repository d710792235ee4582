package androidx.pdf.viewer.loader;

/**
 * Stand-in for androidx.pdf's PdfPageLoader, which no served version of androidx.pdf holds any more.
 * It carries only what this project's code names: the two task classes whose simple names
 * {@link TaskDenyList} matches. They do no work here.
 */
public class PdfPageLoader {
  /** Loads a page's links; named by {@link TaskDenyList}. */
  public static class GetPageLinksTask {}

  /** Loads a page's text; named by {@link TaskDenyList}. */
  public static class GetPageTextTask {}
}
