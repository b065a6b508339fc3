/*
 * Runnable that shows the owner's current directory, printing any Throwable and reporting it as
 * "showDir()".
 */
package unnamed;

final class ShowDirTask
  implements Runnable
{
  private final FileBrowser owner;
  
  ShowDirTask(FileBrowser owner)
  {
    this.owner = owner;
  }
  
  public final void run()
  {
    try
    {
      FileBrowser.showCurrentDir(this.owner);
    }
    catch (Throwable error)
    {
      error.printStackTrace();
      FileBrowser.showErrorOf(this.owner, "showDir()", error);
    }
  }
}
