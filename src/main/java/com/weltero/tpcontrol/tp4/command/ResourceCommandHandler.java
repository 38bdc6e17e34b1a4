/*
 * Splits a resource command into a resource name and optional '%'-separated URL parameters. When
 * isRAF is set, parse also creates an empty resource under that name in the player's dynamic
 * bitmap manager. Execute writes the parsed protocol, host, path, file, user and password into the
 * resource already held under that name and hands it back to the manager. Parse must therefore run
 * first, and names the manager does not know are left alone.
 */
package com.weltero.tpcontrol.tp4.command;

import android.text.TextUtils;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.info.Resource;

public class ResourceCommandHandler implements CommandHandler
{
	protected boolean isRAF = false;
	protected String urlParams;
	protected String resourceName;
	
	public ResourceCommandHandler()
	{
	}
	
	public ResourceCommandHandler(boolean isRAF)
	{
		this.isRAF = isRAF;
	}
	
	/**
	 * Temporary marker for an escaped "%%", so that a literal percent survives the split on '%';
	 * for example "Fa%%b" yields a file value of "a%b".
	 */
	private static String Key_unique = "\\{\\|TPCONTROL_TPC\\|\\}";
	protected void fillResourceWithUrl(Resource res)
	{
		if ((res != null) && (urlParams != null))
		{
			String[] partsParams = urlParams.split("%");
			if (partsParams != null)
				for (String partParam : partsParams)
				{
					if (partParam.length() >= 1)
					{
						// The first character selects the field and the rest is its value; unknown
						// keys and empty pieces are skipped, so "P0%Hsrv%Fimg.png" sets protocol
						// http, host srv and file img.png.
						char key = partParam.charAt(0);
						String value = partParam.substring(1).replaceAll(Key_unique, "%");

						switch (key)
						{
						case 'P':
							if (value.trim().equals("1"))
								res.protocol = "ftp";
							else
								res.protocol = "http";
							break;
						case 'F':
							res.file = value;
							break;
						case 'A':
							res.path = value;
							break;
						case 'H':
							res.host = value;
							break;
						case 'U':
							res.user = value;
							break;
						case 'S':
							res.password = value;
							break;
						}
					}
				}
		}
	}
	
	@Override
	public void parse(String command, short port, Tp4Player mPlayer)
	{
		urlParams = null;
		resourceName = null;

		// Without a '-', or with nothing after it, the whole command text is kept as is.
		int i = command.indexOf('-') + 1;
		if ((i > 0) && (i < command.length()))
			command = command.substring(i);
		if (!TextUtils.isEmpty(command))
		{
			i = command.indexOf(',');
			{
				if (i == -1)
				{
					command = command.trim();
					if (!TextUtils.isEmpty(command))
						resourceName = command;
				} else
				{
					resourceName = command.substring(0, i).trim();
					// Parameters are kept only when the name is non-empty and at least one
					// character follows the comma.
					if (!TextUtils.isEmpty(resourceName) && (i < (command.length() - 1)))
						urlParams = command.substring(i + 1).trim().replaceAll("%%", Key_unique);
				}
				
				if (isRAF)
				{
					Resource res = mPlayer.dynamicBitmapManager.getResource(resourceName);
					if (res == null)
					{
						res = new Resource();
						res.name = resourceName;
						mPlayer.dynamicBitmapManager.putResource(res);
					}
				}
			}
		}
	}

	@Override
	public void execute(Tp4Player mPlayer)
	{
		if ((resourceName != null) && (urlParams != null))
		{
			Resource res = mPlayer.dynamicBitmapManager.getResource(resourceName);
			if (res != null)
			{
				fillResourceWithUrl(res);
				mPlayer.dynamicBitmapManager.addOrUpdateResource(res);
			}
		}
	}
}
