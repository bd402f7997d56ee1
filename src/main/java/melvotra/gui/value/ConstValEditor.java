/*
 * Editor with no visible controls that always reports itself live and always saves the value it
 * was built with. Loaded values are ignored.
 */
package melvotra.gui.value;

import melvotra.gui.GridBagHelper;
import melvotra.gui.Mediator;

public class ConstValEditor<T> extends AValEditor<T> {
   private static final long serialVersionUID = 0L;
   
   private final T d_defVal;
   
   public ConstValEditor(Class<T> type, T defVal)
   {
      super(type);
      setValue(defVal);
      d_defVal = defVal;
   }

   @Override
   public boolean isLive()
   {
      return true;
   }

   @Override
   public String formatNonLiveValue()
   {
      return "";
   }

   @Override
   public void add(GridBagHelper gb)
   {
   }

   @Override
   protected void loadValue(T value)
   {
   }

   @Override
   protected T saveValue(Mediator mediator)
   {
      // Whatever was loaded, the constructor's default is returned.
      return d_defVal;
   }
}
