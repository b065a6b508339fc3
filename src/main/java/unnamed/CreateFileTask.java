/*
 * Runnable that joins the owner's current directory with the text typed in the new-file box and
 * creates that node if it does not yet exist. It then reloads the listing; any Throwable is
 * printed and reported as "createFile()".
 */
package unnamed;

final class CreateFileTask
  implements Runnable
{
  private final FileBrowser owner;
  
  CreateFileTask(FileBrowser owner)
  {
    this.owner = owner;
  }
  
  public final void run()
  {
    try
    {
      FileNode node = FileNode.forPath(FileBrowser.currentDirOf(this.owner) + FileBrowser.newFileBoxOf(this.owner).getString());
      try
      {
        if (!node.exists()) {
          node.create();
        }
      }
      finally
      {
        // The node is closed even when exists or create throws.
        node.close();
      }
      this.owner.reloadAsync();
    }
    catch (Throwable error)
    {
      error.printStackTrace();
      FileBrowser.showErrorOf(this.owner, "createFile()", error);
    }
  }
}
