/*
 * Pairs a directly dependent source with the callback for its link. It answers whether the
 * referenced value may be replaced through that callback, and performs the replacement.
 */
package melvotra.dependencies;

import melvotra.gui.Mediator;

public class Dependency<MedT extends Mediator, SrcT extends IDirectDependent<MedT>, ValT, T>
{
	public final SrcT source;
	public final DepCallback<MedT, SrcT, ValT, T> callback;
	
	public Dependency(SrcT source, DepCallback<MedT, SrcT, ValT, T> callback)
	{
		this.source = source;
		this.callback = callback;
	}
	
	public DLink link() { return callback != null ? callback.link() : DLink.WEAK; }
	/**
	 * Replacement needs the link kind to allow it and a replacement function on the callback.
	 */
	public boolean supportsReplacement() { return link().supportsReplacement && callback != null && callback.replDep() != null; }
	/**
	 * True for a weak link whose callback has no replacement filter.
	 */
	public boolean supportsNullOnlyReplacement() { return link() == DLink.WEAK && callback != null && callback.getReplFilter() == null; }
	public boolean supportsNullReplacement() { return link() == DLink.WEAK && supportsReplacement(); }
	/**
	 * With assertions disabled, a missing callback or replacement function makes this call do
	 * nothing.
	 */
	public void replaceDependency(MedT med, T old, T repl)
	{
		if (callback != null)
		{
			if (callback.replDep() != null)
			{
				callback.replDep().replaceDependency(med, source, old,  repl);
			}
			else
			{
				assert false : "replaceDependency must only be called if replacement function has been defined";
			}
		}
		else
		{
			assert false : "replaceDependency must only be called if a callback has been specified.";
		}
	}
}
