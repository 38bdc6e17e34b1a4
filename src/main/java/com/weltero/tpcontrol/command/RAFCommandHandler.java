/*
 * Adds or replaces a named resource in the current project from a command of the form name,spec.
 * parseEvent splits the command at the first comma into a resource name and a %-separated spec.
 * handleEvent builds a new Resource from the spec's fields and asks DynamicImagesManager to delete
 * any resource already held under that name. It then puts the new resource into the project's
 * resource map, and exceptions are printed and swallowed.
 */
package com.weltero.tpcontrol.command;

import android.util.Log;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.net.DynamicImagesManager;
import com.weltero.tpcontrol.xml.page.XMLElement;
import com.weltero.tpcontrol.xml.prj.Project;
import com.weltero.tpcontrol.xml.prj.Resource;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RAFCommandHandler implements CommandHandler {

	private final String TAG = getClass().getSimpleName();

	/**
	 * The lazy first group stops at the first comma, trimming whitespace around it; the rest,
	 * further commas included, becomes the spec.
	 */
	private static Pattern pattern = Pattern
			.compile("(.*?)\\s*,\\s*(.*)");

	private String RESOURCE = "resourceName";
	private String URL = "url";

	@Override
	public void handleEvent(Event e, Object... args) {
		Log.i(TAG, "public void handleEvent()....");

		String resourceName = (String) e.getParams().get(RESOURCE);
		String url = (String) e.getParams().get(URL);
		try {
			if (resourceName != null && url != null) {
				// Example: "%Hhost%Aimages%Fpic.png%Phttp" splits into an empty first part,
				// skipped below, then fields whose first letter picks the setter: host "host",
				// path "images", file "pic.png", protocol "http".
				String[] url_param = url.split("%");
				Resource resource = new Resource();
				resource.setName(resourceName);
				for (String param : url_param) {
					if (param.length() < 1)
						continue;
					int code = param.charAt(0);
					String newParam = param.substring(1);
					// Letters other than A, F, H, P, S and U are ignored, and a later field with
					// the same letter overwrites an earlier one.
					switch (code) {
					case 'A':
						resource.setPath(newParam);
						break;
					case 'F':
						resource.setFile(newParam);
						break;
					case 'H':
						resource.setHost(newParam);
						break;
					case 'P':
						resource.setProtocol(newParam);
						break;
					case 'S':
						resource.setPassword(newParam);
						break;
					case 'U':
						resource.setUser(newParam);
						break;
					}
				}
				Project project = AppContext.getInstance()
						.getTp4Data().getProject();
				// With no project loaded, the built resource is dropped and nothing is stored.
				if (project != null) {
					// The old resource is handed over for deletion before its map entry is
					// overwritten.
					if (project.getResources().containsKey(resourceName))
					{
						DynamicImagesManager.getInstance().deleteResource(project.getResources().get(resourceName));
					}
					project.getResources().put(resourceName, resource);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void handleEvent(Event e, XMLElement xmlElement) {
	}

	@Override
	public void parseEvent(Event e, String cmd) {
		Log.i(TAG, "public void parseEvent()....");

		Matcher m = pattern.matcher(cmd);
		if (m.find() && (m.groupCount() == 2)) {
			e.getParams().put(RESOURCE, m.group(1));
			e.getParams().put(URL, m.group(2));
		}
	}

	@Override
	public Event createEvent(Object... args) {
		return null;
	}

}
