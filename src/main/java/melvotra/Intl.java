package melvotra;

import melvotra.util.IntlPackage;

/** Looks up the user's language text for the built-in English strings; falls back to the English text. */
public class Intl
{
	private static final IntlPackage s_pkg = new IntlPackage("melvotra.lang.strings");

	public static String intl(String str)
	{
		return s_pkg.getText(str);
	}
}
