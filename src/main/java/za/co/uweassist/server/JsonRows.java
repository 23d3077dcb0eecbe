package za.co.uweassist.server;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;

import io.smallrye.mutiny.Uni;

import org.hibernate.reactive.mutiny.Mutiny;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the JSON column of the tables in db/schema.sql, through the session a service is
 * handed; values are bound as parameters.
 */
final class JsonRows
{
	private JsonRows()
	{
	}

	/**
	 * The mapper bound as the program's default, so stored JSON uses the same settings as the rest
	 * of the program.
	 */
	static ObjectMapper mapper()
	{
		return IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper);
	}

	/**
	 * Called while building a query's parameters, so a serialisation failure throws at once from
	 * the calling method rather than failing the returned Uni.
	 */
	static String write(Object value)
	{
		try
		{
			return mapper().writeValueAsString(value);
		}
		catch (JsonProcessingException e)
		{
			throw new IllegalStateException("Cannot store " + value.getClass() + " as JSON", e);
		}
	}

	static <T> T read(String json, Class<T> type)
	{
		try
		{
			// A null column reads as null instead of failing.
			return json == null ? null : mapper().readValue(json, type);
		}
		catch (JsonProcessingException e)
		{
			throw new IllegalStateException("Cannot read a stored " + type.getSimpleName(), e);
		}
	}

	/**
	 * The JSON of the first row the query selects, read as the type; a null item when there is none.
	 */
	static <T> Uni<T> one(Mutiny.Session session, String sql, Map<String, Object> parameters, Class<T> type)
	{
		// Only the first row is read and the rest are ignored; without an order by, which row
		// comes first is up to the database.
		return query(session, sql, parameters).getResultList()
		                                      .map(rows -> rows.isEmpty() ? null : read(rows.get(0), type));
	}

	/**
	 * The JSON of every row the query selects, read as the type, in a list the caller may change.
	 */
	static <T> Uni<List<T>> list(Mutiny.Session session, String sql, Map<String, Object> parameters, Class<T> type)
	{
		return query(session, sql, parameters).getResultList()
		                                      .map(rows -> {
			                                      // A fresh ArrayList, so callers such as
			                                      // getStaffTimeSheets can remove items from it.
			                                      List<T> items = new ArrayList<>();
			                                      rows.forEach(json -> items.add(read(json, type)));
			                                      return items;
		                                      });
	}

	static Uni<Integer> update(Mutiny.Session session, String sql, Map<String, Object> parameters)
	{
		Mutiny.MutationQuery query = session.createNativeQuery(sql);
		// Every map entry is bound by name, so each key must match a :name in the SQL.
		parameters.forEach(query::setParameter);
		return query.executeUpdate();
	}

	private static Mutiny.SelectionQuery<String> query(Mutiny.Session session, String sql, Map<String, Object> parameters)
	{
		Mutiny.SelectionQuery<String> query = session.createNativeQuery(sql, String.class);
		parameters.forEach(query::setParameter);
		return query;
	}
}
