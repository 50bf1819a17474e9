package org.bitbucket.dalmero.mongodb.aggregate;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

/**
 * Builder for group expressions (that can be used in aggregation pipelines)
 *
 */
public class GroupBuilder {
	public static class GroupBuilderException extends RuntimeException {
		GroupBuilderException(String msg) {
			super(msg);
		}
	}
	
	// Placeholder for a target field that has no operand yet
	private static class NullObject {
	}

	/**
	 * Factory method for instantiating new GroupBuilder objects.
	 * @return A new GroupBuilder.
	 */
	public static GroupBuilder start() {
		return new GroupBuilder();
	}
	
	/**
	 * Factory method for instantiating new GroupBuilder objects that target a particular field
	 * @param targetField Field to which to assign the group operation
	 * @return A new GroupBuilder.
	 */
	public static GroupBuilder start(String targetField) {
		// Same as start().put(targetField). Operators can follow at once.
		return GroupBuilder.start().put(targetField);
	}

	private DBObject _body;
	/**
	 * The field that operators write to. It is null until put() is called, so any operator called
	 * before put() throws.
	 */
	private String _targetField;

	/**
	 * Constructor.
	 */
	public GroupBuilder() {
		_body = new BasicDBObject();
	}
	
	private void addOperand(String op, Object value) {
		if (_targetField == null) {
			throw new GroupBuilderException("No target field for operand");
		}
		
		// A null op comes only from to(), which stores the value bare instead of wrapping it in an
		// operator.
		if (op == null) {
			_body.put(_targetField, value);
		} else {
			// A later operator on the same target replaces the earlier one. For example,
			// put("n").sum(1).max("$x") leaves n = {$max: "$x"}.
			_body.put(_targetField, new BasicDBObject(op, value));
		}
	}
	
	/**
	 * Adds a $addToSet operator to the target field
	 * @param sourceField Field added to the set
	 * @return {@code this}
	 */
	public GroupBuilder addToSet(String sourceField) {
		addOperand("$addToSet", sourceField);
		return this;
	}
	
	/**
	 * Adds a $avg operator to the target field
	 * @param sourceField Field counted towards avg
	 * @return {@code this}
	 */
	public GroupBuilder avg(String sourceField) {
		addOperand("$avg", sourceField);
		return this;
	}
	
	/**
	 * Adds a $first operator to the target field
	 * @param sourceField Field set as output of group operation
	 * @return {@code this}
	 */
	public GroupBuilder first(String sourceField) {
		addOperand("$first", sourceField);
		return this;
	}
	
	/**
	 * Retrieves the completed and constructed group expression.
	 * @return A DBObject instance which is suited for a group aggregation pipeline
	 */
	public DBObject get() {
		// A field named by put() but never given an operand still holds the placeholder, so the
		// builder fails here instead of emitting it.
		for (String key : _body.keySet()) {
			if (_body.get(key) instanceof NullObject) {
				throw new GroupBuilderException("No operand for key: "+key);
			}
		}
		
		// The live body is returned, so later builder calls change this object too.
		return _body;
	}

	/**
	 * Adds a $last operator to the target field
	 * @param sourceField Field set as output of group operation
	 * @return {@code this}
	 */
	public GroupBuilder last(String sourceField) {
		addOperand("$last", sourceField);
		return this;
	}
	
	/**
	 * Adds a $max operator to the target field
	 * @param sourceField Field with maximum value set as output of group operation
	 * @return {@code this}
	 */
	public GroupBuilder max(String sourceField) {
		addOperand("$max", sourceField);
		return this;
	}
	
	/**
	 * Adds a $min operator to the target field
	 * @param sourceField Field with minimum value set as output of group operation
	 * @return {@code this}
	 */
	public GroupBuilder min(String sourceField) {
		addOperand("$min", sourceField);
		return this;
	}
	
	/**
	 * Adds a $push operator to the target field
	 * @param sourceField Field whose values are pushed into the output array
	 * @return {@code this}
	 */
	public GroupBuilder push(String sourceField) {
		addOperand("$push", sourceField);
		return this;
	}
	
	/**
	 * Sets the target field
	 * @param targetField Target field
	 * @return {@code this}
	 */
	public GroupBuilder put(String targetField) {
		_targetField = targetField;
		// The placeholder is set only when the field is absent, so calling put() again on a field
		// that already has an operand keeps that operand.
		if (_body.get(targetField) == null) {
			_body.put(_targetField, new NullObject());
		}
		return this;
	}

	/**
	 * Adds a $sum operator, summing a constant value, to the target field
	 * @param num Value to sum
	 * @return {@code this}
	 */
	public GroupBuilder sum(int num) {
		// sum(1) adds 1 per document in the group, which gives a count.
		addOperand("$sum", num);
		return this;
	}
	
	/**
	 * Adds a $sum operator, summing a source field, to the target field
	 * @param sourceField Field to sum
	 * @return {@code this}
	 */
	public GroupBuilder sum(String sourceField) {
		addOperand("$sum", sourceField);
		return this;
	}
	
	/**
	 * Sets the value of the target field directly
	 * @param value Value set as output of group operation
	 * @return {@code this}
	 */
	public GroupBuilder to(Object value) {
		addOperand(null, value);
		return this;
	}

}
