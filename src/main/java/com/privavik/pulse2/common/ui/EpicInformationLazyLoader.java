/*
 * Supplies EPIC information for realm and catalog items without blocking the caller. A lookup
 * returns a cached entry at once, or caches and returns a placeholder marked as loading and queues
 * it for one background Eclipse job. The job fetches an XML document over HTTP for each queued ID,
 * replaces the placeholder in the cache with the parsed result, and passes the ID to the
 * registered listeners. The cache and the queue are guarded by the instance lock, and listeners
 * are held in a copy-on-write set. The job stops when the queue is empty or no listener remains,
 * and each cache miss schedules it again.
 */
package com.privavik.pulse2.common.ui;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.model.IRealmBlueprint;
import com.privavik.pulse2.model.RealmSoftware;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.maynstall.common.type.MetaData;
import org.w3c.dom.Document;

public class EpicInformationLazyLoader extends Job {

	/**
	 * The constructor is private, so every caller shares this one cache, queue and job.
	 */
	private static EpicInformationLazyLoader INSTANCE = new EpicInformationLazyLoader();
	
	public static EpicInformationLazyLoader getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Maps an EPIC ID to its placeholder or loaded entry, and key 0 holds the preview entry.
	 * Nothing here removes entries, so an ID is fetched at most once, even when the fetch fails.
	 */
	private Map<Integer, EpicInformation> informationCache;
	
	/**
	 * FIFO of placeholders still waiting to be fetched, filled by getEpicInformation and drained
	 * by run.
	 */
	private LinkedList<EpicInformation> toLoad = new LinkedList<EpicInformation>();

	private Set<IEpicInformationLazyLoaderListener> listeners;
	
	private EpicInformationLazyLoader() {
		super("Loading EPIC information...");
		informationCache = new HashMap<Integer, EpicInformation>();
		informationCache.put(Integer.valueOf(0), createPreviewEpicInformation());
		toLoad = new LinkedList<EpicInformation>();
		// Views add and remove listeners while the job tells them of a load.
		listeners = new CopyOnWriteArraySet<IEpicInformationLazyLoaderListener>();
	}
	
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// Listeners are checked before and after each fetch. With none left the job returns and
		// leaves the rest of the queue for the next schedule() from a lookup.
		while (true) {
			if (listeners.isEmpty())
				return Status.OK_STATUS;
			
			EpicInformation ei;
			// The lock is held only to take the next item, so the network fetch runs unlocked and
			// lookups are not blocked meanwhile.
			synchronized (this) {
				if (toLoad.isEmpty())
					return Status.OK_STATUS;
				ei = toLoad.removeFirst();
			}
			int epicID = ei.getEpicID();
			
			Document doc = null;
			try {
				doc = getEPICItemDocument(epicID);
			} catch (Exception e) {
				Logger.getLogger(EpicInformationLazyLoader.class.getName()).log(Level.WARNING, "Could not load EPIC information for EPIC ID: " + epicID, e);
			}
			
			// A failed fetch still replaces the placeholder, with a null element, so later lookups
			// get that entry and the ID is not queued again.
			if (doc != null) {
				ei = new EpicInformation(epicID, doc.getDocumentElement());
			} else {
				ei = new EpicInformation(epicID, null);
			}
			
			synchronized (this) {
				informationCache.put(epicID, ei);
			}
			if (listeners.isEmpty())
				return Status.OK_STATUS;
			fireInformationLoaded(epicID);
		}
	}
	
	/**
	 * Preview always returns the entry under key 0, whatever realmItem is. Otherwise an ID of 0 or
	 * less gives null, and a first-seen ID gets a placeholder that is cached, queued and
	 * scheduled. Repeat lookups before the load ends return that same placeholder without queuing
	 * it twice.
	 */
	public EpicInformation getEpicInformation(Object realmItem, boolean preview) {
		synchronized (this) {
			if (preview) {
				return informationCache.get(0);
			}
			
			int epicID = getEpicID(realmItem);
			if (epicID <= 0)
				return null;
			
			EpicInformation ei = informationCache.get(epicID);
			if (ei != null)
				return ei;
			
			ei = new LoadingEpicInformation(epicID);
			informationCache.put(epicID, ei);
			toLoad.add(ei);
			schedule();
			return ei;
		}
	}
	
	/**
	 * Gives -1 for null, an unknown type, or required software that resolves to no catalog entry,
	 * which the caller turns into a null result.
	 */
	private int getEpicID(Object realmItem) {
		if (realmItem instanceof RealmSoftware) {
			return ((RealmSoftware)realmItem).getEpicID();
		}
		if (realmItem instanceof IRealmBlueprint) {
			return ((IRealmBlueprint)realmItem).getEpicID();
		}
		if (realmItem instanceof ClientCatalogSoftware) {
			return ((ClientCatalogSoftware)realmItem).getEpicID();
		}
		if (realmItem instanceof ClientBlueprintRequiredSoftware) {
			ClientCatalogSoftware consumed = ((ClientBlueprintRequiredSoftware)realmItem).retrieveSoftwareFromResolve();
			if (consumed != null)
				return consumed.getEpicID();
		}
		
		return -1;
	}
	
	private Document getEPICItemDocument(int epicID) throws Exception {
		URL u = new URL("http://www.eclipseplugincentral.com/Web_Links-index-req-viewlink-cid-"+ epicID + ".xml");
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// the document comes from the network, so external entities are not resolved
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
		HttpURLConnection c = (HttpURLConnection)u.openConnection();
		// Connecting and reading are each capped at 5000 ms, so a slow server holds up only this
		// item's turn in the job.
		c.setConnectTimeout(5000);
		c.setReadTimeout(5000);
		c.connect();
		// Disconnects even when parsing throws. The exception reaches run, which logs it.
		try {
			InputStream is = c.getInputStream();
			return db.parse(is);
		} finally {
			c.disconnect();
		}
	}
	
	/**
	 * Fixed sample entry for preview mode, with a rating of 5, stored under ID 0.
	 */
	private EpicInformation createPreviewEpicInformation() {
	    StringBuffer sb = new StringBuffer();
	    sb.append("<epic>");
	    sb.append("<rating>");
	    sb.append("5");
	    sb.append("</rating>");
	    sb.append("</epic>");
	    MetaData md = MetaData.fromXMLString(sb.toString());
		return new EpicInformation(0, md.asDocument().getDocumentElement());
	}
	
	/**
	 * Placeholder cached and queued until the real entry replaces it. It reports loading and has
	 * no element.
	 */
	private static final class LoadingEpicInformation extends EpicInformation {

		public LoadingEpicInformation(int epicID) {
			super(epicID, null);
		}
		
		@Override
		public boolean isLoadingInformation() {
			return true;
		}
		
	}

	/**
	 * Runs on the job's worker thread, so a listener that touches widgets must move that work to
	 * the UI thread itself.
	 */
	private void fireInformationLoaded(int epicID) {
		for (IEpicInformationLazyLoaderListener l : listeners) {
			l.epicInfoLoaded(epicID);
		}
	}

	public void addListener(IEpicInformationLazyLoaderListener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(IEpicInformationLazyLoaderListener listener) {
		listeners.remove(listener);		
	}
}
