/*
 * Keeps the text in two forms: the string that getText returns and the Vector of its lines that
 * paint draws from topLine down. setText rebuilds the lines and scrolls back to the top, so the
 * TextBox's OK and an owner's call take the same path. The canvas and the TextBox both report to
 * commandAction, which tells them apart by the displayable.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * Shows the program text with the keywords of a syntax file (one word per line, any case) in
 * bold. Up and down scroll by a line; fire or the edit command opens the text in a TextBox, whose
 * OK brings the changed text back. Every other command goes to the listener set by the owner.
 */
public class CodeEditor extends Canvas implements CommandListener {
   private final Display display;
   private final Hashtable keywords = new Hashtable();
   private final Font plainFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   private final Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
   private final Command editCommand = new Command("\u041f\u0440\u0430\u0432\u043a\u0430", Command.SCREEN, 0);
   private final Command okCommand = new Command("OK", Command.OK, 0);
   private final Command cancelCommand = new Command("\u041e\u0442\u043c\u0435\u043d\u0430", Command.CANCEL, 0);
   private final TextBox textBox;
   private CommandListener listener;
   private String text = "";
   private Vector lines = new Vector();
   private int topLine = 0;

   /**
    * The TextBox holds at most 32767 characters with no input constraint. A read error stops the
    * keyword list where it got to, and the error is only printed.
    */
   public CodeEditor(Display display, String title, String syntaxFile) {
      this.display = display;
      this.setTitle(title);
      this.textBox = new TextBox(title, "", 32767, 0);
      this.textBox.addCommand(this.okCommand);
      this.textBox.addCommand(this.cancelCommand);
      this.textBox.setCommandListener(this);
      this.addCommand(this.editCommand);
      // Calls the Canvas method, because the overriding setCommandListener only stores the owner's
      // listener, so this is what makes the canvas report here.
      super.setCommandListener(this);

      // Keywords are kept in lower case, as Pascal ignores case.
      try {
         Reader reader = new ResourceReader(syntaxFile);
         StringBuffer word = new StringBuffer();
         int c;
         do {
            c = reader.read();
            // Any character above space belongs to a word. Space, control characters and the
            // end-of-stream -1 end it, so the last word is stored even without a final newline.
            if (c > ' ') {
               word.append(Character.toLowerCase((char)c));
            } else if (word.length() > 0) {
               this.keywords.put(word.toString(), word.toString());
               word.setLength(0);
            }
         } while (c >= 0);
         reader.close();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   public void setCommandListener(CommandListener l) {
      this.listener = l;
   }

   public void commandAction(Command c, Displayable d) {
      // OK and Cancel both return to the canvas, and only OK takes the edited text.
      if (d == this.textBox) {
         if (c == this.okCommand) {
            this.setText(this.textBox.getString());
         }

         this.display.setCurrent(this);
      } else if (c == this.editCommand) {
         this.edit();
      } else if (this.listener != null) {
         this.listener.commandAction(c, this);
      }
   }

   public String getText() {
      return this.text;
   }

   public void setText(String text) {
      this.text = text;
      this.lines.removeAllElements();
      int start = 0;
      // Splits on '\n' only, so a '\r' stays at the end of its line. For example, "a\nb\n" gives
      // "a", "b" and "", because the rest after the last break is always added, and empty text
      // gives one empty line.
      for (int end; (end = text.indexOf('\n', start)) >= 0; start = end + 1) {
         this.lines.addElement(text.substring(start, end));
      }

      this.lines.addElement(text.substring(start));
      this.topLine = 0;
      this.repaint();
   }

   private void edit() {
      this.textBox.setString(this.text);
      this.display.setCurrent(this.textBox);
   }

   /**
    * A word is a run of letters, digits and '_'; every other character is drawn on its own, so
    * "end." marks "end" and leaves the dot plain.
    */
   protected void paint(Graphics g) {
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      int lineHeight = this.boldFont.getHeight();
      // Rows are one bold-font height apart, and drawing stops at the first row that starts below
      // the canvas.
      for (int i = this.topLine, y = 0; i < this.lines.size() && y < this.getHeight(); i++, y += lineHeight) {
         String line = (String)this.lines.elementAt(i);
         int x = 2;
         for (int start = 0, end; start < line.length(); start = end) {
            end = start;
            while (end < line.length() && isWordChar(line.charAt(end))) {
               end++;
            }

            // A character outside words becomes a part of its own, so start always moves forward.
            if (end == start) {
               end++;
            }

            String part = line.substring(start, end);
            // Lower-casing the part matches the lower-case keys, so BEGIN and Begin both show in
            // bold.
            boolean keyword = this.keywords.containsKey(part.toLowerCase());
            g.setFont(keyword ? this.boldFont : this.plainFont);
            g.setColor(keyword ? 0x000080 : 0x000000);
            g.drawString(part, x, y, Graphics.TOP | Graphics.LEFT);
            x += g.getFont().stringWidth(part);
         }
      }
   }

   private static boolean isWordChar(char c) {
      return c == '_' || Character.isDigit(c) || Character.isLowerCase(c) || Character.isUpperCase(c);
   }

   protected void keyPressed(int keyCode) {
      int action = this.getGameAction(keyCode);
      // Scrolling keeps topLine between 0 and the last line. Repaint is asked for after every key,
      // even one that changes nothing.
      if (action == UP && this.topLine > 0) {
         this.topLine--;
      } else if (action == DOWN && this.topLine < this.lines.size() - 1) {
         this.topLine++;
      } else if (action == FIRE) {
         this.edit();
      }

      this.repaint();
   }

   /**
    * A held key acts as repeated presses, so holding down keeps scrolling.
    */
   protected void keyRepeated(int keyCode) {
      this.keyPressed(keyCode);
   }
}
