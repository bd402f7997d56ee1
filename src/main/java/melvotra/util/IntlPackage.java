/*
 * Loads a resource bundle for the default locale through the system class loader and looks up
 * translated strings in it, returning the lookup string unchanged when no bundle exists or the key
 * is missing.
 */
package melvotra.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class IntlPackage 
{
	public IntlPackage(String resourceFile)
	{
		ResourceBundle bundle;
		try
		{
			bundle = ResourceBundle.getBundle(resourceFile, Locale.getDefault(), 
											  ClassLoader.getSystemClassLoader());
		} 
		catch (MissingResourceException e)
		{
			// A missing bundle is reported only when the default language is not English.
			if (! Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage()))
				System.out.printf("Using built-in language strings [%s]%n", 
						           e.getLocalizedMessage());
			bundle = null;
		}
		
		d_localBndl = bundle; // may remain null if language pack not found; defaults to built-in english strings
	}
	
	public ResourceBundle getResourceBundle() { return d_localBndl; }
	
	public String getText(String str)
	{
		if (d_localBndl == null)
			return str;
		else
		{
			try
			{
				return d_localBndl.getString(str);
			}
			catch (MissingResourceException e)
			{
				return str;
			}
		}
	}

	private final ResourceBundle d_localBndl;
}
