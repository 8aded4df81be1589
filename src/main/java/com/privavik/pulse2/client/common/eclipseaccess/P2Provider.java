package com.privavik.pulse2.client.common.eclipseaccess;

import java.io.File;
import java.util.Collection;

import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.query.IQuery;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * The client's access to the running p2: one provisioning agent, created on first use from the
 * OSGi service registry, and the queries the client runs against p2 repositories.
 */
public class P2Provider {

	/**
	 * System property naming the folder where the agent keeps its data. Without it p2 chooses
	 * (the agent of the running system).
	 */
	private static final String LOCATION_PROPERTY = "com.privavik.pulse2.p2.location";

	private static IProvisioningAgent agent;

	/**
	 * Returns the agent's service of the given type, such as IMetadataRepositoryManager.
	 */
	public static synchronized Object service(Class<?> type) {
		if (agent == null) {
			BundleContext context = FrameworkUtil.getBundle(IProvisioningAgentProvider.class).getBundleContext();
			IProvisioningAgentProvider provider = context.getService(context
					.getServiceReference(IProvisioningAgentProvider.class));
			String location = System.getProperty(LOCATION_PROPERTY);
			try {
				agent = provider.createAgent(location == null ? null : new File(location).toURI());
			} catch (ProvisionException e) {
				throw new IllegalStateException(e);
			}
		}
		return agent.getService(type.getName());
	}

	/**
	 * A query for the units that satisfy any of the requirements, such as a category's members.
	 */
	public static IQuery<IInstallableUnit> createIUsForRequirementsQuery(Collection<IRequirement> requirements) {
		return QueryUtil.createMatchQuery("$0.exists(r | this ~= r)", requirements);
	}
}
