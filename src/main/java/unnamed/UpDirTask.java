/*
 * Runnable that asks the owning browser to change directory to "..".
 */
package unnamed;

final class UpDirTask
  implements Runnable
{
  private final FileBrowser owner;
  
  UpDirTask(FileBrowser owner)
  {
    this.owner = owner;
  }
  
  public final void run()
  {
    FileBrowser.changeDir(this.owner, "..");
  }
}
