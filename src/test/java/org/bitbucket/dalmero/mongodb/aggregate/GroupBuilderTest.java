/*
 * Checks that each accumulator called after put(name) is written as name: {$op: operand} in call
 * order, and that misuse throws GroupBuilderException.
 */
package org.bitbucket.dalmero.mongodb.aggregate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.bitbucket.dalmero.mongodb.aggregate.GroupBuilder.GroupBuilderException;
import org.junit.Test;

import com.mongodb.BasicDBObject;

public class GroupBuilderTest {
	@Test
	public void buildsEachOperatorUnderItsTarget() {
		GroupBuilder group = GroupBuilder.start("_id").to("$city")
				.put("count").sum(1).put("total").sum("$age").put("mean").avg("$age")
				.put("head").first("$name").put("tail").last("$name")
				.put("oldest").max("$age").put("youngest").min("$age")
				.put("names").push("$name").put("ages").addToSet("$age");

		assertEquals(BasicDBObject.parse("{_id: '$city', count: {$sum: 1}, total: {$sum: '$age'},"
				+ " mean: {$avg: '$age'}, head: {$first: '$name'}, tail: {$last: '$name'},"
				+ " oldest: {$max: '$age'}, youngest: {$min: '$age'}, names: {$push: '$name'},"
				+ " ages: {$addToSet: '$age'}}"), group.get());
	}

	@Test
	public void refusesOperatorWithoutTargetAndTargetWithoutOperand() {
		// start() with no field leaves sum nothing to attach to.
		assertThrows(GroupBuilderException.class, () -> GroupBuilder.start().sum(1));
		// "_id" is named as a target but never given a value by to(), so get refuses.
		assertThrows(GroupBuilderException.class, () -> GroupBuilder.start("_id").get());
	}
}
