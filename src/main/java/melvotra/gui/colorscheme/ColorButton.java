/*
 * Shows a colour as a swatch on a button and, when clicked, lets the user change it in a modal
 * SimpleColorChooser. An accepted choice is stored with setColor, every registered Observer is
 * told through yell, and then editingFinished(true) runs; a cancelled dialog only calls
 * editingFinished(false). Each setColor call raises the modified flag, whether it comes from the
 * dialog or from other code, and only setModified clears it.
 */
package melvotra.gui.colorscheme;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.LinkedList;
import java.util.List;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.JButton;

import melvotra.Intl;
import melvotra.gui.Application;
import melvotra.gui.Modifiable;
import melvotra.gui.guiDialog;
import melvotra.util.ColorPool;

public class ColorButton extends JButton implements Modifiable {

   private static final long serialVersionUID = 6418705748194440121L;

   private Color d_color;
   private boolean d_modified = false;
   
   private final List d_observers;

   private final int d_options;

   public ColorButton() {
      this(0);
   }
   
   public ColorButton( int colorChooserOptions ) {
      super( "MMM" );
      
      d_options = colorChooserOptions;
      // Until a colour is set, the swatch matches the button's own background.
      d_color = getBackground();
      d_observers = new LinkedList();

      // size the button for the placeholder text, then clear it
      setPreferredSize( getPreferredSize() );
      setText( "" );
      setBorder( BorderFactory.createEmptyBorder(5,6,5,6) );
      addActionListener( evt -> editColor() );
   }

   public void editColor() {
      SimpleColorChooser chooser = new SimpleColorChooser( Application.getApp().getActiveFrame(), Intl.intl( "Color" ), d_options );
      // A null colour has no swatch, so the chooser starts from white instead.
      Color c = d_color == null ? Color.WHITE : d_color;
      chooser.setColor( c );
      if( chooser.doModal() == guiDialog.OK ) {
         setColor( chooser.getColor() );
         yell();
         // Observers are notified before this hook runs, so they already see the new colour.
         editingFinished( true );
      } else {
         editingFinished( false );
      }
   }
   
   /**
    * Hook called after the colour chooser has been closed.
    * 
    * @param committed
    *           whether the chosen colour was accepted
    */
   protected void editingFinished( boolean committed ) {
   }

   public void setColor( Color c ) {
      d_color = c;
      d_modified = true;
      repaint();
   }

   public Color getColor() {
      return d_color;
   }

   @Override
   public void paintComponent( Graphics g ) {
      super.paintComponent( g );
      
      Rectangle rect = getBounds();
      
      // When the content area is not filled, the background is painted here so the swatch sits on
      // it.
      if( !isContentAreaFilled() ) {
         g.setColor( getBackground() );
         g.fillRect( 0, 0, rect.width, rect.height );
      }

      if( d_color == null )
         return;

      // Fill the area inside the insets with the colour and outline it.
      Insets insets = getInsets();
      int offsetX = insets.left;
      int offsetY = insets.top;
      // One extra pixel is taken off because drawRect covers width+1 pixels. With a 40-pixel width
      // and 6-pixel side insets, 40-6-6-1=27, so the outline spans x 6 to 33 and stays out of the
      // right inset.
      rect.width = rect.width - insets.right - insets.left - 1;
      rect.height = rect.height - insets.top - insets.bottom - 1;

      Color fillColor;
      if( d_color.getAlpha() == 255 ) {
         fillColor = d_color;

      } else {
         // Colours that are not fully opaque are copied and passed through ColorPool.get before
         // painting.
         fillColor = ColorPool.get( 
               new Color(d_color.getRed(), 
                     d_color.getGreen(), 
                     d_color.getBlue(), 
                     d_color.getAlpha()));
      }

      g.setColor( fillColor );
      g.fillRect( offsetX, offsetY, rect.width, rect.height );

      g.setColor( Color.black );
      g.drawRect( offsetX, offsetY, rect.width, rect.height );
   }

   @Override
   public boolean isModified() {
      return d_modified;
   }

   @Override
   public void setModified( boolean modified ) {
      d_modified = modified;
   }
   
   public void yell() {
      // Observers are called in the order they were added, with null arguments. One added twice is
      // called twice, and deleteObserver removes only one of its entries.
      for( Object o : d_observers ) {
         ((Observer)o).update( null, null );
      }
   }

   public void addObserver(Observer o) {
      d_observers.add(o);
   }

   public void deleteObserver(Observer o) {
      d_observers.remove(o);
   }
}
