/*
 * MIDlet that drives the Pascal editor and builder: a main menu, a code editor, a file browser, a
 * file-name box, and a build form with a resource picker. commandAction dispatches on the pair of
 * command and source screen. Compiling, loading, saving and packaging run on task objects that
 * reach this instance's private state through the static accessors at the end. Every screen switch
 * also stores the screen in currentScreen, so warnings return to it. savingFile is set true when
 * the browser is opened from the menu and false when it is opened for saving; tasks read it
 * through isSavingFile.
 */
package org.raltenex.pascal;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.ZipEntryRecord;
import unnamed.ResourceInputStream;
import unnamed.CodeEditor;
import unnamed.Observer;
import unnamed.KeyCodes;
import unnamed.MethodInfo;
import unnamed.ZipWriter;
import unnamed.FileNode;
import unnamed.ChoiceCanvas;
import unnamed.FileBrowser;
import unnamed.ProgressReporter;

public class Main extends MIDlet implements Observer, CommandListener {
   /**
    * Fetched once at construction; destroyApp sets it to null, after which getDisplay returns
    * null.
    */
   private Display display = Display.getDisplay(this);
   /**
    * The title is built from the MIDlet-Version property; if the property is missing, string
    * concatenation inserts "null".
    */
   private ChoiceCanvas mainMenu = new ChoiceCanvas("Mob " + "PASCAL" + " v" + 
         this.getAppProperty("MIDlet-Version"));
   private final Command okCommand;
   private final Command exitCommand;
   private final Command compileCommand;
   private final Command saveCommand;
   private final Command mainMenuCommand;
   private final Command saveHereCommand;
   private final CodeEditor editor;
   private final FileBrowser fileBrowser;
   private final FileBrowser resourcePicker;
   /**
    * true after "open" from the main menu, false after a save starts without a path or after "save
    * here"; read by tasks through isSavingFile.
    */
   private boolean savingFile = true;
   private final TextBox fileNameBox;
   private PascalCompiler compiler;
   private Form buildForm;
   private final TextField programNameField;
   private final TextField vendorField;
   private final TextField versionField;
   private final TextField iconField;
   private final Gauge compressionGauge;
   private final ChoiceGroup packagingOptions;
   /**
    * Paths chosen in the resource picker, in the order added; commandAction rejects a path already
    * present, and writeResources copies each one into the jar.
    */
   private final Vector resourceList = new Vector();
   private final Command addResourceCommand;
   private final Command backCommand;
   /**
    * null means the editor text has no file yet, so save() asks for a folder instead of starting
    * SaveTask.
    */
   private String currentFilePath = null;
   /**
    * Index returned by Form.append for the resources header; every resource line is appended after
    * it.
    */
   private final int resourceHeaderIndex;
   /**
    * Screen that showWarning returns to once the alert is dismissed; kept in step with every
    * display.setCurrent call in this class.
    */
   private Displayable currentScreen = null;
   private Image    mpasIcon;
   private Image    classIcon;
   private Vector   pendingFiles = null;

   /**
    * Builds all commands and screens, shows the main menu, and then builds the build form; command
    * listeners are set here, so every screen reports to commandAction.
    */
   public Main() {
      try {
         // If an icon fails to load, the exception is swallowed and the field stays null.
         this.mpasIcon    = Image.createImage("/mpas.png");
         this.classIcon   = Image.createImage("/class.png");
      } catch (IOException ignored) {
         ;
      }

      this.okCommand = new Command("OK", Command.OK, 0);
      this.exitCommand = new Command("\u0412\u044b\u0445\u043e\u0434", Command.EXIT, 0);
      this.compileCommand = new Command("\u041a\u043e\u043c\u043f\u0438\u043b\u044f\u0446\u0438\u044f", Command.OK, 0);
      this.saveCommand = new Command("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c", Command.OK, 0);
      this.saveHereCommand = new Command("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0437\u0434\u0435\u0441\u044c", Command.OK, 0);
      this.mainMenuCommand = new Command("\u0413\u043b\u0430\u0432\u043d\u043e\u0435 \u043c\u0435\u043d\u044e", Command.BACK, 0);
      this.backCommand = new Command("\u041d\u0430\u0437\u0430\u0434", Command.BACK, 0);
      this.addResourceCommand = new Command("\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0440\u0435\u0441\u0443\u0440\u0441", Command.SCREEN, 0);
      this.mainMenu.setCommandListener(this);
      this.mainMenu.addCommand(this.okCommand);
      this.mainMenu.addCommand(this.exitCommand);
      this.mainMenu.addItem("\u041d\u043e\u0432\u0430\u044f \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u0430");
      this.mainMenu.addItem("\u041e\u0442\u043a\u0440\u044b\u0442\u044c");
      this.mainMenu.addItem("\u0412\u044b\u0445\u043e\u0434");
      this.editor = new CodeEditor(this.display, "Mob " + "PASCAL" + " v" + 
            this.getAppProperty("MIDlet-Version"), "/pascal.stx");
      this.editor.setCommandListener(this);
      this.editor.addCommand(this.compileCommand);
      this.editor.addCommand(this.saveCommand);
      this.editor.addCommand(this.mainMenuCommand);
      this.fileBrowser = new FileBrowser(this.display);
      this.fileBrowser.setCommandListener(this);
      this.fileBrowser.addCommand(this.mainMenuCommand);
      // The browser lists .mpas sources and FW.class files; the two icons are keyed by extension.
      this.fileBrowser.setFilter("*.mpas;FW.class");
      this.fileBrowser.setIcon("mpas", this.mpasIcon);
      this.fileBrowser.setIcon("class", this.classIcon);
      this.resourcePicker = new FileBrowser(this.display);
      this.resourcePicker.setCommandListener(this);
      this.resourcePicker.addCommand(this.okCommand);
      this.resourcePicker.addCommand(this.backCommand);
      // Holds at most 64 characters, with constraint 0 (TextField.ANY); "*.mpas" is the preset
      // name.
      this.fileNameBox = new TextBox("\u0418\u043c\u044f \u0444\u0430\u0439\u043b\u0430", "*.mpas", 64, 0);
      this.fileNameBox.setCommandListener(this);
      this.fileNameBox.addCommand(this.okCommand);
      this.fileNameBox.addCommand(this.mainMenuCommand);
      this.display.setCurrent(this.mainMenu);
      this.currentScreen = this.mainMenu;
      this.buildForm = new Form("\u0421\u0431\u043e\u0440\u043a\u0430");
      this.buildForm.append(this.programNameField = new TextField("\u0418\u043c\u044f \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u044b", "Name", 512, 0));
      this.buildForm.append(this.vendorField = new TextField("\u0418\u043c\u044f \u0440\u0430\u0437\u0440\u0430\u0431\u043e\u0442\u0447\u0438\u043a\u0430", "Vendor", 512, 0));
      this.buildForm.append(this.versionField = new TextField("\u0412\u0435\u0440\u0441\u0438\u044f", "0.0.1", 512, 0));
      this.buildForm.append(this.iconField = new TextField("\u0418\u043a\u043e\u043d\u043a\u0430", "", 512, 0));
      // Interactive gauge with range 0 to 9, starting at 5; read through getCompressionGauge.
      this.buildForm.append(this.compressionGauge = new Gauge("\u0423\u0440\u043e\u0432\u0435\u043d\u044c \u0441\u0436\u0430\u0442\u0438\u044f", true, 9, 5));
      this.buildForm.append(this.packagingOptions = new ChoiceGroup("", ChoiceGroup.MULTIPLE, 
            new String[]{"\u0421\u043e\u0437\u0434\u0430\u0442\u044c JAD", "\u041f\u0430\u043a\u043e\u0432\u0430\u0442\u044c \u0432 \u043f\u0430\u043c\u044f\u0442\u0438"}, null));
      // The first option is preselected when KeyCodes.getPlatform() returns 4, and the second when
      // it returns 1; otherwise neither is.
      this.packagingOptions.setSelectedFlags(new boolean[]{KeyCodes.getPlatform() == 4, KeyCodes.getPlatform() == 1});
      // Appending a String returns the index of the new item, which is kept so later code can
      // locate the resource section.
      this.resourceHeaderIndex = this.buildForm.append("\u0420\u0435\u0441\u0443\u0440\u0441\u044b:\n");
      this.buildForm.setCommandListener(this);
      this.buildForm.addCommand(this.okCommand);
      this.buildForm.addCommand(this.mainMenuCommand);
      this.buildForm.addCommand(this.addResourceCommand);
   }

   public void startApp() {
   }

   /**
    * Pausing releases nothing itself; it only requests garbage collection.
    */
   public void pauseApp() {
      System.gc();
   }

   /**
    * Clears the display reference before notifyDestroyed, so later calls through getDisplay return
    * null.
    */
   public void destroyApp(boolean unconditional) {
      this.display = null;
      System.gc();
      this.notifyDestroyed();
   }

   /**
    * Branch order matters. Any command from the resource picker is handled before the generic OK
    * and back checks, so OK there adds a resource. OK is interpreted by source: on the build form
    * it starts JarTask, and on the name box it starts SaveAsTask.
    */
   public void commandAction(Command c, Displayable d) {
      if((c == ChoiceCanvas.SELECT_COMMAND || c == this.okCommand) && d == this.mainMenu) {
         // Menu indexes follow the addItem order in the constructor: 0 starts a new program, 1
         // opens a file, 2 exits.
         switch(this.mainMenu.getSelectedIndex()) {
         case 0:
            // A new program replaces the editor text with a template and clears the path, so its
            // first save asks where to store it.
            this.editor.setText("program name;\nbegin\ndrawtext(\'Hello, World!\',5,5);\ndelay(5000);\nend.");
            this.display.setCurrent(this.editor);
            this.currentScreen = this.editor;
            this.currentFilePath = null;
            break;
         case 1:
            this.fileBrowser.refresh();
            this.savingFile = true;
            // Opening removes the "save here" command that save() may have left on the shared
            // browser, so choosing a file is read as a load.
            this.fileBrowser.removeCommand(this.saveHereCommand);
            this.display.setCurrent(this.fileBrowser);
            this.currentScreen = this.fileBrowser;
            break;
         case 2:
            this.destroyApp(true);
         }

      } else if(d == this.resourcePicker) {
         // Any command other than OK or select returns from the picker to the build form.
         if(c != this.okCommand && c != FileBrowser.SELECT_COMMAND) {
            this.display.setCurrent(this.buildForm);
            this.currentScreen = this.buildForm;
         } else if(!this.resourceList.contains(this.resourcePicker.getSelectedPath())) {
            this.resourceList.addElement(this.resourcePicker.getSelectedPath());
            this.buildForm.append(this.resourcePicker.getSelectedPath() + ";\n");
            this.showWarning("\u0424\u0430\u0439\u043b \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d");
         } else {
            this.showWarning("\u0424\u0430\u0439\u043b \u0443\u0436\u0435 \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d \u0432 \u0440\u0435\u0441\u0443\u0440\u0441\u044b");
         }

      } else if(c == this.addResourceCommand) {
         this.display.setCurrent(this.resourcePicker);
         this.currentScreen = this.resourcePicker;
      } else if(c == this.okCommand && d == this.buildForm) {
         (new JarTask(this)).start();
         // The browser is shown and refreshed at once; this branch does not wait for JarTask to
         // finish.
         this.display.setCurrent(this.fileBrowser);
         this.currentScreen = this.fileBrowser;
         this.fileBrowser.refresh();
      } else if(c == this.okCommand && d == this.fileNameBox) {
         (new SaveAsTask(this)).start();
      } else if(c == this.exitCommand) {
         this.destroyApp(true);
      } else if(c == this.mainMenuCommand) {
         this.display.setCurrent(this.mainMenu);
         this.currentScreen = this.mainMenu;
      } else if(c == this.compileCommand) {
         (new CompileTask(this)).start();
      } else if(c == this.saveCommand) {
         this.save();
      } else if(c == this.saveHereCommand) {
         // Clears savingFile and resets the name box to "*.mpas" before showing it; SaveAsTask is
         // started when OK is pressed there.
         this.savingFile = false;
         this.fileNameBox.setString("*.mpas");
         this.display.setCurrent(this.fileNameBox);
         this.currentScreen = this.fileNameBox;
      } else if(c == FileBrowser.SELECT_COMMAND && d == this.fileBrowser) {
         (new LoadTask(this)).start();
      }

   }

   /**
    * Shows a warning that stays up until dismissed, then returns to currentScreen, or replaces the
    * display if currentScreen is null.
    */
   private void showWarning(String warning) {
      Alert banner = new Alert("\u0412\u043d\u0438\u043c\u0430\u043d\u0438\u0435!", warning, null, AlertType.WARNING);
      // No timeout, so the user must dismiss the message.
      banner.setTimeout(Alert.FOREVER);
      if(this.currentScreen == null) {
         this.display.setCurrent(banner);
      } else {
         this.display.setCurrent(banner, this.currentScreen);
      }

   }

   /**
    * With a known path, SaveTask writes the file. Otherwise the flow goes browser, then "save
    * here", then the name box, then SaveAsTask.
    */
   private void save() {
      if(this.currentFilePath != null) {
         (new SaveTask(this)).start();
      } else {
         // No file yet: let the user pick a folder first
         this.savingFile = false;
         this.display.setCurrent(this.fileBrowser);
         this.currentScreen = this.fileBrowser;
         this.fileBrowser.addCommand(this.saveHereCommand);
      }

   }

   /**
    * Observer callback: only non-null messages from the compiler currently stored in compiler
    * reach the editor title; all other sources are ignored.
    */
   public void update(ProgressReporter source, Object message) {
      if(source == this.compiler && message != null) {
         this.editor.setTitle(message.toString());
      }

   }

   /**
    * Builds the jar manifest from the build form. For example, name "Name" and an empty icon give
    * "MIDlet-1: Name,,FW" and no MIDlet-Icon line. The version and vendor are trimmed; the name is
    * not.
    */
   private String buildManifest() {
      StringBuffer manifest;
      (manifest = new StringBuffer("X-Comment: " + "Created By " + "Mob PASCAL" + "\n")).append("MIDlet-Name: ").append(this.programNameField.getString()).append("\n");
      String iconPath = this.iconField.getString().trim();
      manifest.append("MIDlet-1: ").append(this.programNameField.getString()).append(",").append(iconPath).append(",").append("FW\n");
      if(iconPath.trim().length() > 0) {
         manifest.append("MIDlet-Icon: ").append(iconPath.trim()).append("\n");
      }

      manifest.append("MIDlet-Version: ").append(this.versionField.getString().trim()).append("\n");
      manifest.append("MIDlet-Vendor: ").append(this.vendorField.getString().trim()).append("\n");
      manifest.append("MicroEdition-Configuration: CLDC-1.1\nMicroEdition-Profile: MIDP-2.0\n");
      return manifest.toString();
   }

   /**
    * The static accessors below let the task classes read and set this instance's private fields
    * and call its private methods.
    */
   static TextBox getFileNameBox(Main instance) {
      return instance.fileNameBox;
   }

   static FileBrowser getFileBrowser(Main instance) {
      return instance.fileBrowser;
   }

   static CodeEditor getEditor(Main instance) {
      return instance.editor;
   }

   static String setCurrentFilePath(Main instance, String value) {
      return instance.currentFilePath = value;
   }

   static Display getDisplay(Main instance) {
      return instance.display;
   }

   static Displayable setCurrentScreen(Main instance, Displayable value) {
      return instance.currentScreen = value;
   }

   static boolean isSavingFile(Main instance) {
      return instance.savingFile;
   }

   static Form getBuildForm(Main instance) {
      return instance.buildForm;
   }

   static int getResourceHeaderIndex(Main instance) {
      return instance.resourceHeaderIndex;
   }

   static Vector getResourceList(Main instance) {
      return instance.resourceList;
   }

   static TextField getProgramNameField(Main instance) {
      return instance.programNameField;
   }

   static ChoiceGroup getPackagingOptions(Main instance) {
      return instance.packagingOptions;
   }

   static Gauge getCompressionGauge(Main instance) {
      return instance.compressionGauge;
   }

   static String getManifest(Main instance) {
      return instance.buildManifest();
   }

   /**
    * Copies the bundled resource "/M" into out, then closes the resource stream.
    */
   static void copyResourceTo(Main instance, OutputStream out) throws IOException {
      ResourceInputStream resource;
      MethodInfo.copyStream(resource = new ResourceInputStream("/M"), out);
      resource.close();
   }

   /**
    * Each path becomes a jar entry named after its last '/' segment, for example "/e:/res/a.png"
    * becomes "a.png". Each entry is opened before its bytes are copied and closed after.
    */
   static void writeResources(Main instance, ZipWriter jar) throws IOException {
      Enumeration resources = instance.resourceList.elements();

      while(resources.hasMoreElements()) {
         String resourcePath = (String)resources.nextElement();
         // Only the file name is kept, so files with equal names in different
         // folders collide in the archive.
         String resourceName = resourcePath.substring(resourcePath.lastIndexOf('/') + 1);
         ZipEntryRecord entry = new ZipEntryRecord(resourceName);
         FileNode source = FileNode.open(resourcePath);
         jar.putNextEntry(entry);
         MethodInfo.copyStream(source.openInputStream(), jar);
         source.close();
         jar.closeEntry();
      }

   }

   /**
    * JAD text is the manifest plus the jar URL and size, e.g. jarName "app.jar" and size 1024 give
    * "MIDlet-Jar-URL: app.jar" and "MIDlet-Jar-Size: 1024".
    */
   static String buildJad(Main instance, String jarName, long jarSize) {
      return instance.buildManifest() + "MIDlet-Jar-URL: " + jarName + "\nMIDlet-Jar-Size: " + jarSize + "\n";
   }

   static void showWarningOn(Main instance, String warning) {
      instance.showWarning(warning);
   }

   static String getCurrentFilePathOf(Main instance) {
      return instance.currentFilePath;
   }

   /**
    * Runs the same path as the save command, including the folder prompt when no path is set.
    */
   static void saveFromThread(Main instance) {
      instance.save();
   }

   static PascalCompiler setCompiler(Main instance, PascalCompiler value) {
      return instance.compiler = value;
   }

   static PascalCompiler getCompiler(Main instance) {
      return instance.compiler;
   }

   static Vector setPendingFiles(Main instance, Vector files) {
      return instance.pendingFiles = files;
   }
}
