/*
 * Tests the aggregate pipeline builder against an in-memory MongoDB server that is started once
 * for the whole class. Before each test, a three-person collection is reseeded. Each test then
 * chains stages onto a builder for that collection and either compares the built command document
 * with the expected one, or runs it and collects the rows. Builders that should be refused are
 * expected to throw.
 */
package org.bitbucket.dalmero.mongodb.aggregate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.bitbucket.dalmero.mongodb.aggregate.AggregateBuilder.AggregateBuilderException;
import org.bitbucket.dalmero.mongodb.aggregate.GroupBuilder.GroupBuilderException;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.QueryBuilder;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class AggregateBuilderTest {
	private static MongoServer server;
	private static MongoClient client;
	private DBCollection people;

	@BeforeClass
	public static void startServer() {
		server = new MongoServer(new MemoryBackend());
		// bind() starts the in-memory server and returns the address it listens on, and the one
		// client all tests share connects there.
		client = new MongoClient(new ServerAddress(server.bind()));
	}

	@AfterClass
	public static void stopServer() {
		client.close();
		server.shutdown();
	}

	@Before
	public void insertPeople() {
		people = client.getDB("test").getCollection("people");
		// Dropping first matters because this runs before every test, so without it each test
		// would add three more people and counts such as the two Londoners would grow.
		people.drop();
		people.insert(
				DBO.of("first", "Ada", "last", "Lovelace", "city", "London", "age", 36),
				DBO.of("first", "Alan", "last", "Turing", "city", "London", "age", 41),
				DBO.of("first", "Grace", "last", "Hopper", "city", "New York", "age", 85));
	}

	/**
	 * The rows are copied into a list so a whole result can be compared with assertEquals.
	 */
	private static List<DBObject> results(AggregateBuilder aggregate) {
		List<DBObject> results = new ArrayList<>();
		aggregate.run().results().forEach(results::add);
		return results;
	}

	@Test
	public void getGivesCommandWithStagesInCallOrder() {
		DBObject command = AggregateBuilder.aggregate(people)
				.match("city", "London").group(DBO.of("_id", "$city")).project(DBO.of("age", 1))
				.sort(DBO.of("age", 1)).skip(1).limit(2).unwind("$tags").get();

		// The collection's name sits under the aggregate key, and the stages appear exactly in the
		// order they were chained, not reordered.
		assertEquals(BasicDBObject.parse("{aggregate: 'people', pipeline: [{$match: {city: 'London'}},"
				+ " {$group: {_id: '$city'}}, {$project: {age: 1}}, {$sort: {age: 1}}, {$skip: 1},"
				+ " {$limit: 2}, {$unwind: '$tags'}]}"), command);
	}

	@Test
	public void runReturnsServerResults() {
		// Ages 36 and 41 pass the match and 85 does not, so only London remains, with count 2 and
		// oldest max(36, 41) = 41.
		AggregateBuilder aggregate = AggregateBuilder.aggregate(people)
				.match(QueryBuilder.start("age").lessThan(80))
				.group(GroupBuilder.start("_id").to("$city").put("count").sum(1).put("oldest").max("$age"))
				.sort(DBO.of("_id", 1));

		assertEquals(List.of(BasicDBObject.parse("{_id: 'London', count: 2, oldest: 41}")), results(aggregate));
	}

	@Test
	public void runWithOneStage() {
		assertEquals(2, results(AggregateBuilder.aggregate(people).match("city", "London")).size());
	}

	@Test
	public void projectConcatenatesListOfFields() {
		AggregateBuilder aggregate = AggregateBuilder.aggregate(people)
				.match("first", "Ada")
				.project(DBO.of("_id", 0, "name", DBO.of("$concat", DBL.of("$first", " ", "$last"))));

		// With _id excluded, the only field is "Ada" + " " + "Lovelace".
		assertEquals(List.of(BasicDBObject.parse("{name: 'Ada Lovelace'}")), results(aggregate));
	}

	@Test
	public void runRefusesBuilderFromNameAndEmptyPipeline() {
		@SuppressWarnings("deprecation")
		AggregateBuilder byName = AggregateBuilder.aggregate("people").match("city", "London");
		// run throws both for a builder made from a bare collection name and for one with no
		// stages.
		assertThrows(AggregateBuilderException.class, byName::run);
		assertThrows(AggregateBuilderException.class, AggregateBuilder.aggregate(people)::run);
	}

	@Test
	public void groupRefusesTargetWithoutOperand() {
		// put("count") names a target but no operator follows, so the group stage is rejected when
		// it is added.
		GroupBuilder group = GroupBuilder.start("_id").to("$city").put("count");
		assertThrows(GroupBuilderException.class, () -> AggregateBuilder.aggregate(people).group(group));
	}
}
