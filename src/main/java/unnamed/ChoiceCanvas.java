/*
 * A full-screen list canvas that implements Choice, keeping item strings and images in two
 * parallel Vectors that share one index. paint draws a title bar, the rows from topIndex downward,
 * a bottom bar with the left command and "Menu", and, while menuOpen is 1, a numbered popup of the
 * commands. keyPressed either moves and fires within that popup or moves the single selection
 * through selectNext and selectPrevious, which scroll topIndex to keep it in view. A null command
 * and an item with neither string nor image both act as separators: each is drawn as a line and
 * skipped when moving.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class ChoiceCanvas extends Canvas implements Choice {
   public static final Command SELECT_COMMAND = List.SELECT_COMMAND;
   /**
    * Width in pixels for rows, bars and the title; sizeChanged keeps it in step with the screen.
    */
   private int width;
   /**
    * Screen height minus one line for the title; paint translates down one line first, so the bar
    * at contentHeight - lineHeight lands on the screen's last line and the rows above it hold
    * contentHeight / lineHeight - 1 items.
    */
   private int contentHeight;
   /**
    * Item strings, with null marking a separator; images holds the matching image at the same
    * index, so append, insert, set, delete and deleteAll all change both.
    */
   private Vector items;
   private Vector images;
   private int selectedIndex = 0;
   /**
    * Index of the first visible item.
    */
   private int topIndex = 0;
   private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   /**
    * Row height: font height plus 2 pixels, shared by rows, title, bottom bar and menu entries.
    */
   private int lineHeight;
   /**
    * The most recent Command.BACK passed to addCommand; null until one is added.
    */
   private Command backCommand;
   /**
    * Command sent by FIRE or the left key while the popup is closed, and labelled at the bottom
    * left of the bar.
    */
   private Command leftCommand;
   /**
    * Popup commands in display order; null entries are separators and may repeat.
    */
   private Vector commands;
   private CommandListener listener;
   // 1 while the command menu is shown, 0 otherwise
   private int menuOpen;
   /**
    * Index into commands of the highlighted entry; the moving code keeps it on a non-null entry.
    */
   private int menuSelection;
   /**
    * Popup geometry set by addCommand: right-aligned, its bottom edge resting on the bottom bar.
    */
   private int menuX;
   private int menuY;
   private int menuWidth;
   private int menuHeight;
   /**
    * Key codes from KeyCodes: leftKeyCode sends leftCommand like FIRE, and menuKeyCode opens the
    * popup or closes it.
    */
   private int leftKeyCode;
   private int menuKeyCode;
   private String title;

   public ChoiceCanvas(String title) {
      this();
      this.title = title;
   }

   public ChoiceCanvas() {
      // lineHeight is set first because contentHeight below is derived from it.
      this.lineHeight = this.font.getHeight() + 2;
      this.leftCommand = SELECT_COMMAND;
      this.menuOpen = 0;
      this.title = "";
      this.setFullScreenMode(true);
      this.width = this.getWidth();
      this.contentHeight = this.getHeight() - this.lineHeight;
      this.items = new Vector();
      this.images = new Vector();
      this.commands = new Vector();
      this.leftKeyCode = KeyCodes.getPrimaryOffset();
      this.menuKeyCode = KeyCodes.getSecondaryOffset();
   }

   public void setCommandListener(CommandListener l) {
      this.listener = l;
   }

   public void addCommand(Command c) {
      // A null goes in as a separator without the duplicate check, so several may be added.
      if (c == null) {
         this.commands.addElement(null);
         this.repaint();
         return;
      } else if (!this.commands.contains(c)) {
         if (c.getCommandType() == Command.BACK) {
            this.backCommand = c;
         }

         this.commands.addElement(c);
         int numberWidth = this.font.stringWidth(String.valueOf(this.commands.size()));
         // The menu fits the widest label and the item count that paint draws as a number
         // before each label.
         if (this.menuWidth - 4 - numberWidth < this.font.stringWidth(c.getLabel())) {
            // The popup only widens here, so it keeps the width of the widest label seen; menuX
            // aligns its right edge with the screen edge.
            this.menuWidth = 4 + numberWidth + this.font.stringWidth(c.getLabel());
            this.menuX = this.getWidth() - this.menuWidth;
         }

         // Two pixels of border plus one line per entry, separators included; e.g. 3 entries with
         // lineHeight 16 give 52. menuY + menuHeight equals the bar's top in paint's translated
         // coordinates.
         this.menuHeight = 4 + this.commands.size() * this.lineHeight;
         this.menuY = this.contentHeight - this.lineHeight - this.menuHeight;
         this.repaint();
      }
   }

   private void setMenuOpen(boolean open) {
      // The popup opens only when there is at least one command, so with none menuOpen stays 0.
      if (open && !this.commands.isEmpty()) {
         this.menuOpen = 1;
      } else {
         this.menuOpen = 0;
      }

      // The highlight restarts at the first non-null command on each open; the loop runs only
      // while open, so closing just resets it to 0.
      this.menuSelection = 0;
      while (this.menuOpen == 1 && this.commands.elementAt(this.menuSelection) == null) {
         this.menuSelection++;
      }

      this.repaint();
   }

   public void paint(Graphics graphics) {
      graphics.setFont(this.font);
      Drawing.fillGradient(
         graphics, 0, 0, this.width, this.contentHeight, 16777164, 13434879, false
      );
      // From here y = 0 is the first row; the title bar is drawn last at negative y.
      graphics.translate(0, this.lineHeight);

      // At most contentHeight / lineHeight - 1 rows from topIndex, fewer at the end of items; e.g.
      // screen height 320 and a 14-pixel font give lineHeight 16, contentHeight 304 and 18 rows.
      for (int i = this.topIndex;
         i < this.topIndex + this.contentHeight / this.lineHeight - 1 && i < this.items.size();
         i++
      ) {
         if (i == this.selectedIndex) {
            Drawing.fillGradient(
               graphics,
               0,
               (i - this.topIndex) * this.lineHeight,
               this.width,
               this.lineHeight,
               3381555,
               52224,
               false
            );
            graphics.setColor(220, 255, 220);
         } else {
            graphics.setColor(20, 40, 20);
         }

         // Text starts 2 pixels in without an image, or at image width + 4 with one; e.g. a
         // 20-pixel-wide image puts the text at x 24 and the image centre at 13.
         int imageOffset = 2;
         if (this.getImage(i) != null) {
            imageOffset = this.getImage(i).getWidth() + 4;
            // The anchor centres the image on this point, so imageOffset / 2 + 1 puts its centre in
            // the left margin that the text then starts after.
            graphics.drawImage(
               this.getImage(i),
               imageOffset / 2 + 1,
               (i - this.topIndex) * this.lineHeight + this.lineHeight / 2,
               Graphics.HCENTER | Graphics.VCENTER
            );
         }

         // A row with neither string nor image is a separator, drawn as a line across its middle.
         if (this.getString(i) == null && this.getImage(i) == null) {
            graphics.drawLine(
               0,
               (i - this.topIndex) * this.lineHeight + this.lineHeight / 2,
               this.width,
               (i - this.topIndex) * this.lineHeight + this.lineHeight / 2
            );
         } else {
            graphics.drawString(
               this.getString(i), imageOffset, (i - this.topIndex) * this.lineHeight, Graphics.TOP | Graphics.LEFT
            );
         }
      }

      graphics.setColor(20, 80, 20);
      graphics.fillRect(0, this.contentHeight - this.lineHeight, this.width, this.lineHeight);
      graphics.setColor(220, 255, 220);
      // With no commands the bar stays blank, although FIRE still sends leftCommand.
      if (!this.commands.isEmpty()) {
         // Right and left bottom anchors, so the two labels sit at opposite
         // corners of the bar.
         graphics.drawString("Menu", this.width - 1, this.contentHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);
         graphics.drawString(this.leftCommand.getLabel(), 1, this.contentHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
      }

      // The popup is drawn after the rows and bar so it lies over them; the highlight band sits on
      // the line of menuSelection, 2 pixels below the top border.
      if (this.menuOpen == 1) {
         graphics.setColor(200, 255, 200);
         graphics.fillRect(this.menuX, this.menuY, this.menuWidth, this.menuHeight);
         graphics.setColor(50, 100, 50);
         graphics.drawRect(this.menuX, this.menuY, this.menuWidth, this.menuHeight);
         graphics.setColor(80, 120, 80);
         graphics.fillRect(
            this.menuX + 1, this.menuY + 2 + this.lineHeight * this.menuSelection, this.menuWidth - 2, this.lineHeight
         );
         int y = this.menuY + 2;
         graphics.setColor(0);
         // count numbers only non-null commands, so the numbers run 1, 2, 3 past separators; a
         // trailing separator draws nothing but still takes its line.
         int count = 0;
         Enumeration enumCommands = this.commands.elements();

         while (enumCommands.hasMoreElements()) {
            Command c;
            if ((c = (Command)enumCommands.nextElement()) == null) {
               if (enumCommands.hasMoreElements()) {
                  graphics.drawLine(
                     this.menuX, y + this.lineHeight / 2, this.menuX + this.menuWidth, y + this.lineHeight / 2
                  );
               }
            } else {
               String s = c.getLabel();
               count++;
               graphics.drawString(String.valueOf(count), this.menuX + 1, y, Graphics.TOP | Graphics.LEFT);
               // Labels start after the width of the largest number, the room addCommand reserved.
               graphics.drawString(
                  s, this.menuX + 2 + this.font.stringWidth(String.valueOf(this.commands.size())), y, Graphics.TOP | Graphics.LEFT
               );
            }

            y += this.lineHeight;
         }
      }

      // The title bar is painted last, at negative y on the screen's first line, with the title
      // centred and its bottom 2 pixels above the divider.
      graphics.setColor(20, 80, 20);
      graphics.drawLine(0, 0, this.width, 0);
      graphics.setColor(230, 255, 230);
      graphics.fillRect(0, -this.lineHeight, this.width, this.lineHeight);
      graphics.setColor(20, 80, 20);
      graphics.drawString(this.title, this.width / 2, -2, Graphics.HCENTER | Graphics.BOTTOM);
   }

   protected void sizeChanged(int w, int h) {
      super.sizeChanged(w, h);
      this.width = w;
      // Keeps the row count and the bar position tied to the new height.
      this.contentHeight = h - this.lineHeight;
   }

   public int getSelectedIndex() {
      return this.selectedIndex;
   }

   /**
    * Returns null for a separator, otherwise the interned string, so equal labels come back as one
    * instance.
    */
   public String getString(int id) {
      Object obj;
      return (obj = this.items.elementAt(id)) != null ? obj.toString().intern() : null;
   }

   public void removeCommand(Command cmd) {
      // removeElement drops only the first match, so a null argument removes one separator.
      this.commands.removeElement(cmd);
      this.repaint();
   }

   /**
    * Images taller than a row are scaled to row height with width kept in proportion; e.g. 40x32
    * with lineHeight 16 gives factor 2.0 and 20x16. Shorter or null images are stored as given.
    * Returns the new item's index.
    */
   public int append(String stringPart, Image imagePart) {
      this.items.addElement(stringPart);
      if (imagePart != null && imagePart.getHeight() > this.lineHeight) {
         double factor = (double)imagePart.getHeight() / this.lineHeight;
         int w = (int)(imagePart.getWidth() / factor);
         this.images.addElement(Drawing.scaleImage(imagePart, w, this.lineHeight));
      } else {
         this.images.addElement(imagePart);
      }

      this.repaint();
      return this.items.size() - 1;
   }

   public void delete(int elementNum) {
      // Both vectors lose the same index so strings and images stay aligned.
      this.items.removeElementAt(elementNum);
      this.images.removeElementAt(elementNum);
      this.repaint();
   }

   /**
    * While the popup is open every key goes to it: menuKeyCode or LEFT close it, RIGHT and FIRE
    * send the highlighted command and close it, UP and DOWN move the highlight. Otherwise
    * menuKeyCode opens it, UP and DOWN move the selection, FIRE or leftKeyCode send leftCommand,
    * and of the rest only -11 acts.
    */
   protected void keyPressed(int keyCode) {
      int gameAction = this.getGameAction(keyCode);
      if (this.menuOpen == 1) {
         if (keyCode != this.menuKeyCode && gameAction != LEFT) {
            if (gameAction == RIGHT) {
               if (this.listener != null) {
                  this.listener
                              .commandAction((Command)this.commands.elementAt(this.menuSelection), this);
               }

               this.setMenuOpen(false);
            } else if (gameAction == UP && this.commands.size() != 0) {
               this.menuSelection--;
               if (this.menuSelection < 0) {
                  this.menuSelection = this.commands.size() - 1;
               }

               while (this.commands.elementAt(this.menuSelection) == null) {
                  this.menuSelection--;
                  if (this.menuSelection < 0) {
                     this.menuSelection = this.commands.size() - 1;
                  }
               }
            } else if (gameAction == DOWN && this.commands.size() != 0) {
               this.menuSelection++;
               if (this.menuSelection >= this.commands.size()) {
                  this.menuSelection = 0;
               }

               while (this.commands.elementAt(this.menuSelection) == null) {
                  this.menuSelection++;
                  if (this.menuSelection >= this.commands.size()) {
                     this.menuSelection = 0;
                  }
               }
            } else if (gameAction == FIRE) {
               if (this.listener != null) {
                  this.listener
                              .commandAction((Command)this.commands.elementAt(this.menuSelection), this);
               }

               this.setMenuOpen(false);
            }
         } else {
            this.setMenuOpen(false);
         }
      } else if (keyCode == this.menuKeyCode) {
         this.setMenuOpen(true);
      } else if (gameAction == DOWN && this.size() != 0) {
         this.selectNext();
      } else if (gameAction == UP && this.size() != 0) {
         this.selectPrevious();
      } else if (gameAction != FIRE && keyCode != this.leftKeyCode) {
         // A key code of -11 sends the stored back command, the last Command.BACK added.
         if (keyCode == -11 && this.listener != null) {
            this.listener.commandAction(this.backCommand, this);
         }
      } else if (this.listener != null) {
         this.listener.commandAction(this.leftCommand, this);
      }

      // Every key leads to a repaint, whichever branch ran.
      this.repaint();
   }

   public final void addItem(String text) {
      this.append(text, null);
   }

   public void deleteAll() {
      // Resetting both indices with the items keeps them valid when items are added again.
      this.selectedIndex = this.topIndex = 0;
      this.items.removeAllElements();
      this.images.removeAllElements();
      this.repaint();
   }

   public void setTitle(String title) {
      this.title = title;
      this.repaint();
   }

   public String getTitle() {
      return this.title;
   }

   /**
    * Moves down one; inside the window nothing scrolls. Otherwise the index wraps to 0 past the
    * last item, and the window resets to the top when it already reaches the end or scrolls down
    * one. E.g. 18 rows, 30 items: 17 to 18 makes topIndex 1; from 29 at topIndex 12 it wraps to 0
    * and, as 12 + 18 >= 30, topIndex becomes 0.
    */
   private void selectNext() {
      this.selectedIndex++;
      if (this.selectedIndex < this.topIndex + this.contentHeight / this.lineHeight - 1
         && this.selectedIndex < this.items.size()) {
      }
      else {
         if (this.selectedIndex >= this.items.size()) {
            this.selectedIndex = 0;
         }

         if (this.topIndex + this.contentHeight / this.lineHeight - 1 >= this.items.size()) {
            this.selectedIndex = this.topIndex = 0;
         }
         else {
            this.topIndex++;
         }
      }

      // A separator cannot hold the selection, so the step repeats until a row with a string or
      // image.
      if (this.getString(this.selectedIndex) == null && this.getImage(this.selectedIndex) == null) {
         this.selectNext();
      }

      this.repaint();
   }

   /**
    * Moves up one, scrolling up when it leaves the window. From the top row with topIndex 0 it
    * wraps to the last item and, if the list is longer than the window, makes that item the bottom
    * row; e.g. 30 items and 18 rows give topIndex 12.
    */
   private void selectPrevious() {
      this.selectedIndex--;
      if (this.selectedIndex >= this.topIndex) {
      }
      else {
         if (this.topIndex == 0) {
            if (this.contentHeight / this.lineHeight - 1 < this.items.size()) {
               this.topIndex = this.items.size() - this.contentHeight / this.lineHeight + 1;
            }

            this.selectedIndex = this.items.size() - 1;
         }
         else {
            this.topIndex--;
         }
      }

      // Same separator skip as selectNext, stepping upward.
      if (this.getString(this.selectedIndex) == null && this.getImage(this.selectedIndex) == null) {
         this.selectPrevious();
      }

      this.repaint();
   }

   protected void keyReleased(int keyCode) {
   }

   protected void keyRepeated(int keyCode) {
      // A held key repeats its press action, so holding UP or DOWN keeps moving.
      this.keyPressed(keyCode);
   }

   protected void pointerDragged(int x, int y) {
   }

   protected void pointerPressed(int x, int y) {
   }

   protected void pointerReleased(int x, int y) {
   }

   public int getFitPolicy() {
      return TEXT_WRAP_DEFAULT;
   }

   public Font getFont(int itemNum) {
      // Every item shares the one font; setFont has an empty body.
      return this.font;
   }

   public Image getImage(int elementNum) {
      return (Image)this.images.elementAt(elementNum);
   }

   /**
    * Fills the caller's array with the selection; the return of 1 counts the single selected
    * index.
    */
   public int getSelectedFlags(boolean[] selectedArray_return) {
      for (int i = 0; i < selectedArray_return.length; i++) {
         selectedArray_return[i] = i == this.selectedIndex;
      }
      return 1;
   }

   public void insert(int elementNum, String stringPart, Image imagePart) {
      // Unlike append, insert and set store the image unscaled and do not repaint.
      this.items.insertElementAt(stringPart, elementNum);
      this.images.insertElementAt(imagePart, elementNum);
   }

   public boolean isSelected(int elementNum) {
      return this.selectedIndex == elementNum;
   }

   public void set(int elementNum, String stringPart, Image imagePart) {
      this.items.setElementAt(stringPart, elementNum);
      this.images.setElementAt(imagePart, elementNum);
   }

   public void setFitPolicy(int fitPolicy) {
   }

   public void setFont(int elementNum, Font font) {
   }

   public void setSelectedFlags(boolean[] selectedArray) {
   }

   /**
    * Selecting scrolls the item to about mid-window: topIndex is the index minus half of
    * contentHeight / lineHeight, clamped to between 0 and size - (contentHeight / lineHeight - 1);
    * e.g. 19 lines, 30 items and index 20 give topIndex 11. A false selected changes nothing.
    */
   public void setSelectedIndex(int elementNum, boolean selected) {
      if (selected) {
         this.selectedIndex = elementNum;
         this.topIndex = this.selectedIndex - this.contentHeight / this.lineHeight / 2;
         if (this.topIndex > this.size() - this.contentHeight / this.lineHeight + 1) {
            this.topIndex = this.size() - this.contentHeight / this.lineHeight + 1;
         }

         if (this.topIndex < 0) {
            this.topIndex = 0;
         }
      }
   }

   public int size() {
      // Separators count too, as they are items in the vectors.
      return this.items.size();
   }
}
