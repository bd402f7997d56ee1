/*
 * Edits a Boolean as a choice between two labelled values, "Yes" and "No" by default, and can
 * invert the stored value against the shown one. Loading and saving both flip the value with XOR,
 * so the two steps undo each other.
 */
package melvotra.gui.value;

import static melvotra.Intl.intl;

import melvotra.gui.Mediator;
import melvotra.util.Pair;

public class BooleanValEditor extends DiscreteValEditor<Boolean> {
   private static final long serialVersionUID = 1L;
   
   private final boolean d_inverted;
   
   public BooleanValEditor()
   {
      this(false);
   }

   public BooleanValEditor(boolean inverted)
   {
      this(inverted, intl("Yes"), intl("No"));
   }

   public BooleanValEditor(boolean inverted, String trueDesc, String falseDesc)
   {
      // Each value maps to its label with no second part; the choices are listed as true, then
      // false.
      super(Boolean.class, (v) -> {
         String name = v ? trueDesc : falseDesc;
         return new Pair<>(name, null);
      }, new Boolean[] { true, false });
      d_inverted = inverted;
   }

   @Override
   protected void loadValue(Boolean value)
   {
      // Null is passed through unchanged; otherwise, when inverted, a stored true is shown as
      // false.
      if (value == null) {
         super.loadValue(value);   
      } else {
         super.loadValue(value ^ d_inverted);
      }
   }

   @Override
   protected Boolean saveValue(Mediator mediator)
   {
      final Boolean val = super.saveValue(mediator);
      // Applies the same XOR again, so an unchanged inverted value is saved as it was loaded.
      return val == null ? null : (val ^ d_inverted);
   }   
}
