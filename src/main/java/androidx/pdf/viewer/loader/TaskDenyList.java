package androidx.pdf.viewer.loader;

/**
 * TaskDenyList offers a way to deny certain tasks. Currently it handles the following two tasks:
 *
 * <p>GetPageLinksTask: denying it sets {@link #sDisableLinks}.
 *
 * <p>GetPageTextTask: denying it sets {@link #sDisableAltText}.
 *
 * <p>A task is denied by passing its simple class name to {@link #maybeDenyListTask(String)}.
 */
public final class TaskDenyList {
  private TaskDenyList() {}

  public static boolean sDisableLinks = false;
  public static boolean sDisableAltText = false;

  /**
   * Matches the exact simple class name, so null or unknown names change nothing. This method only
   * ever sets a flag to true.
   */
  public static void maybeDenyListTask(String task) {
    if (PdfPageLoader.GetPageLinksTask.class.getSimpleName().equals(task)) {
      sDisableLinks = true;
    } else if (PdfPageLoader.GetPageTextTask.class.getSimpleName().equals(task)) {
      sDisableAltText = true;
    }
  }
}
