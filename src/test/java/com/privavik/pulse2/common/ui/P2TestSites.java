package com.privavik.pulse2.common.ui;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes small p2 repositories (content.xml and an empty artifacts.xml) for the tests.
 */
public class P2TestSites {

	/**
	 * Writes the units into the folder, replacing what was there, and answers its URI.
	 */
	public static URI write(File folder, String... units) throws Exception {
		folder.mkdirs();
		StringBuffer sb = new StringBuffer("<?xml version='1.0'?><?metadataRepository version='1.1.0'?>"
				+ "<repository name='t' type='org.eclipse.equinox.internal.p2.metadata.repository"
				+ ".LocalMetadataRepository' version='1'><units size='" + units.length + "'>");
		for (int i = 0; i < units.length; i++) {
			sb.append(units[i]);
		}
		sb.append("</units></repository>");
		Files.write(new File(folder, "content.xml").toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		Files.write(new File(folder, "artifacts.xml").toPath(), ("<?xml version='1.0'?><?artifactRepository"
				+ " version='1.1.0'?><repository name='t' type='org.eclipse.equinox.p2.artifact.repository"
				+ ".simpleRepository' version='1'><artifacts size='0'/></repository>")
				.getBytes(StandardCharsets.UTF_8));
		return folder.toURI();
	}

	/**
	 * A unit of that id. Without a name it has no properties; type is "group", "category",
	 * "fragment" (a fragment that is also a group) or null. It requires the units named.
	 */
	public static String unit(String id, String name, String type, String... requires) {
		StringBuffer sb = new StringBuffer("<unit id='" + id + "' version='1.0.0'>");
		if (name != null) {
			sb.append("<properties><property name='org.eclipse.equinox.p2.name' value='" + name + "'/>");
			if (type != null) {
				sb.append("<property name='org.eclipse.equinox.p2.type."
						+ ("category".equals(type) ? "category" : "group") + "' value='true'/>");
			}
			sb.append("</properties>");
		}
		sb.append("<provides><provided namespace='org.eclipse.equinox.p2.iu' name='" + id
				+ "' version='1.0.0'/></provides>");
		if ("fragment".equals(type)) {
			sb.append("<hostRequirements>" + required("host") + "</hostRequirements>");
		}
		sb.append("<requires>");
		for (int i = 0; i < requires.length; i++) {
			sb.append(required(requires[i]));
		}
		return sb.append("</requires></unit>").toString();
	}

	private static String required(String id) {
		return "<required namespace='org.eclipse.equinox.p2.iu' name='" + id + "' range='0.0.0'/>";
	}
}
