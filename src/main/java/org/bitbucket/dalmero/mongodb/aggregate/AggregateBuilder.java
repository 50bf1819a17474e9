package org.bitbucket.dalmero.mongodb.aggregate;

import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.QueryBuilder;

/**
 * Building block for constructing aggregation pipeline commands.
 *
 */
public class AggregateBuilder {
	/**
	 * Unchecked, so chained builder calls need no throws clause.
	 */
	public static class AggregateBuilderException extends RuntimeException {
		AggregateBuilderException(String msg) {
			super(msg);
		}
	}
	
	/**
	 * Factory method for instantiating new AggregateBuilder objects.
	 * @param collection DBCollection instance on which to run the aggregate command.
	 * Passing an instance enables the use of the {@code run()} command to execute the aggregation,
	 * otherwise you need to pass the constructed object to {@code DB.command(DBObject)} instead.
	 * @return A new AggregateBuilder builder.
	 */
	public static AggregateBuilder aggregate(DBCollection collection) {
		return new AggregateBuilder(collection);
	}
	
	/**
	 * Factory method for instantiating new AggregateBuilder objects.  Use of this method over
	 * {@code aggregate(DBCollection)} is discouraged, as it does not support the convenient
	 * {@code run()} method for executing the aggregation command.
	 * @param collectionName The name of the collection on which to run the aggregate command.
	 * @return A new AggregateBuilder builder.
	 */
	@Deprecated
	public static AggregateBuilder aggregate(String collectionName) {
		return new AggregateBuilder(collectionName);
	}

	/**
	 * This list is the same object stored under "pipeline" in _command, so stages added after
	 * get() still show up in the returned command.
	 */
	private BasicDBList _pipeline;
	private DBObject _command;
	private DBCollection _collection;

	/**
	 * Constructor.
	 * @param collection The collection on which to run the aggregate command.
	 */
	public AggregateBuilder(DBCollection collection) {
		_collection = collection;
		_pipeline = new BasicDBList();
		_command = new BasicDBObject();
		// A null collection fails here with a NullPointerException, before any field is set.
		_command.put("aggregate", collection.getName());
		_command.put("pipeline", _pipeline);
	}
	
	/**
	 * Constructor.
	 * Use of this constructor over {@code AggregateBuilder(DBCollection)} is discouraged, as it
	 * does not support the convenient {@code run()} method for executing the aggregation command.
	 * @param collectionName The name of the collection on which to run the aggregate command.
	 */
	@Deprecated
	public AggregateBuilder(String collectionName) {
		// This constructor leaves _collection null, which makes run() throw.
		_pipeline = new BasicDBList();
		_command = new BasicDBObject();
		_command.put("aggregate", collectionName);
		_command.put("pipeline", _pipeline);
	}
	
	private void addOperand(String op, Object value) {
		// Each stage is a one-key object, and stages run in the order the builder methods were
		// called.
		_pipeline.add(new BasicDBObject(op, value));
	}
	
	/**
	 * Retrieves the completed and constructed aggregate command.
	 * @return A DBObject instance which can be executed using {@code DB.command(DBObject)}.
	 */
	@Deprecated
	public DBObject get() {
		return _command;
	}
	
	/**
	 * Adds a group stage.
	 * @param group Fully constructed group object
	 * @return {@code this}
	 */
	public AggregateBuilder group(GroupBuilder group) {
		// group.get() throws GroupBuilderException if any target field was never given an operand.
		return group(group.get());
	}
	
	/**
	 * Adds a group stage.
	 * @param group Any object that serializes to a valid group operation
	 * @return {@code this}
	 */
	public AggregateBuilder group(Object group) {
		addOperand("$group", group);
		return this;
	}
	
	/**
	 * Adds a group stage wrapping the given value under the given key.
	 * Prefer constructing the group object separately and passing it in using the alternate form
	 * {@code .group(Object)}.
	 * @param key The key to which the group is assigned
	 * @param group Any object that serializes to a valid group operation
	 * @return {@code this}
	 */
	@Deprecated
	public AggregateBuilder group(String key, Object group) {
		return group(new BasicDBObject(key, group));
	}
	
	/**
	 * Adds a limit stage.
	 * @param limit The limit to apply.
	 * @return {@code this}
	 */
	public AggregateBuilder limit(int limit) {
		addOperand("$limit", limit);
		return this;
	}
	
	/**
	 * Adds a match stage
	 * @param conditions Fully constructed match object
	 * @return {@code this}
	 */
	public AggregateBuilder match(QueryBuilder conditions) {
		return match(conditions.get());
	}
	
	/**
	 * Adds a match stage
	 * @param conditions Any object that serializes to a valid match operation
	 * @return {@code this}
	 */
	public AggregateBuilder match(Object conditions) {
		addOperand("$match", conditions);
		return this;
	}
	
	/**
	 * Adds a match stage
	 * @param key The key for which to match
	 * @param conditions Object representing one or more conditions
	 * @return {@code this}
	 */
	public AggregateBuilder match(String key, Object conditions) {
		return match(new BasicDBObject(key, conditions));
	}
	
	/**
	 * Adds a projection stage
	 * @param projection Any object that serializes to a valid projection operation
	 * @return {@code this}
	 */
	public AggregateBuilder project(Object projection) {
		addOperand("$project", projection);
		return this;
	}
	
	/**
	 * Executes the constructed pipeline.  This method is only possible if the builder was constructed
	 * with a {@code DBCollection} object to execute against, otherwise use {@code DB.command()}
	 * on the object returned from {@code get()}
	 * @return An AggregationOutput for the constructed pipeline
	 */
	public AggregationOutput run() {
		// Only the String constructor leaves _collection null.
		if (_collection == null) {
			throw new AggregateBuilderException(
					"run() is only supported if you initialized the builder with a DBCollection instance."
						+ "  Otherwise, use get() instead.");
		}
		// The driver's aggregate call takes the first stage as its own argument, so at least one
		// stage must exist.
		if (_pipeline.isEmpty()) {
			throw new AggregateBuilderException("run() requires a non-empty pipeline");
		}
		
		// addOperand always adds a BasicDBObject, so this cast holds for every stage added through
		// this class.
		DBObject firstOp = (DBObject) _pipeline.get(0);
		// With 3 stages, firstOp is stage 0 and this array has length 2, holding stages 1 and 2.
		// With 1 stage, subList(1, 1) is empty and the array has length 0.
		DBObject[] restOfPipeline = _pipeline.subList(1, _pipeline.size()).toArray(new DBObject[_pipeline.size()-1]);
		return _collection.aggregate(firstOp, restOfPipeline);
	}
	
	/**
	 * Adds a skip stage
	 * @param skip Number of results to skip.
	 * @return {@code this}
	 */
	public AggregateBuilder skip(int skip) {
		addOperand("$skip", skip);
		return this;
	}
	
	/**
	 * Adds a sort stage
	 * @param sort Any object that serializes to a valid sort operation.
	 * @return {@code this}
	 */
	public AggregateBuilder sort(Object sort) {
		addOperand("$sort", sort);
		return this;
	}
	
	/**
	 * Adds an unwind stage
	 * @param source List field to unwind
	 * @return {@code this}
	 */
	public AggregateBuilder unwind(String source) {
		// The value is sent unchanged, so it needs the leading $ of a field path, e.g. "$tags".
		addOperand("$unwind", source);
		return this;
	}
}
