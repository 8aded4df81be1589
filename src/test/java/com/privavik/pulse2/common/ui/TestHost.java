package com.privavik.pulse2.common.ui;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.felix.atomos.Atomos;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.internal.forms.widgets.FormTextModel;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * The host of the tests and the example: the SWT display on the calling thread and the real
 * Equinox framework started from the class path with Atomos, once per JVM, with its storage and
 * the client settings in a temporary folder. The framework itself starts the plug-in.
 */
public class TestHost {

	private static Display display;

	/**
	 * Creates the display on the calling thread, starts the framework and every bundle that
	 * resolves, points the client settings at the temporary folder and starts the plug-in's
	 * bundle. Later calls return the same display.
	 */
	public static synchronized Display start() throws Exception {
		if (display != null) {
			return display;
		}
		display = new Display();
		File folder = Files.createTempDirectory("pulse-host").toFile();
		Map<String, String> config = new HashMap<String, String>();
		config.put(Constants.FRAMEWORK_STORAGE, new File(folder, "osgi").getPath());
		config.put("osgi.instance.area", new File(folder, "workspace").toURI().toString());
		config.put("osgi.framework.activeThreadType", "daemon");
		config.put(Atomos.ATOMOS_CONTENT_START, "false");
		Framework framework = Atomos.newAtomos().newFramework(config);
		framework.start();
		Bundle plugin = null;
		Bundle[] bundles = framework.getBundleContext().getBundles();
		for (int i = 0; i < bundles.length; i++) {
			if (CommonUIActivator.PLUGIN_ID.equals(bundles[i].getSymbolicName())) {
				plugin = bundles[i];
			} else if (bundles[i].getHeaders().get(Constants.FRAGMENT_HOST) == null) {
				try {
					bundles[i].start();
				} catch (BundleException e) {
					// Bundles that do not resolve here (workbench, forms, e4) stay installed.
				}
			}
		}
		// The file PulseClientProperties reads and persists.
		System.setProperty("com.privavik.pulse.client.settings.file",
				new File(folder, "client-settings.properties").getPath());
		plugin.start();
		return display;
	}

	/**
	 * Runs the event loop until the condition holds or the time is up, and answers whether it
	 * holds.
	 */
	public static boolean waitUntil(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.call().booleanValue()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			if (!display.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
		return true;
	}

	/**
	 * The first control of the type at or under the given one; for a button, the one with the text
	 * when a text is given.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T find(Control control, Class<T> type, String text) {
		if (type.isInstance(control) && (text == null || text.equals(((Button) control).getText()))) {
			return (T) control;
		}
		Control[] children = control instanceof Composite ? ((Composite) control).getChildren() : new Control[0];
		for (int i = 0; i < children.length; i++) {
			T found = find(children[i], type, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * The text a form text shows, as read out to accessibility tools (FormText has no getter).
	 */
	public static String shown(FormText text) throws Exception {
		Field model = FormText.class.getDeclaredField("model");
		model.setAccessible(true);
		return ((FormTextModel) model.get(text)).getAccessibleText();
	}

	/** A PNG of the given size filled with one colour. */
	public static byte[] png(int width, int height, RGB colour) {
		PaletteData palette = new PaletteData(0xFF0000, 0xFF00, 0xFF);
		ImageData data = new ImageData(width, height, 32, palette);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				data.setPixel(x, y, palette.getPixel(colour));
			}
		}
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[] { data };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		loader.save(out, SWT.IMAGE_PNG);
		return out.toByteArray();
	}
}
