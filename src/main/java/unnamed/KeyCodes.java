package unnamed;

import java.io.IOException;

public final class KeyCodes
{
   /**
    * Stays -1 when no platform class is found, which takes the first offset branch.
    */
   private static int platformId = -1;
   private static int primaryOffset = 0;
   private static int secondaryOffset = 0;
   private static ManifestReader manifest;
   static {
      // try to detect Siemens
      if (classExists("com.siemens.mp.io.File") ) {
         platformId = 0; // Siemens
      }

      // try to detect Nokia
      if (classExists("com.nokia.mid.ui.FullCanvas")) {
         platformId = 1; // Nokia
      }

      // try to detect Mascot Capsule 3D
      if (classExists("com.mascotcapsule.micro3d.v3.ActionTable")) {
         platformId = 2; // Mascot Capsule
      }

      // try to detect Alcatel
      if (classExists("com.alcatelonetouchx.CanvasPlus")) {
         // Later checks overwrite earlier ones, so when several classes exist the last match wins.
         platformId = 5; // Alcatel
      }

      // try to detect motorola
      if (classExists("com.motorola.io.ConnectorEvent")) {
         platformId = 3; // motorola
      }

      // try to detect Samsung
      if (classExists("com.samsung.util.LCDLight")) {
         platformId = 4; // Samsung
      }

      // Siemens file API without the standard file API counts as Siemens
      if (classExists("com.siemens.mp.io.file.FileConnection") && !classExists("javax.microedition.io.file.FileConnection")) {
         platformId = 0; 
      }
      
      // Siemens game API together with the standard file API counts as Siemens
      if (classExists("com.siemens.mp.game.Light") && classExists("javax.microedition.io.file.FileConnection")) {
         platformId = 0; 
      }
      
      // setup keycode offsets
      switch (platformId) {
      case -1: // unknown
      case 1: // nokia
      case 2:// mascot capsule
      case 4: // samsung
         primaryOffset = -6;
         secondaryOffset = -7;
         break;
      case 0: // siemens
         primaryOffset = -1;
         secondaryOffset = -4;
         break;
      case 3: // motorola
         primaryOffset = -21;
         secondaryOffset = -22;
         break;
      // Only reached for platform 5, the only value not listed above.
      default: // other
         primaryOffset = 42;
         secondaryOffset = 35;
      }

      // and read the manifest too
      manifest = new ManifestReader();
      // A missing or unreadable manifest is only printed; the class still loads with an empty
      // reader.
      try {
         ResourceReader reader = new ResourceReader("/META-INF/MANIFEST.MF");
         try {
            manifest.load(reader);
         } finally {
            reader.close();
         }
      } 
      catch (IOException ioe )
      {
         ioe.printStackTrace();
      }
   }

   /**
    * Any Throwable, including linkage errors, counts as absent so the static block cannot fail.
    */
   static boolean classExists(String name) {
      try {
         Class.forName( name );
         return true;
      } catch (Throwable e) {
         return false;
      }
   }

   public static int getPrimaryOffset()
   {
      return primaryOffset;
   }

   public static int getSecondaryOffset()
   {
      return secondaryOffset;
   }
   public static int getPlatform()
   {
      return platformId;
   }
   private KeyCodes() { }
}
