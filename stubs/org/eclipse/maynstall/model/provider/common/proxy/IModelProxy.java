package org.eclipse.maynstall.model.provider.common.proxy;

import org.eclipse.maynstall.model.core.ModelObjectMeta;

/**
 * Stand-in for the Maynstall framework's model proxy: a model object whose attributes are reached
 * through its description.
 */
public interface IModelProxy {

	ModelObjectMeta $MAYNSTALL_getModelObjectMeta();
}
