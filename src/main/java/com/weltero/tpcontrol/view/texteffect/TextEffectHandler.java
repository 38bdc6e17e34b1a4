/*
 * Finds a TextEffect in the list XMLParserEffect provides, by number or by name; with several
 * matches the last one wins, and a miss returns null.
 */
package com.weltero.tpcontrol.view.texteffect;

import com.weltero.tpcontrol.xml.texteffect.XMLParserEffect;

public class TextEffectHandler
{
	private static TextEffect textEffect = null;

	public static TextEffect getTextEffect(String effect)
	{
		textEffect = null;
		int e;
		try
		{
			// decode also accepts hex and octal forms; non-numeric text returns null.
			e = Integer.decode(effect);
			for (TextEffect te : XMLParserEffect.getTextEffects())
			{
				if (te.getNumber() == e)
				{
					textEffect = te;
				}
			}
		}
		catch (java.lang.NumberFormatException ex)
		{
		}
		return textEffect;
	}

	public static TextEffect getTextEffectByName(String name)
	{
		textEffect = null;
		if (name != null)
		{
			for (TextEffect te : XMLParserEffect.getTextEffects())
			{
				if (te.getName().equals(name))
				{
					textEffect = te;
				}
			}
		}
		return textEffect;
	}
}
