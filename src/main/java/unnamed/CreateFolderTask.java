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
      FileNode node;
      // A trailing "/" is added when missing, so the path names a directory. A folder that already
      // exists is not created again.
      if (!(node = FileNode.forPath(FileBrowser.currentDirOf(this.owner) + FileBrowser.newDirBoxOf(this.owner).getString() + (FileBrowser.newDirBoxOf(this.owner).getString().endsWith("/") ? "" : "/"))).exists()) {
        node.mkdir();
      }
      node.close();
      this.owner.reloadAsync();
    }
    catch (Throwable error)
    {
      error.printStackTrace();
      FileBrowser.showErrorOf(this.owner, "createFolder()", error);
    }
  }
}
