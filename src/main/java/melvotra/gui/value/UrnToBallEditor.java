package melvotra.gui.value;

import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import melvotra.gui.GridBagHelper;
import melvotra.gui.Mediator;
import melvotra.util.stat.IUrn;
import melvotra.util.stat.Urn;
import melvotra.util.stat.UrnUtil;

/**
 * Try to pick dominant 'ball from the urn'. e.g. turn an urn 'random pick from set of {5 red, 6 blue, 4 yellow}' into
 * 'the most likely color to be red, blue, yellow', e.g. 'blue'. (5 red 6 blue 4 yellow -> blue).
 */
public class UrnToBallEditor<T> implements IValEditor<IUrn<T>> {
	private final IValEditor<T> d_editor;
	
	public UrnToBallEditor(IValEditor<T> editor) {
		d_editor = editor;
	}

	@Override
	public Class<IUrn<T>> getType() {
	  // Raw cast, since a class literal for IUrn<T> cannot be written.
	  return (Class<IUrn<T>>) (Class) IUrn.class;
	}

	@Override
	public IUrn<T> getValue() {
		T val =  d_editor.getValue();
		// Wraps the inner value in a new Urn. null stays null.
		return val == null ? null : new Urn<T>(d_editor.getValue());
	}

	@Override
	public void setValue(IUrn<T> value) {
		// Only the dominant value reaches the inner editor, so other outcomes are lost on a round
		// trip. e.g. 5 red, 6 blue, 4 yellow loads blue and reads back as new Urn(blue).
		d_editor.setValue(value == null ? null : UrnUtil.getDominant(value));
	}

	@Override
	public boolean isLive() {
		return d_editor.isLive();
	}

	@Override
	public String formatNonLiveValue() {
		return d_editor.formatNonLiveValue();
	}

	@Override
	public <DomainT extends Mediator> IUrn<T> commit(DomainT domain) {
		// The inner commit result is ignored, and the urn is rebuilt from getValue.
		d_editor.commit(domain);
		return getValue();
	}

	@Override
	public JComponent getComponent() {
		return d_editor.getComponent();
	}

	@Override
	public void add(GridBagHelper gb) {
		d_editor.add(gb);
	}

	@Override
	public void addListener(String prop, PropertyChangeListener listener) {
		d_editor.addListener(prop, listener);
	}

	@Override
	public void removeListener(String prop, PropertyChangeListener listener) {
		d_editor.removeListener(prop, listener);
	}

	@Override
	public PropertyChangeListener[] getListeners(String prop) {
		return d_editor.getListeners(prop);
	}

}
