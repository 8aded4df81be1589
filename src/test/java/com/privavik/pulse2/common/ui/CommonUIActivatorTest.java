/*
 * Tests CommonUIActivator's image lookup against a started host. It covers images named by client
 * properties per scope and images by bundle path. It covers realm icons taken from a plug-in zip
 * cache set with setIconCache, from an exec zip cache named by a system property, or from the
 * icon's own bytes. It also covers the plug-in's stop and restart. Helpers build zips of named
 * entries in a temporary folder, build realm icons with a given id and bytes, and read a
 * descriptor's width at zoom 100. Tests that set a cache or a system property clear it in a
 * finally block, so later tests see neither.
 */
package com.privavik.pulse2.common.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.privavik.pulse2.model.RealmIcon;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.maynstall.common.type.BinaryData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;

public class CommonUIActivatorTest {

	private static final String BRANDING = "com.privavik.pulse.client.image.pulse.branding.";

	/**
	 * System property whose value is the file path of the exec icon cache zip.
	 */
	private static final String EXEC_CACHE = "com.privavik.pulse.client.icon.cache";

	@TempDir
	File folder;

	@BeforeAll
	static void host() throws Exception {
		TestHost.start();
	}


	/** A zip in the test folder holding the entries named in pairs: name, bytes. */
	private File zip(String name, Object... entries) throws Exception {
		File file = new File(folder, name);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		// Entries come as name and bytes pairs, so the array length must be even.
		for (int i = 0; i < entries.length; i += 2) {
			out.putNextEntry(new ZipEntry((String) entries[i]));
			out.write((byte[]) entries[i + 1]);
		}
		out.close();
		return file;
	}

	private static RealmIcon icon(String id, byte[] bytes) {
		RealmIcon icon = new RealmIcon();
		icon.set("Id", id);
		icon.set("Image", new BinaryData(bytes));
		return icon;
	}

	private static int width(ImageDescriptor descriptor) {
		return descriptor.getImageData(100).width;
	}

	@Test
	void frameworkStartsPluginAndStopClosesIconCache() throws Exception {
		Bundle bundle = Platform.getBundle(CommonUIActivator.PLUGIN_ID);
		CommonUIActivator first = CommonUIActivator.getDefault();
		assertEquals(Bundle.ACTIVE, bundle.getState());
		// Plugin.getBundle() answers the bundle of the context the framework started it with.
		assertSame(bundle, first.getBundle());
		// A one-entry zip cache, so the stop can be seen closing it.
		final ZipFile cache = new ZipFile(zip("stop.zip", "icon-x.img", new byte[1]));
		CommonUIActivator.setIconCache(cache);
		assertNotNull(CommonUIActivator.getImageDescriptor(new SystemOverrideScope(), BRANDING + "16"));
		try {
			// After stop the default instance is gone and the zip is closed: a closed ZipFile
			// throws IllegalStateException from getEntry.
			bundle.stop();
			assertNull(CommonUIActivator.getDefault());
			assertThrows(IllegalStateException.class, () -> cache.getEntry("icon-x.img"));
		} finally {
			// Restarted in finally so that the later tests run against an active plug-in even when
			// an assertion fails.
			bundle.start();
		}
		assertEquals(Bundle.ACTIVE, bundle.getState());
		// The closed zip went with the stop: an icon with its own bytes loads.
		RealmIcon own = icon("t-restart", TestHost.png(14, 14, new RGB(0, 0, 0)));
		assertEquals(14, width(CommonUIActivator.getImageDescriptor(own)));
		// The new instance's registry answers a property mapped before the restart.
		assertNotNull(CommonUIActivator.getImageDescriptor(new SystemOverrideScope(), BRANDING + "16"));
		assertNotSame(first, CommonUIActivator.getDefault());
		assertSame(bundle, CommonUIActivator.getDefault().getBundle());
	}

	@Test
	void imagesFromClientProperties() {
		PropertyScope scope = new SystemOverrideScope();
		Image icon = CommonUIActivator.getImage(scope, BRANDING + "16");
		assertEquals(new Rectangle(0, 0, 16, 16), icon.getBounds());
		assertEquals(16, width(CommonUIActivator.getImageDescriptor(scope, BRANDING + "16")));
		// Properties naming one image share it.
		assertSame(icon, CommonUIActivator.getImage(scope, "com.privavik.pulse.client.image.paused.overlay"));
		assertSame(CommonUIActivator.getImageDescriptor(scope, "com.privavik.pulse.client.image.download.0.of.16"),
				CommonUIActivator.getImageDescriptor(scope, "com.privavik.pulse.client.image.download.9.of.16"));
		// A property with no image gives null from both lookups rather than an error.
		assertNull(CommonUIActivator.getImage(scope, "t-activator.no.image"));
		assertNull(CommonUIActivator.getImageDescriptor(scope, "t-activator.no.image"));

		// A system property overrides the set in the override scope only (fresh scopes: the
		// scope's class is part of the cache key).
		PropertyScope override = new SystemOverrideScope() {};
		System.setProperty(BRANDING + "16", "images/blank-32.png");
		try {
			Image big = CommonUIActivator.getImage(override, BRANDING + "16");
			// assertSame shows that branding 16 in the override scope now resolves to the same
			// Image as branding 32.
			assertSame(CommonUIActivator.getImage(scope, BRANDING + "32"), big);
			// A scope that is not a SystemOverrideScope ignores the system property and keeps the
			// 16-pixel image.
			assertSame(icon, CommonUIActivator.getImage(new PropertyScope() {}, BRANDING + "16"));
			// A disposed registry image is rebuilt.
			big.dispose();
			// Same override scope and key, so the lookup hits the registry entry whose image was
			// disposed, and that image must come back as a new 32-pixel one.
			Image rebuilt = CommonUIActivator.getImage(override, BRANDING + "16");
			assertFalse(rebuilt.isDisposed());
			assertEquals(32, rebuilt.getBounds().width);
		} finally {
			System.clearProperty(BRANDING + "16");
		}
	}

	@Test
	void imageByBundlePath() {
		Image image = CommonUIActivator.getImage("properties/images/blank-64.png");
		assertEquals(new Rectangle(0, 0, 64, 64), image.getBounds());
		// A second lookup of the same path returns the cached instance.
		assertSame(image, CommonUIActivator.getImage("properties/images/blank-64.png"));
	}

	@Test
	void realmIconsFromZipCachesOrOwnBytes() throws Exception {
		// The sources are told apart by size: plug-in cache 10, exec cache 12, own bytes 14.
		RGB grey = new RGB(90, 90, 90);
		byte[] plugin = TestHost.png(10, 10, grey);
		byte[] exec = TestHost.png(12, 12, grey);
		byte[] own = TestHost.png(14, 14, grey);
		ZipFile pluginCache = new ZipFile(zip("plugin.zip", "icon-ta-plugin.img", plugin, "icon-ta-both.img", plugin));
		CommonUIActivator.setIconCache(pluginCache);
		// The exec cache is given as a file path, not as an open ZipFile.
		System.setProperty(EXEC_CACHE, zip("exec.zip", "icon-ta-exec.img", exec, "icon-ta-both.img", exec).getPath());
		try {
			// Entry names are icon- plus the icon id plus .img, so each id here selects which zip
			// holds the icon.
			assertEquals(10, width(CommonUIActivator.getImageDescriptor(icon("ta-plugin", own))));
			assertEquals(12, width(CommonUIActivator.getImageDescriptor(icon("ta-exec", own))));
			// Absent from both zips, the icon falls back to its own 14-pixel bytes.
			assertEquals(14, width(CommonUIActivator.getImageDescriptor(icon("ta-none", own))));
			// A hit in the exec cache replaces one in the plug-in's; for bytes the first hit wins.
			assertEquals(12, width(CommonUIActivator.getImageDescriptor(icon("ta-both", own))));
			assertArrayEquals(plugin, CommonUIActivator.getImageBytes(icon("ta-both", own)));
			assertArrayEquals(exec, CommonUIActivator.getImageBytes(icon("ta-exec", own)));
			assertArrayEquals(own, CommonUIActivator.getImageBytes(icon("ta-bytes", own)));
			Image image = CommonUIActivator.getImage(icon("ta-plugin", own));
			assertEquals(10, image.getBounds().width);
			// Icons with equal ids share one registry entry, so even a new RealmIcon object
			// returns the same Image.
			assertSame(image, CommonUIActivator.getImage(icon("ta-plugin", own)));
			// A null icon gives null, not an exception.
			assertNull(CommonUIActivator.getImage((RealmIcon) null));
		} finally {
			CommonUIActivator.setIconCache(null);
			System.clearProperty(EXEC_CACHE);
			// The plug-in zip is closed only after setIconCache(null) has dropped it.
			pluginCache.close();
		}
		// Served from the registry once the caches are gone.
		assertEquals(12, width(CommonUIActivator.getImageDescriptor(icon("ta-exec", own))));
	}
}
