/*
 * Pairs a slider with an integer field and keeps them in step: the field's value changes push into
 * the slider, and the slider's change listener writes back into the field, recomputes the float
 * value and fires property events. Listeners added through addValueChangeListener hear
 * VALUE_CHANGED, while SLIDER_FINISHED goes to listeners on that name once dragging stops.
 */
package melvotra.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;

import net.miginfocom.swing.MigLayout;

import melvotra.util.IntVR;

public class guiSliderVal
	extends guiPanel
{
	private static final long serialVersionUID = 7936591818281923669L;

	private static final String VALUE_CHANGED = "VALUE_CHANGED";
	public static final String SLIDER_FINISHED = "SLIDER_FINISHED";	//fired if the slider is not adjusting

	private final JSlider d_opacitySlider;
	private final ValueField<Integer> d_opacityField;
	/**
	 * Slider position divided by 100, so position 40 gives 0.4 whatever min and max are.
	 */
	private float d_value;

	/**Constructs a slider ranging from 0 to 100
	 */
	public guiSliderVal() {
		this(0, 100);
	}

	public guiSliderVal(int min, int max) {
		d_opacitySlider = new JSlider(JSlider.HORIZONTAL, min, max, max);
		d_opacityField = ValueFields.intFld(max, IntVR.between(min, max, true, true));
		d_opacityField.setColumns(3);
		d_opacityField.setHorizontalAlignment(JTextField.RIGHT);
		// Setting the slider here re-enters the slider listener below, which writes the same
		// number back into the field.
		d_opacityField.addValueChangeListener((PropertyChangeEvent e) -> {
			d_opacitySlider.setValue(d_opacityField.getValue());
		});

		d_opacitySlider.addChangeListener((ChangeEvent e) -> {
			int value = d_opacitySlider.getValue();
			d_opacityField.setValue(value);
			float opacity = (float)value/100;
			if(opacity != d_value) {
				float oldValue = d_value;
				d_value = opacity;
				firePropertyChange(VALUE_CHANGED, oldValue, d_value);
			}
			// The old value -1 differs from any non-negative value, so the event is not dropped as
			// unchanged.
			if(!isAdjusting()) {
				firePropertyChange(SLIDER_FINISHED, -1, d_value);
			}
		});

		setLayout(new MigLayout("insets 0, gap 6, fill"));
		add(d_opacitySlider, "grow 0");
		add(d_opacityField, "grow 1");
		add(new guiLabel("%"));

		d_value = (float)d_opacitySlider.getValue()/100;
	}

	public boolean isAdjusting() {
		return d_opacitySlider.getModel().getValueIsAdjusting();
	}

	public void setValue(float value) {
		d_value = value;
		// The VALUE_CHANGED listeners are stripped while the slider moves, so only SLIDER_FINISHED
		// reaches callers.
		IListenerStripper listeners = guiUtil.stripListeners(this::addValueChangeListener, this::getValueChangeListeners, this::removeValueChangeListener);
		// The cast truncates, so 0.555 puts the slider at 55, while d_value keeps 0.555.
		d_opacitySlider.setValue((int)(d_value*100));
		listeners.restore();
		setModified(false);
	}

	public float getValue() {
		return d_value;
	}

	public void addValueChangeListener(PropertyChangeListener listener) {
		addPropertyChangeListener(VALUE_CHANGED, listener);
	}

	public void removeValueChangeListener(PropertyChangeListener listener) {
		removePropertyChangeListener(VALUE_CHANGED, listener);
	}

	public PropertyChangeListener[] getValueChangeListeners() {
		return getPropertyChangeListeners(VALUE_CHANGED);
	}

}
