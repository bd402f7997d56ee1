package melvotra.gui.colorscheme;

import java.awt.Color;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import melvotra.util.IPropertySet;
import melvotra.util.theUtil;

/**
 * A colour theme consists of a name (identifying that particular theme) and
 * a map of 'generic' colour names to colours.
 */
public class ColorScheme
        implements Cloneable {

   private String d_name;
   private Map<String, Color> d_colors;

   public static final String SEPARATOR = ".";

   public ColorScheme( String name ) {
      d_name = name;
      d_colors = new LinkedHashMap<>();
   }

   /**
    * The map is copied, so setColor on the clone leaves this scheme unchanged; the Color values
    * are shared, which is fine as they are immutable.
    */
   public Object clone( String name ) {
      try {
         ColorScheme cs = ( ColorScheme ) super.clone();
         cs.d_name = name;
         cs.d_colors = new LinkedHashMap<>( d_colors );
         return cs;
      } catch ( CloneNotSupportedException e ) {
         return null;
      }
   }

   public String getName() {
      return d_name;
   }

   @Override
   public String toString() {
      return "ColorScheme: " + getName()
              + " (" + d_colors.size() + " colors)";
   }

   public Color getColor( IPropertySet.Prop<Color> colorName ) {
      // The default applies only to absent keys; a key stored with null returns null.
      return d_colors.getOrDefault( colorName.key.toString(), colorName.defVal );
   }

   public void setColor( IPropertySet.Prop<Color> colorName, Color value ) {
      d_colors.put( colorName.key.toString(), value );
   }

   public String[] getColorNames() {
      return theUtil.toArray( d_colors.keySet(), String.class );
   }

   /**
    * @throws NullPointerException if props is null.
    */
   public void load( Properties props, String prefix ) {
      Enumeration keys = props.keys();
      while ( keys.hasMoreElements() ) {
         String key = ( String ) keys.nextElement();
         if ( key.startsWith( prefix ) ) {
            // The name is the rest after prefix, while store writes prefix + name + ".", so
            // reading a stored scheme back needs that longer prefix.
            String colorName = key.substring( prefix.length() );
            try {
               // A null colour is stored as "", which fails to decode and is skipped, so null does
               // not survive a store and load.
               Color color = Color.decode( ( String ) props.get( key ) );
               d_colors.put( colorName, color );
            } catch ( NumberFormatException e ) {
               // skip values that are not colours
            }
         }
      }
   }

   /**
    * @throws NullPointerException if props is null.
    */
   public void store( Properties props, String prefix ) {
      for ( Map.Entry<String, Color> entry : d_colors.entrySet() ) {
         String colorName = entry.getKey();
         Color color = entry.getValue();
         props.setProperty( 
                 prefix + d_name + "." + colorName, 
                 encodeColor( color ) );
      }
   }

   /**
    * @param c
    *           The color to encode, or null (none) in which case "" is
    *           returned.
    * @return A string like "0xaabbcc" for red=aa,green=bb,blue=cc; alpha is
    *         not encoded.
    */
   public static String encodeColor( Color c ) {
      if ( c != null ) {
         // E.g. red 255, green 128, blue 0 gives "0xff8000". Leading zeros are dropped (pure blue
         // is "0xff"), which Color.decode still reads. Alpha is lost, so translucent colours
         // reload opaque.
         int val = ( c.getRed() << 16 )
                 + ( c.getGreen() << 8 )
                 + ( c.getBlue() );
         return "0x" + Integer.toHexString( val );
      } else {
         return "";
      }
   }
}
