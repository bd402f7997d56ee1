package melvotra.gui.framework;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPopupMenu;

import melvotra.dependencies.DLink;
import melvotra.dependencies.DepCallback;
import melvotra.dependencies.DepList;
import melvotra.dependencies.DepSnapshot;
import melvotra.dependencies.SkipDep;
import melvotra.dependencies.IDirectDependent;
import melvotra.gui.AObjsList;
import melvotra.gui.IDomainObject;
import melvotra.gui.Mediator;
import melvotra.util.Events;
import melvotra.util.IEventRecord;
import melvotra.util.TypeFilter;
import melvotra.util.TypedProp;
import melvotra.util.TypedProps;

/** A small domain for the framework tests: a model of groups holding materials and walls that use a material. */
public class TestDomain {
	public static class Model extends Mediator {
		public final Group root = new Group("root");
		public Obj selection;
		/** Selection of the objects lists; set through them with a "selection" change event. */
		public List<Obj> selected = List.of();

		public Model() {
			root.setDomain(this);
		}
	}

	public static abstract class Obj implements IDomainObject<Model> {
		public String name;
		@SkipDep public Group parent;
		@SkipDep private Model d_domain;

		protected Obj(String name) { this.name = name; }
		@Override public void setDomain(Model domain) { d_domain = domain; }
		@Override public Model getDomain() { return d_domain; }
		@Override public String toString() { return name; }
	}

	public static class Group extends Obj {
		public final List<Obj> children = new ArrayList<>();

		public Group(String name) { super(name); }

		public <T extends Obj> T add(T obj) {
			return insert(children.size(), obj);
		}

		public <T extends Obj> T insert(int ix, T obj) {
			children.add(Math.min(ix, children.size()), obj);
			obj.parent = this;
			obj.setDomain(getDomain());
			return obj;
		}

		public void remove(Obj obj) {
			children.remove(obj);
			obj.parent = null;
		}
	}

	public static class Material extends Obj {
		public Material(String name) { super(name); }
	}

	public static class Wall extends Obj implements IDirectDependent<Model> {
		public static final TypedProp<Double> HEIGHT = TypedProps.newProp("height", 3.0);
		/** A wall needs a material; deleting it offers the other materials as replacements. */
		static final DepCallback<Model, Wall, Wall, Material> MAT = new DepCallback<>(DLink.REQUIRED, Material.class,
				(md, src, wall) -> Stream.of(wall.mat), m -> true,
				new DepCallback.ReplaceDep<>((md, src) -> src, (md, src, old) -> {}, (md, src, val) -> {},
						(md, src, val, old, repl) -> { val.mat = repl; return val; }));

		public Material mat;
		public double height = 3.0;

		public Wall(String name, Material mat) {
			super(name);
			this.mat = mat;
		}

		@Override public void takeDepSnapshot(DepList<Model> deps) { deps.add(this, this, MAT); }
	}

	/** Dependency snapshot of the model: finds the walls using each material. */
	public static class Snap extends DepSnapshot<Model> {
		private static final ICallback CALLBACK = new ICallback() {
			@Override public Iterable<?> getChildren(Object ser) { return ser instanceof Group g ? g.children : List.of(); }
			@Override public boolean getDomainRequiresAtLeastOne(Object ser) { return false; }
			@Override public boolean isSkippable(Class<?> clazz) { return false; }
		};

		public Snap(Model md) {
			super(md, CALLBACK, new TypeFilter<>(IDomainObject.class));
			takeSnapshot(md.root);
		}
	}

	/** A list of objects, sorted by name, whose selection is the model's (if linked); its context menu names the selection. */
	public static AObjsList<Obj> newObjsList(Model md, boolean linkSelection, Collection<? extends Obj> objs) {
		return new AObjsList<>(new AObjsList.ICallback<Obj>() {
			@Override public Collection<? extends Obj> finalizeObjs(Collection<? extends Obj> o, boolean sort) {
				return sort ? o.stream().sorted(Comparator.comparing(x -> x.name)).toList() : o;
			}
			@Override public Events getEvents() { return md.getEvents(); }
			@Override public boolean isSelectionEvent(IEventRecord<?> refs) { return refs.containsChange("selection"); }
			@Override public boolean isDecorationEvent(IEventRecord<?> refs) { return false; }
			@Override public void decorateCells(DefaultListCellRenderer r, JList<?> list, Object value, int index, boolean sel, boolean focus) {
				r.setText("<" + value + ">");
			}
			@Override public void setSelection(AObjsList<Obj> origList, Collection<? extends Obj> sel) {
				md.selected = List.copyOf(sel);
				md.getEvents().changed(md, "selection");
			}
			@Override public boolean isSelected(Obj obj) { return md.selected.contains(obj); }
			@Override public JPopupMenu getContextMenu(MouseEvent evt) {
				JPopupMenu menu = new JPopupMenu();
				menu.add("Delete " + md.selected);
				return menu;
			}
		}, linkSelection, true, objs) {
			private static final long serialVersionUID = 1L;
		};
	}
}
