package org.eclipse.maynstall.model.core;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Maynstall framework's model context, in place of the client's server: it holds
 * the model objects it was given and answers named queries from them. A named query is a public
 * static method of the queried model class, of that name, taking the context and the query's
 * arguments.
 */
public class ModelContext {

	private final List<Object> objects;

	public ModelContext(Object... objects) {
		this.objects = Arrays.asList(objects);
	}

	public List<Object> getObjects() {
		return objects;
	}

	public QueryResult execute(Class<?> type, String queryName, String[] args) throws Exception {
		Method query = type.getMethod(queryName, ModelContext.class, String[].class);
		return new QueryResult((Object[]) query.invoke(null, this, args));
	}

	/**
	 * The objects a query answered.
	 */
	public static class QueryResult {

		private final Object[] objects;

		QueryResult(Object[] objects) {
			this.objects = objects;
		}

		public Object[] getAllObjects() {
			return objects;
		}
	}
}
