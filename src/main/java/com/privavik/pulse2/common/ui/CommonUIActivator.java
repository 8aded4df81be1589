package com.privavik.pulse2.common.ui;

import com.privavik.pulse2.client.common.exec.CommonExecActivator;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.RealmIcon;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class CommonUIActivator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.privavik.pulse2.common.ui"; //$NON-NLS-1$

	// The shared instance
	private static CommonUIActivator plugin;

	/**
	 * Optional zip of icons with entries named "icon-<id>.img". It is closed and cleared in stop().
	 */
	private static ZipFile iconCache;

	
	/**
	 * The constructor
	 */
	public CommonUIActivator() {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		CommonUIActivator.context = context;
		plugin = this;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		// The image registry goes with this instance, so the mapping into it goes too.
		propertyToImageKey.clear();
		CommonUIActivator.context = null;
		if (iconCache != null) {
			try {
				iconCache.close();
			} catch (IOException e) {}
			iconCache = null;
		}
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static CommonUIActivator getDefault() {
		return plugin;
	}
	
	/**
	 * The cache key has no language part, unlike getImageDescriptor. The registry key is the
	 * string value of the same property, so several properties can share one image. Returns null
	 * when the property has no bytes.
	 */
	public static synchronized Image getImage(PropertyScope scope, String propId) {
		// Check the cached (property -> image registry key) mapping.
		// If we've done this before then we may have a quick hit!
		String imgCacheKey = scope.toString() + "-" + propId;
		
		// A mapping whose image was disposed falls through so the image is resolved and rebuilt
		// below.
		if(propertyToImageKey.containsKey(imgCacheKey)) {
			String imgKey = propertyToImageKey.get(imgCacheKey);
			Image retu = getDefault().getImageRegistry().get(imgKey);
			if (retu != null) {
				if (!retu.isDisposed()) {
					return retu;
				} else {
					// If the image is disposed then we must remove it from the
					// registry to allow a new instance to be added.
					getDefault().getImageRegistry().remove(imgKey);
					retu = null;
				}
			}
		}
		
		// Find the registry key to use: the image's string property value.
		String imgKey = PropertyServices.getStringProperty(propId, scope, null);
		
		// Get the raw image bytes
		byte[] imgSrc = PropertyServices.getBinaryProperty(propId, scope, null);
		if(imgSrc == null) return null;
		
		Image retu = getDefault().getImageRegistry().get(imgKey);
		if (retu != null) {
			if (!retu.isDisposed()) {
				propertyToImageKey.put(imgCacheKey, imgKey);
				return retu;
			} else {
				// If the image is disposed then we must remove it from the
				// registry to allow a new instance to be added.
				getDefault().getImageRegistry().remove(imgKey);
				retu = null;
			}
		}
		
		// Undecodable bytes make ImageData throw, and nothing is cached for this property.
		ImageData imgData = new ImageData(new ByteArrayInputStream(imgSrc));
		ImageDescriptor imgDesc = ImageDescriptor.createFromImageData(imgData);
		
		getDefault().getImageRegistry().put(imgKey, imgDesc);
		retu = getDefault().getImageRegistry().get(imgKey);
		
		if(retu != null) {
			// Only cache this if we load an image successfully:
			// cache a mapping from the property key to the registry key.
			propertyToImageKey.put(imgCacheKey, imgKey);
		}

		return retu;
	}
	
	/**
	 * Descriptors are keyed by CRC32 plus length, so identical bytes share one entry. For example,
	 * 1024 bytes with CRC 305419896 give "305419896-1024". The mapping is stored before decoding,
	 * so a decode failure still leaves it in place.
	 */
	public static synchronized ImageDescriptor getImageDescriptor(PropertyScope scope, String propId) {
		// Check the cached (property -> image registry key) mapping.
		// If we've done this before then we may have a quick hit!
		String imgCacheKey = scope.toString() + "-" + propId + "-" + PropertyServices.getLanguage();
		
		if(propertyToImageKey.containsKey(imgCacheKey)) {
			String imgKey = propertyToImageKey.get(imgCacheKey);
			return getDefault().getImageRegistry().getDescriptor(imgKey);
		}
		
		// Get the raw image bytes
		byte[] imgSrc = PropertyServices.getBinaryProperty(propId, scope, null);
		if(imgSrc == null) return null;
		
		// Images are referenced using a CRC of the raw bytes
		CRC32 crc = new CRC32();
		crc.update(imgSrc);
		String imgKey = Long.toString(crc.getValue()) + "-" + imgSrc.length;
		
		// Cache a mapping from the property key to the registry key.
		// We use the image's property key and the current language as the cache
		// key because it's possible an image may be missing for one language
		// but present in another so we must check the property for every language.
		propertyToImageKey.put(imgCacheKey, imgKey);
		
		ImageDescriptor retu = getDefault().getImageRegistry().getDescriptor(imgKey);
		if(retu != null) return retu;
		
		ImageData imgData = new ImageData(new ByteArrayInputStream(imgSrc));
		ImageDescriptor imgDesc = ImageDescriptor.createFromImageData(imgData);
		
		getDefault().getImageRegistry().put(imgKey, imgDesc);
		
		return imgDesc;
	}
	
	/**
	 * prop is both the bundle-relative path and the registry key. createImage(false) gives null
	 * rather than a placeholder image, and any failure is rethrown unchecked.
	 */
	public static synchronized Image getImage(String prop) {
		Image retu = getDefault().getImageRegistry().get(prop);
		if (retu != null)
			return retu;
		try {
			ImageDescriptor imgDesc = 
				ImageDescriptor.createFromURL(Platform.
					getBundle(PLUGIN_ID).getEntry(prop));
			retu = imgDesc.createImage(false);
			getDefault().getImageRegistry().put(prop, retu);
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}
		return retu;
	}
	
	
	
	/**
	 * On a registry miss, both zip caches are read in turn, and a hit in the second replaces one
	 * from the first. The icon's own bytes are decoded only when neither cache yields a
	 * descriptor.
	 */
	public static synchronized ImageDescriptor getImageDescriptor(RealmIcon icon) {
		if (icon == null) {
			return null;
		}
		String imgKey = "icon:" + icon.getId();
		
		// Lock order is the class first, then the icon; getImage(RealmIcon) takes the locks in the
		// same order.
		synchronized(icon) {
			ImageDescriptor retu = getDefault().getImageRegistry().getDescriptor(imgKey);
			if(retu == null) {
				
				/* 
				 * Attempt to load this icon from the icon caches, where the icon's id is used
				 * to identify the cache entry for the full-sized icon.
				 * If that fails then fallback to the legacy mechanism:
				 * load the icon as an in-memory byte array which will be decoded
				 * into image data.
				 */
				if(iconCache != null) {
					// For example, icon id 42 gives the entry "icon-42.img".
					ZipEntry entry = iconCache.getEntry("icon-" + icon.getId() + ".img");
					if(entry != null) {
						try {
							InputStream in = iconCache.getInputStream(entry);
							try {
								retu = ImageDescriptor.createFromImageData(new ImageData(in));
							} finally {
								in.close();
							}
							// Store in the image cache so that we don't have to reload
							// this icon from the zip cache if we have to load it again.
							getDefault().getImageRegistry().put(imgKey, retu);
						} catch(IOException e) {
							System.err.println("Error reading icon from image cache: " + e);
						}
					}
				}
				if (CommonExecActivator.getIconCache() != null) {
					ZipEntry entry = CommonExecActivator.getIconCache().getEntry("icon-" + icon.getId() + ".img");
					if(entry != null) {
						try {
							InputStream in = CommonExecActivator.getIconCache().getInputStream(entry);
							try {
								retu = ImageDescriptor.createFromImageData(new ImageData(in));
							} finally {
								in.close();
							}
							// Store in the image cache so that we don't have to reload
							// this icon from the zip cache if we have to load it again.
							getDefault().getImageRegistry().put(imgKey, retu);
						} catch(IOException e) {
							System.err.println("Error reading icon from image cache: " + e);
						}
					}
				}
				if (retu == null) {				
					retu = ImageDescriptor.createFromImageData(new ImageData(new ByteArrayInputStream(icon.getImage().asRawBytes())));
					getDefault().getImageRegistry().put(imgKey, retu);
				}
			}
			
			return retu;
		}
	}
	
	public static synchronized Image getImage(RealmIcon icon) {
		if(icon == null) return null;
		
		synchronized(icon) {
			
			// This registers a descriptor under imgKey so the registry can create the Image below.
			if(getImageDescriptor(icon) == null) {
				return null;
			}
			
			String imgKey = "icon:" + icon.getId();
			return getDefault().getImageRegistry().get(imgKey);
		}
	}
	
	
	private static BundleContext context;

	// Maps property cache keys to image registry keys
	private static Map<String, String> propertyToImageKey = new HashMap<String, String>();

	/**
	 * A non-null zip is also registered with CommonExecActivator for cleanup. Passing null only
	 * clears the field.
	 */
	public static void setIconCache(ZipFile cache) {
		iconCache = cache;
		if (iconCache != null) {
			CommonExecActivator.addZipFileForCleanup(cache);
		}
	}
	
	/**
	 * Unlike getImageDescriptor, this returns the first cache hit and is not synchronized. Each
	 * entry is read fully into memory.
	 */
	public static byte[] getImageBytes(RealmIcon icon) {
		if(iconCache != null) {
			ZipEntry entry = iconCache.getEntry("icon-" + icon.getId() + ".img");
			if(entry != null) {
				try {
					InputStream in = iconCache.getInputStream(entry);
					try {
						ByteArrayOutputStream bos = new ByteArrayOutputStream(4096);
						byte buf[] = new byte[16384];
						int read;
						// The loop ends only at -1 (end of stream); zero-length reads just
						// continue.
						while((read = in.read(buf)) >= 0) {
							bos.write(buf, 0, read);
						}
						return bos.toByteArray();
					} finally {
						in.close();
					}
				} catch(IOException e) {
					System.err.println("Error reading icon from image cache: " + e);
				}
			}
		}
		if (CommonExecActivator.getIconCache() != null) {
			ZipEntry entry = CommonExecActivator.getIconCache().getEntry("icon-" + icon.getId() + ".img");
			if(entry != null) {
				try {
					InputStream in = CommonExecActivator.getIconCache().getInputStream(entry);
					try {
						ByteArrayOutputStream bos = new ByteArrayOutputStream(4096);
						byte buf[] = new byte[16384];
						int read;
						while((read = in.read(buf)) >= 0) {
							bos.write(buf, 0, read);
						}
						return bos.toByteArray();
					} finally {
						in.close();
					}
				} catch(IOException e) {
					System.err.println("Error reading icon from image cache: " + e);
				}
			}
		}
		return icon.getImage().asRawBytes();
	}

}
