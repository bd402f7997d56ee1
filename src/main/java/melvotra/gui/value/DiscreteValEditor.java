/*
 * Edits a value chosen from a fixed set of values through a combo box. The collection constructors
 * build the combo with prepareCombo, and the main constructor loads the current value, lays out
 * the combo and listens for new selections, passing each one back through updateValue. loadValue
 * and saveValue convert between the held value and the combo's selection, and a null value is
 * shown as an empty selection.
 */
package melvotra.gui.value;

import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import melvotra.Intl;
import melvotra.gui.GridBagHelper;
import melvotra.gui.Mediator;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiUtil;
import melvotra.util.Pair;

public class DiscreteValEditor<T> extends AValEditor<T> {
  private static final long serialVersionUID = 1L;

  private final guiComboBox<T> d_combo;

  @SafeVarargs
  public DiscreteValEditor(Class<T> type, Function<T, Pair<String, String>> formatter, T ... values) {
    // The varargs values are wrapped as a list, so both public collection constructors build the
    // combo the same way.
    this(type, formatter, Arrays.asList(values));
  }

  public DiscreteValEditor(Class<T> type, Function<T, Pair<String, String>> formatter, Collection<T> values) {
    this(type, prepareCombo(formatter, values));
  }


  private static <T> guiComboBox<T> prepareCombo(Function<T, Pair<String, String>> formatter, Collection<T> values) {
    List<T> tvalues = new ArrayList<T>(values.size() + 1);
    tvalues.addAll(values);
    tvalues.add(null);
    guiComboBox<T> combo = guiUtil.newCombo(v -> {
      if (v == null)
        return new Pair<String, String>(Intl.intl("<mixed>"), null);
      else
        return formatter.apply(v);
    }, tvalues); //combo with null item included so the preferred size is determined by the longest possible valid item.
    // Fixing the preferred size here keeps the width measured with the null entry after that entry
    // is removed on the next line.
    combo.setPreferredSize(combo.getPreferredSize());
    combo.removeItem(null);
    return combo;
  }

  public DiscreteValEditor(Class<T> type, guiComboBox<T> items) {
    super(type);
    d_combo = items;
    // The value is loaded before the item listener is attached, so this first selection does not
    // call updateValue.
    loadValue(getValue());
    GridBagHelper gb = new GridBagHelper(this);
    gb.addFilledRow(d_combo);
    gb.finalizeRows();
    d_combo.addItemListener(e -> {
      // Changing the selection also fires a DESELECTED event for the old item, so skipping
      // non-SELECTED events makes updateValue run once per change.
      if (e.getStateChange() != ItemEvent.SELECTED)
        return;
      updateValue();
    });
  }

  @Override
  public boolean isLive() {
    return true;
  }

  @Override
  public String formatNonLiveValue() {
    return "";
  }

  /**
   *
   * @return the guiComboBox this class uses to display the contents wrapped by this ValueHolder
   */
  public guiComboBox<T> getCombo() {
    return d_combo;
  }

  @Override
  public void add(GridBagHelper gb) {
    gb.add(d_combo);
  }

  @Override
  protected void loadValue(T value) {
    // An index of -1 clears the selection, so the combo shows no item instead of a concrete value.
    if (value == null) //should only occur if mixed
      d_combo.setSelectedIndex(-1);
    else
      d_combo.setSelectedItem(value);
  }

  @Override
  protected T saveValue(Mediator mediator) {
    return d_combo.getSelectedItem();
  }

}
