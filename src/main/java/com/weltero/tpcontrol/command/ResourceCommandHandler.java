/*
 * Base for resource commands. parseEvent splits the argument into a resource name and a URL, and
 * fillResourceWithUrl copies the %-separated URL options into a Resource for subclasses to use.
 */
package com.weltero.tpcontrol.command;

import android.text.TextUtils;

import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.xml.page.XMLElement;
import com.weltero.tpcontrol.xml.prj.Resource;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ResourceCommandHandler implements CommandHandler {

	protected static final String RESOURCE = "resourceName";
	protected static final String URL = "url";

	/**
	 * The greedy first group splits at the last comma, so "a,b, c" gives name "a,b" and URL "c";
	 * spaces before that comma stay in the name.
	 */
	private static Pattern pattern = Pattern.compile("(.*)\\s*,\\s*(.*)");

	public ResourceCommandHandler() {
	}

	@Override
	public Event createEvent(Object... args) {
		return null;
	}

	protected static void fillResourceWithUrl(Resource resource, String url) {

		if (resource == null || url == null)
			return;

		// Each %-separated piece starts with a letter that chooses the field, so "%Hhost%Fimg.png"
		// sets host "host" and file "img.png". Empty pieces and unknown letters are skipped, and a
		// repeated letter keeps the last value.
		String[] urlParams = url.split("%");
		for (String param : urlParams) {
			if (param.length() >= 1) {
				char option = param.charAt(0);
				String optionValue = param.substring(1);

				switch (option) {
				case 'U':
					resource.setUser(optionValue);
					break;
				case 'S':
					resource.setPassword(optionValue);
					break;
				case 'H':
					resource.setHost(optionValue);
					break;
				case 'A':
					resource.setPath(optionValue);
					break;
				case 'F':
					resource.setFile(optionValue);
					break;
				case 'P':
					String protocol = optionValue;
					// An empty P option falls back to http.
					if (TextUtils.isEmpty(protocol))
						protocol = "http";
					resource.setProtocol(protocol);
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public void handleEvent(Event e, XMLElement element) {
	}

	@Override
	public void parseEvent(Event e, String cmd) {
		if (cmd != null) {
			Matcher m = pattern.matcher(cmd);
			if (m.find() && m.groupCount() == 2) {
				e.getParams().put(RESOURCE, m.group(1));
				e.getParams().put(URL, m.group(2));
			} else {
				e.getParams().put(RESOURCE, cmd);
			}
		}
	}
}
