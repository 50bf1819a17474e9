/*
 * Keeps the backend team, unwinds skills so each skill becomes its own document, then groups by
 * skill, counting developers and collecting their names. It then sorts by count descending with
 * skill name breaking ties, and reshapes each row into a labelled skill string. It prints the
 * built command, then each row.
 */
package org.bitbucket.dalmero.mongodb.aggregate.example;

import java.net.InetSocketAddress;

import org.bitbucket.dalmero.mongodb.aggregate.AggregateBuilder;
import org.bitbucket.dalmero.mongodb.aggregate.DBL;
import org.bitbucket.dalmero.mongodb.aggregate.DBO;
import org.bitbucket.dalmero.mongodb.aggregate.GroupBuilder;

import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.QueryBuilder;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Counts the skills of a team's developers. The in-memory server mongo-java-server stands in for
 * MongoDB on loopback; a real program passes its own DBCollection to the builder.
 */
public class Example {
	public static void main(String[] args) {
		MongoServer server = new MongoServer(new MemoryBackend());
		InetSocketAddress address = server.bind();
		MongoClient client = new MongoClient(new ServerAddress(address));
		try {
			DBCollection developers = client.getDB("example").getCollection("developers");
			developers.insert(
					DBO.of("name", "Ada", "team", "backend", "skills", DBL.of("java", "mongodb")),
					DBO.of("name", "Linus", "team", "backend", "skills", DBL.of("c", "java")),
					DBO.of("name", "Grace", "team", "backend", "skills", DBL.of("cobol", "java", "mongodb")),
					DBO.of("name", "Alan", "team", "frontend", "skills", DBL.of("javascript")));

			// Backend skills counted: java 3 (Ada, Linus, Grace), mongodb 2, c 1, cobol 1. The
			// order is therefore java, mongodb, c, cobol, with c before cobol by _id, and the
			// first row's skill reads "skill java".
			AggregateBuilder aggregate = AggregateBuilder.aggregate(developers)
					.match(QueryBuilder.start("team").is("backend"))
					.unwind("$skills")
					.group(GroupBuilder.start("_id").to("$skills")
							.put("developers").sum(1)
							.put("names").push("$name"))
					.sort(DBO.of("developers", -1, "_id", 1))
					.project(DBO.of("_id", 0, "skill", DBO.of("$concat", DBL.of("skill ", "$_id")),
							"developers", 1, "names", 1));

			System.out.println("Command: " + aggregate.get());
			for (DBObject result : aggregate.run().results()) {
				System.out.println(result);
			}
		} finally {
			client.close();
			server.shutdown();
		}
	}
}
