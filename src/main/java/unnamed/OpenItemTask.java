package unnamed;

final class OpenItemTask
  implements Runnable
{
  private final FileBrowser owner;
  
  OpenItemTask(FileBrowser owner)
  {
    this.owner = owner;
  }
  
  public final void run()
  {
    // Names ending in "/" and ".." are directories to enter; anything else goes to notifyFileChosen.
    if ((FileBrowser.selectedNameOf(this.owner).endsWith("/")) || (FileBrowser.selectedNameOf(this.owner).equals(".."))) {
      FileBrowser.changeDir(this.owner, FileBrowser.selectedNameOf(this.owner));
    } else {
      FileBrowser.notifyFileChosen(this.owner);
    }
  }
}
