/*
 * Runnable that builds a directory path from the current directory and the new-folder box text,
 * runs mkdir when it is missing, and then reloads the listing. Errors are printed and reported as
 * "createFolder()". Typing "docs" appends "docs/", and typing "docs/" appends it unchanged.
 */
package unnamed;

final class CreateFolderTask
  implements Runnable
{
  private final FileBrowser owner;
  
  CreateFolderTask(FileBrowser owner)
  {
    this.owner = owner;
  }
  
  public final void run()
  {
    try
    {
      FileNode node = FileNode.forPath(FileBrowser.currentDirOf(this.owner) + FileBrowser.newDirBoxOf(this.owner).getString() + (FileBrowser.newDirBoxOf(this.owner).getString().endsWith("/") ? "" : "/"));
      try
      {
        if (!node.exists()) {
          node.mkdir();
        }
      }
      finally
      {
        node.close();
      }
      this.owner.reloadAsync();
    }
    catch (Throwable error)
    {
      error.printStackTrace();
      FileBrowser.showErrorOf(this.owner, "createFolder()", error);
    }
  }
}
