package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * File list on a ChoiceCanvas. "/" lists the roots; a directory lists "..", its folders (ending in
 * "/") and the files that match the filter. Entering a folder, going up, creating and deleting run
 * on their own threads; choosing a file sends SELECT_COMMAND to the listener set by the owner,
 * which also gets every command the browser does not handle itself.
 */
public class FileBrowser extends ChoiceCanvas implements CommandListener {
   private final Display display;
   private final Command upCommand = new Command("\u0412\u0432\u0435\u0440\u0445", Command.SCREEN, 0);
   private final Command newFileCommand = new Command("\u041d\u043e\u0432\u044b\u0439 \u0444\u0430\u0439\u043b", Command.SCREEN, 0);
   private final Command newDirCommand = new Command("\u041d\u043e\u0432\u0430\u044f \u043f\u0430\u043f\u043a\u0430", Command.SCREEN, 0);
   private final Command deleteCommand = new Command("\u0423\u0434\u0430\u043b\u0438\u0442\u044c", Command.SCREEN, 0);
   private final Command okCommand = new Command("OK", Command.OK, 0);
   private final Command cancelCommand = new Command("\u041e\u0442\u043c\u0435\u043d\u0430", Command.CANCEL, 0);
   private final TextBox newFileBox = new TextBox("\u0418\u043c\u044f \u0444\u0430\u0439\u043b\u0430", "", 64, 0);
   private final TextBox newDirBox = new TextBox("\u0418\u043c\u044f \u043f\u0430\u043f\u043a\u0438", "", 64, 0);
   private final Hashtable icons = new Hashtable();
   private CommandListener listener;
   // "/" for the roots, otherwise a path such as "c/programs/" that file names are appended to.
   private String currentDir = "/";
   // Patterns separated by ';': "*.ext" matches the end of a name, anything else the whole name.
   private String filter;

   public FileBrowser(Display display) {
      super("/");
      this.display = display;
      // Calls the superclass directly, because this class overrides setCommandListener to store
      // the owner's listener; this registers the browser itself with the canvas.
      super.setCommandListener(this);
      this.addCommand(this.upCommand);
      this.addCommand(this.newFileCommand);
      this.addCommand(this.newDirCommand);
      this.addCommand(this.deleteCommand);
      this.newFileBox.addCommand(this.okCommand);
      this.newFileBox.addCommand(this.cancelCommand);
      this.newFileBox.setCommandListener(this);
      this.newDirBox.addCommand(this.okCommand);
      this.newDirBox.addCommand(this.cancelCommand);
      this.newDirBox.setCommandListener(this);
      // The roots are listed from the start, as the owner may show the browser before refresh.
      this.reloadAsync();
   }

   /**
    * The owner's listener is only stored here. It gets the commands the browser does not handle
    * itself, and SELECT_COMMAND once a file is chosen.
    */
   public void setCommandListener(CommandListener l) {
      this.listener = l;
   }

   public void commandAction(Command c, Displayable d) {
      if (d == this.newFileBox || d == this.newDirBox) {
         // Both text boxes return to the list, on OK and on cancel alike. Only OK starts the
         // create task.
         this.display.setCurrent(this);
         if (c == this.okCommand) {
            // The cast gives the conditional expression the type Runnable, so either task fits the
            // Thread constructor.
            new Thread(d == this.newFileBox ? (Runnable)new CreateFileTask(this) : new CreateFolderTask(this)).start();
         }
      } else if (c == SELECT_COMMAND) {
         new Thread(new OpenItemTask(this)).start();
      } else if (c == this.upCommand) {
         new Thread(new UpDirTask(this)).start();
      } else if (c == this.newFileCommand) {
         this.display.setCurrent(this.newFileBox);
      } else if (c == this.newDirCommand) {
         this.display.setCurrent(this.newDirBox);
      } else if (c == this.deleteCommand) {
         // The path is read here on the UI thread, before the task starts and before the selection
         // can move.
         new Thread(new DeleteFileTask(this, this.getSelectedPath())).start();
      } else if (this.listener != null) {
         this.listener.commandAction(c, this);
      }
   }

   public void setFilter(String filter) {
      this.filter = filter;
   }

   // Files whose name ends with "." + extension are drawn with the icon.
   public void setIcon(String extension, Image icon) {
      this.icons.put(extension, icon);
   }

   public void refresh() {
      this.reloadAsync();
   }

   /**
    * Each call starts a new thread. showCurrentDir locks on the browser, so overlapping reloads
    * build their lists one after the other.
    */
   public void reloadAsync() {
      new Thread(new ShowDirTask(this)).start();
   }

   public String getCurrentDirectory() {
      return this.currentDir;
   }

   public String getSelectedPath() {
      return this.pathOf(selectedNameOf(this));
   }

   public FileNode getSelectedFile() throws IOException {
      return FileNode.open(this.getSelectedPath());
   }

   // At the roots the name alone is the path.
   private String pathOf(String name) {
      return ("/".equals(this.currentDir) ? "" : this.currentDir) + name;
   }

   private boolean matches(String name) {
      if (this.filter == null) {
         return true;
      }

      // Uses "<=" so that the last pattern is read even without a trailing ';'. For "*.txt;*.bas",
      // pattern "*.txt" is read with start 0, "*.bas" with start 6, and start 12 ends the loop.
      for (int start = 0; start <= this.filter.length(); ) {
         int end = this.filter.indexOf(';', start);
         if (end < 0) {
            end = this.filter.length();
         }

         String pattern = this.filter.substring(start, end);
         // The pattern "*" leaves an empty suffix, which every name ends with, so "*" matches all
         // files.
         if (pattern.startsWith("*") ? name.endsWith(pattern.substring(1)) : name.equals(pattern)) {
            return true;
         }

         start = end + 1;
      }

      return false;
   }

   // Locked on the browser, so two reloads in a row do not mix their rows.
   static void showCurrentDir(FileBrowser owner) throws IOException {
      synchronized (owner) {
         String[] names = FileNode.list(owner.currentDir);
         // The directory is listed before the rows are cleared. If listing throws, the old rows
         // and title stay.
         owner.deleteAll();
         owner.setTitle(owner.currentDir);
         if (!"/".equals(owner.currentDir)) {
            owner.append("..", null);
         }

         for (int i = 0; i < names.length; i++) {
            // Folders are always shown, whatever the filter.
            if (names[i].endsWith("/") || owner.matches(names[i])) {
               // The icon key is the text after the last '.', so "a.bas" gives "bas". A name
               // without '.' uses the whole name as the key.
               owner.append(names[i], (Image)owner.icons.get(names[i].substring(names[i].lastIndexOf('.') + 1)));
            }
         }
      }
   }

   static void showErrorOf(FileBrowser owner, String where, Throwable error) {
      Alert alert = new Alert("\u041e\u0448\u0438\u0431\u043a\u0430", where + ": " + error, null, AlertType.ERROR);
      alert.setTimeout(Alert.FOREVER);
      // The alert stays until the user dismisses it, and then the browser is shown again.
      owner.display.setCurrent(alert, owner);
   }

   // ".." goes to the parent folder, and from a root back to "/"; any other name is a folder of
   // the current one.
   static void changeDir(FileBrowser owner, String name) {
      if ("..".equals(name)) {
         // The search starts at length - 2 so it skips the trailing '/'. "c/programs/" gives "c/",
         // and "c/" finds no '/' and goes back to "/".
         int cut = owner.currentDir.lastIndexOf('/', owner.currentDir.length() - 2);
         owner.currentDir = cut < 0 ? "/" : owner.currentDir.substring(0, cut + 1);
      } else {
         // Folder names end with "/", so the new directory still ends with "/".
         owner.currentDir = owner.pathOf(name);
      }

      owner.reloadAsync();
   }

   static String selectedNameOf(FileBrowser owner) {
      return owner.getString(owner.getSelectedIndex());
   }

   // A file was chosen: the owner's listener gets SELECT_COMMAND.
   static void notifyFileChosen(FileBrowser owner) {
      // With no listener set, a chosen file is ignored.
      if (owner.listener != null) {
         owner.listener.commandAction(SELECT_COMMAND, owner);
      }
   }

   /**
    * The accessors below give the task classes the browser's private fields.
    */
   static String currentDirOf(FileBrowser owner) {
      return owner.currentDir;
   }

   static TextBox newFileBoxOf(FileBrowser owner) {
      return owner.newFileBox;
   }

   static TextBox newDirBoxOf(FileBrowser owner) {
      return owner.newDirBox;
   }
}
