/*
 * Edits a weighted distribution over the objects supplied by an ObjSource. The value is shown as a
 * one-line summary of percentages, and clicking it opens a DistributionDialog. updateAvailable
 * keeps the value in step with the source. It drops weights for objects that are no longer offered
 * and hands any shortfall below a total of 1 to a default object chosen by IPickDefault. It then
 * rebuilds the label through updateDesc. The constructor registers for model events, so changes to
 * the source's type rerun updateAvailable. d_availObjs must be filled before updateDesc runs,
 * because updateDesc reads its size.
 */
package melvotra.gui.value;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import melvotra.Intl;
import melvotra.gui.GridBagHelper;
import melvotra.gui.Mediator;
import melvotra.gui.framework.ObjSource;
import melvotra.gui.guiDialog;
import melvotra.gui.guiUtil;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IdentityHashSet;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.Pair;
import melvotra.util.stat.IUrn;
import melvotra.util.stat.UrnUtil;
import melvotra.util.theUtil;

public class DistributionEditor<T> extends APopupValEditor<IUrn<T>> implements IEventObserver  {
	private static final long serialVersionUID = 1L;
	
	public interface IPickDefault<T> {
		public T pickDefault(ObjSource<T> data, Collection<T> available);
	}
	/**
	 * If more than this many objects are available and the value has a non-zero weight, the dialog
	 * is opened with showSelDef set to true.
	 */
	private final static int SHOW_SEL_CROSSOVER = 10;
	
	private final IPickDefault<T> d_pickDefault;
    private final JEditorPane d_editor;
    private final String d_desc;
    private ObjSource<T> d_data;
    private boolean d_modified = false;
    /**
     * Snapshot of the source's objects, refreshed by updateAvailable; setAvailable replaces it
     * without rebalancing the weights.
     */
    private List<T> d_availObjs;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public DistributionEditor(Mediator domain, String desc, ObjSource<T> data, IPickDefault<T> pickDefault) {
		// IUrn.class is only a raw Class, so it is cast through the raw type to get
		// Class<IUrn<T>>.
		super((Class<IUrn<T>>) (Class) IUrn.class);
		d_data = data;
		d_desc = desc;
		d_pickDefault = pickDefault;
        // Clicking the label's link opens the dialog; the boolean result is ignored.
        d_editor = guiUtil.getHtmlLabel("", e -> editValue());
        GridBagHelper gb = new GridBagHelper(this);
        add(gb);
        gb.finalizeRows();
        domain.getEvents().addObserver(this);

        // Fills d_availObjs before any value is set, so updateDesc has a list to test.
        updateAvailable();

        // Fixes the label width at 160 and keeps the height the HTML label computed.
        d_editor.setPreferredSize(new Dimension(160, d_editor.getPreferredSize().height));

        // Starts from an empty urn; the next updateAvailable sees a total of 0 and, if any object
        // is available, gives the default object the whole weight, since remain = 1 - 0 = 1.
        setValue(UrnUtil.newUrn(Collections.emptyMap()));
        updateAvailable();
        // Clears the flag so the constructor's own setValue calls do not count as user edits.
        setModified(false);
	}

	@Override
	public boolean isLive() {
		return true;
	}

	@Override
	public String formatNonLiveValue() {
		return "";
	}

	@Override
	public void add(GridBagHelper gb) {
		gb.addRow(d_editor, 1);
    }
	
	@Override
	public boolean editValue() {
        var val= getValue();
        updateAvailable();
        boolean showSelDef= d_availObjs.size() > SHOW_SEL_CROSSOVER && val != null
            && val.getWeights().values().stream().anyMatch(d -> d != 0); // Cannot be all zeros as updateAvailable() ensures that return value sums to 1.0
        List<Pair<Double, T>> modelData= new ArrayList<>();
        if (!d_availObjs.isEmpty()) {
            // One pair per available object in list order, with weight 0 for objects the urn
            // lacks; weights of objects not in the list are left out of the dialog.
            Map<T, Double> valuesMap= val != null ? val.getWeights() : Collections.emptyMap();
            for (var obj : d_availObjs) {
                Double weight= valuesMap.getOrDefault(obj, 0d);
                modelData.add(new Pair<Double, T>(weight, obj));
            }
        }
        Window parent= (Window) SwingUtilities.getAncestorOfClass(Window.class, this);
        DistributionDialog<T> dlg= new DistributionDialog<>(parent, d_desc, modelData, d_data, showSelDef);
        applyButtonLabels(dlg);
        // On cancel the value is left untouched.
        if (dlg.doModal() != guiDialog.OK)
            return false;
        setValue(UrnUtil.newUrn(dlg.getDistributionData()));
        return true;
	}
	
	@Override
    public void update(Events events) {
        // If changes in attributes in the model/attribute nodes
        // caused changes in available objects then our value will update
        if (events.isAffected(d_data.type())) {
            // Only events touching the source's type trigger a rebalance.
            updateAvailable();
        }
    }

    /**
     * Not part of the normal API. Amends the user's entered value to take into account
     * objects made available/unavailable since last commit.
     */
    public void updateAvailable() {
        d_availObjs= getAllAvailableObjs();
        var val= getValue();

        if (val != null && !d_availObjs.isEmpty()) {
            // First compute which values are still available within the new set of available objects
            var weights= val.getWeights();
            // The copy is the map that gets trimmed, and retainAll keeps only keys that are in the
            // current available list.
            Map<T, Double> distribution= new LinkedIdentityHashMap<>(weights);
            distribution.keySet().retainAll(new IdentityHashSet<>(d_availObjs));
            double total= sum(distribution.values());
            final double PRECISION= 0.000001;
            // Only a shortfall is corrected; a total at or above 1 within PRECISION is kept as is.
            // For example, with A 0.5, B 0.3 and C 0.2, if C is removed the total is 0.8; with B
            // as default, total becomes 0.8 - 0.3 = 0.5, so B is set to 0.5 and the result is A
            // 0.5, B 0.5.
            if (theUtil.lt(total, 1, PRECISION)) {
                // Not all set. Augment the default object to account for made available/unavailable objects
                assert !d_availObjs.isEmpty();
                T defObj= d_pickDefault.pickDefault(d_data, d_availObjs);
                assert d_availObjs.contains(defObj);

                // Subtract from total whatever full amount was previously chosen
                // for this object and set value as-needed to bring total to 1
                double fracForFirst= distribution.containsKey(defObj)
                        ? distribution.get(defObj) : 0;
                total-= fracForFirst;
                double remain= 1 - total;
                distribution.put(defObj, remain);
            }
            // The urn is rebuilt even when nothing was removed. With a null value or no available
            // objects this block is skipped, and only the label is refreshed.
            setValue(UrnUtil.newUrn(distribution));
        }

        updateDesc();
    }

    /**
     * Swapping the source reruns the rebalance against the new source's objects.
     */
    public void setSource(ObjSource<T> source) {
        d_data= source;
        updateAvailable();
    }

    public ObjSource<T> getSource() {
        return d_data;
    }


    /**
     * Plain running total; an empty collection gives 0.
     */
    private static double sum(Collection<Double> values) {
        double total= 0;
        for (var frac : values)
            total+= frac;
        return total;
    }

	@Override
	public void setModified(boolean modified) {
		// Kept locally as well as in the superclass; isModified answers from this copy.
		d_modified= modified;
		super.setModified(modified);
	}
	@Override
	public boolean isModified() {
		return d_modified;
	}
	
    private List<T> getAllAvailableObjs() {
        // Pulls a fresh stream from the source on every call, so each refresh sees the source's
        // current objects.
        return d_data.getObjs().get().collect(Collectors.toList());
    }

    public List<T> getAvailable() {
        return d_availObjs;
	}

	/**
	 * Bypasses the weight adjustment in updateAvailable and only refreshes the label.
	 */
	public void setAvailable(List<T> avail) {
		d_availObjs= avail;
		updateDesc();
	}

    @Override
	public void loadValue(IUrn<T> value) {
        updateDesc();
	}
	
	@Override
	protected IUrn<T> saveValue(Mediator domain) {
		return getValue();
	}

	protected void updateDesc() {
		String desc= null;
        // A null value shows "[mixed]", an empty one "[none]", and a single entry shows just the
        // object's name, without a percentage.
        Map<T, Double> dist= getValue() != null ? getValue().getWeights() : null;
        if (dist == null)
            desc= Intl.intl("[mixed]");
        else if (dist.isEmpty())
            desc= Intl.intl("[none]");
        else if (dist.size() == 1) {
            desc= d_data.format().apply(dist.keySet().iterator().next(), false);
        } else {
            Function<T, String> format= v -> d_data.format().apply(v, false);
            List<T> objList= new ArrayList<>(dist.keySet());
            // Orders entries by weight, highest first, and breaks ties by name ignoring case. For
            // example, {A: 0.25, B: 0.75} becomes "75.0% B; 25.0% A".
            Collections.sort(objList, new Comparator<T>() {
                @Override
                public int compare(T o1, T o2) {
                    double frac1= dist.get(o1);
                    double frac2= dist.get(o2);
                    int comp= Double.compare(frac2, frac1);
                    if (comp != 0)
                        return comp;
                    comp= format.apply(o1).compareToIgnoreCase(format.apply(o2));
                    return comp;
                }
            });
            var descBuffer= new StringBuffer();
            for (var obj : objList) {
                if (!descBuffer.isEmpty())
                    descBuffer.append("; ");
                descBuffer.append(String.format(Intl.intl("%.1f%% %s"), dist.get(obj) * 100d, format.apply(obj)));
            }
            desc= descBuffer.toString();
        }
        
        FontMetrics fm= d_editor.getFontMetrics(d_editor.getFont());
        // The text is cut by guiUtil.shorten to a limit of 150, measured with the label's font;
        // when cut, the full text goes into the tooltip.
        String displayDesc= guiUtil.shorten(desc, 150, fm);
        boolean isShortened= !displayDesc.equals(desc);
        // Shown as a link when there is something to choose from
        if (d_availObjs.size() > 1 || (dist != null && dist.isEmpty() && !d_availObjs.isEmpty()))
            displayDesc= "<html><a href=\"blank\">" + displayDesc + "</a></html>";
		d_editor.setText(displayDesc);
		if (isShortened)
			d_editor.setToolTipText(desc);
		else
			d_editor.setToolTipText(null);
	}
	
	@Override
	public void setPreferredSize(Dimension preferredSize) {
		super.setPreferredSize(preferredSize);
		// Resizing rebuilds the text, so the shortening is done again.
		updateDesc();
	}
}
