package melvotra.util;

import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jscience.physics.units.Unit;

import melvotra.gui.Application;
import melvotra.io.TeciLogging;
import melvotra.units.UnitDouble;

/** Simple preference store accessing methods for boilerplate */
public class Prefs {
	private static final Logger LOGGER = Logger.getLogger(Prefs.class.getSimpleName());
	/**
	 * When null, preferences come from the application.
	 */
	private static TeciProps s_installedPrefs = null;
	
	/**
	 * Overrides the application's preferences for all static accessors; passing null restores
	 * them.
	 */
	public static void installAlternate(TeciProps props) {
		s_installedPrefs = props;
	}
	
	/**
	 * Resolved on every call, so installAlternate takes effect immediately.
	 */
	public static TeciProps instance() { return s_installedPrefs != null ? s_installedPrefs : Application.getApp().getPrefs(); }
	
	//Propagate methods from IPropertySet
	public static double getDouble(IPropertySet.Prop<Double> prop) { return instance().getDouble(prop); }
	public static float getFloat(IPropertySet.Prop<Float> prop) { return instance().getFloat(prop); }
	public static String getString(IPropertySet.Prop<String> prop) { return instance().getString(prop); }
	public static int getInt(IPropertySet.Prop<Integer> prop) { return instance().getInt(prop); }
	public static boolean getBoolean(IPropertySet.Prop<Boolean> prop) { return instance().getBoolean(prop); }
	
	/** Retrieve a stored value in another unit, which is converted to the unit it was stored in */
	public static UnitDouble getUnitDouble(TypedProp<Double> prop, Unit storeUnit) {
		// The stored number is read as being in storeUnit. It must be the same unit that was
		// passed to set when writing, which converts the value to that unit before storing.
		return new UnitDouble(instance().getDouble(prop), storeUnit);
	}
	/** Retrieve a stored long value */
	public static long getLong(TypedProp<Long> prop) { return instance().getLong(prop); }
	
	public static<T> T get(TypedProp<T> prop) { return instance().get(prop); }
	
	public static<T> void set(IPropertySet.Prop<T> prop, T val) { instance().set(prop, val); }
	
	/** Set a unit valued preference, which may be stored in any unit */
	public static void set(TypedProp<Double> prop, UnitDouble val, Unit storeUnit) {
		set(prop, val.getValue(storeUnit));
	}
	
	/** A property which provides a value for use in safe mode */
	public static interface ISafeModeProp<T> {
		public T getSafeVal();
		
		public TypedProp<T> asProp();
	}
	
	/**
	 * A plain preference carrying a separate value to apply in safe mode.
	 */
	public static final class SafeModeProp<T> extends TypedProp<T> implements ISafeModeProp<T> {
		public final T safeVal;
		
		public SafeModeProp(String key, Class<T> type, T defVal, T safeVal) {
			super(key, type, defVal, Set.of());
			this.safeVal = safeVal;
		}

		@Override
		public TypedProp<T> asProp() { return this; }

		@Override
		public T getSafeVal() { return safeVal; }
	}
	
	/** Get all properties marked as {@link ISafeModeProp}s from a class */
	public static List<ISafeModeProp<?>> getSafeModeProps(Class<?> clazz) {
		return theUtil.getAllDeclaredPublicStaticMembers(clazz, theUtil.makeGeneric(ISafeModeProp.class));
	}
	
	/**
	 * compatibilityVal doubles as the safe-mode value, so render props also satisfy ISafeModeProp.
	 */
	public static final class RenderProp<T> extends TypedProp<T> implements ISafeModeProp<T> {
		public final T compatibilityVal, qualityVal, performanceVal;
		
		/** Base constructor */
		public RenderProp(String key, Class<T> type, T defVal, T compatibilityVal, T qualityVal, T performanceVal) {
			super(key, type, defVal, Set.of());
			this.qualityVal      = qualityVal;
			this.performanceVal  = performanceVal;
			this.compatibilityVal = compatibilityVal;
		}

		@Override
		public TypedProp<T> asProp() { return this; }

		@Override
		public T getSafeVal() { return compatibilityVal; }
	}
	
	/** Get all properties marked as {@link RenderProp}s from a class */
	public static List<RenderProp<?>> getRenderProps(Class<?> clazz) {
		return theUtil.getAllDeclaredPublicStaticMembers(clazz, theUtil.makeGeneric(RenderProp.class));
	}
	
	/** Load all properties marked as {@link ISafeModeProp}s from a class into the target property set */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static void loadSafeModeProps(Class<?> clazz, IPropertySet target) {
		// Raw types let a wildcard property be passed to set together with its value without a
		// capture conflict.
		for (ISafeModeProp prop : getSafeModeProps(clazz)) {
			TeciLogging.log(LOGGER, Level.INFO, "Setting preference \"%s\"=%s", prop.asProp().key, prop.getSafeVal());
			target.set(prop.asProp(), prop.getSafeVal());
		}
	}
	
	/** Load render quality preferences from a class with a method for retrieving the value per profile */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static void loadRenderProps(Class<?> clazz, IPropertySet target,
			Function<RenderProp<?>, Object> getProfileVal)
	{
		for (RenderProp prop : getRenderProps(clazz)) {
			// The profile value is not checked against the property's type before it is stored.
			Object profVal = getProfileVal.apply(prop);
			TeciLogging.log(LOGGER, Level.INFO, "Setting preference \"%s\"=%s", prop.key, profVal);
			target.set(prop, profVal);
		}
	}
}
