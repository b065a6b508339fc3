/*
 * Runnable that opens the node at the stored path, deletes it, closes it in a finally block and
 * reloads the listing. It does no existence check, so a failed delete lands in the catch and is
 * reported as "delete()".
 */
package unnamed;

final class DeleteFileTask
  implements Runnable
{
  private final String path;
  private final FileBrowser owner;
  
  DeleteFileTask(FileBrowser owner, String path)
  {
    this.owner = owner;
    this.path = path;
  }
  
  public final void run()
  {
    try
    {
      FileNode node = FileNode.forPath(this.path);
      try
      {
        node.delete();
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
      FileBrowser.showErrorOf(this.owner, "delete()", error);
    }
  }
}
