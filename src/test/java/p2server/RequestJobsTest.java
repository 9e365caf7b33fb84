/*
 * Sends each kind of request over a request connection and checks the JSON answers: register,
 * groups, members, location, textchat, unregister, bad input, and the per-address connection limit
 * under load. All tests share one server through TestClient, so each test uses group names of its
 * own and does not see another test's members.
 */
package p2server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;

import javax.json.JsonObject;

import org.junit.Test;

public class RequestJobsTest {

	@Test
	public void registerMakesGroupAndRejectsDuplicateAndCommaNames() throws Exception {
		try (TestClient a = new TestClient(7117); TestClient b = new TestClient(8443)) {
			JsonObject answer = a.ask("{\"type\":\"register\",\"group\":\"reg\",\"member\":\"ann\"}");
			assertEquals("register", answer.getString("type"));
			assertEquals("reg", answer.getString("group"));
			// Ids have the form group,member,number; because commas separate these parts, a comma
			// inside either name is refused below.
			assertTrue(answer.getString("id").matches("reg,ann,\\d+"));
			// A name that is already in the group is refused, even when it comes from another
			// connection.
			assertEquals("exception", b.ask("{\"type\":\"register\",\"group\":\"reg\",\"member\":\"ann\"}").getString("type"));
			assertEquals("exception", b.ask("{\"type\":\"register\",\"group\":\"r,g\",\"member\":\"bo\"}").getString("type"));
			assertEquals("exception", b.ask("{\"type\":\"register\",\"group\":\"reg\",\"member\":\"b,o\"}").getString("type"));
		}
	}

	@Test
	public void groupsAndMembersAreListed() throws Exception {
		try (TestClient a = new TestClient(7117)) {
			a.register("list", "cid");
			a.register("list", "dan");
			assertTrue(a.ask("{\"type\":\"groups\"}").getJsonArray("groups").toString().contains("{\"group\":\"list\"}"));
			String members = a.ask("{\"type\":\"members\",\"group\":\"list\"}").getJsonArray("members").toString();
			assertTrue(members, members.contains("{\"member\":\"cid\"}") && members.contains("{\"member\":\"dan\"}"));
		}
	}

	@Test
	public void locationIsSetOnlyForKnownIdAndNumbers() throws Exception {
		try (TestClient a = new TestClient(7117)) {
			String id = a.register("loc", "eve");
			// The answer echoes the id and both coordinates as they were given.
			JsonObject answer = a.ask("{\"type\":\"location\",\"id\":\"" + id + "\",\"longitude\":\"13.0\",\"latitude\":\"55.6\"}");
			assertEquals("location", answer.getString("type"));
			assertEquals(id, answer.getString("id"));
			assertEquals("13.0", answer.getString("longitude"));
			assertEquals("55.6", answer.getString("latitude"));
			assertEquals("exception", a.ask("{\"type\":\"location\",\"id\":\"" + id + "\",\"longitude\":\"east\",\"latitude\":\"55.6\"}").getString("type"));
			assertEquals("exception", a.ask("{\"type\":\"location\",\"id\":\"loc,nobody,1\",\"longitude\":\"1\",\"latitude\":\"2\"}").getString("type"));
		}
	}

	@Test
	public void textchatEchoesToSenderAndReachesWholeGroup() throws Exception {
		try (TestClient a = new TestClient(7117); TestClient b = new TestClient(8443)) {
			String id = a.register("chat", "fia");
			b.register("chat", "gus");
			String request = "{\"type\":\"textchat\",\"id\":\"" + id + "\",\"text\":\"hi\"}";
			// The sender first gets its own request back as the answer. Then, like every member of
			// the group, it gets the broadcast, which has group and member in place of the id.
			assertEquals("hi", a.ask(request).getString("text"));
			String expected = "{\"type\":\"textchat\",\"group\":\"chat\",\"member\":\"fia\",\"text\":\"hi\"}";
			assertEquals(expected, a.read(true).toString());
			assertEquals(expected, b.read(true).toString());
		}
	}

	@Test
	public void unregisterRemovesMemberOnce() throws Exception {
		try (TestClient a = new TestClient(7117)) {
			String id = a.register("unreg", "hal");
			JsonObject answer = a.ask("{\"type\":\"unregister\",\"id\":\"" + id + "\"}");
			// The answer is the request repeated exactly. Unregistering the same id a second time
			// gives an exception.
			assertEquals("{\"type\":\"unregister\",\"id\":\"" + id + "\"}", answer.toString());
			assertEquals(0, a.ask("{\"type\":\"members\",\"group\":\"unreg\"}").getJsonArray("members").size());
			assertEquals("exception", a.ask("{\"type\":\"unregister\",\"id\":\"" + id + "\"}").getString("type"));
		}
	}

	@Test
	public void badRequestsGiveExceptionAndConnectionKeepsWorking() throws Exception {
		try (TestClient a = new TestClient(8443)) {
			// An unknown type, text that is not JSON, and a JSON array each give an exception with
			// a message, and the connection still answers afterwards.
			for (String bad : new String[] { "{\"type\":\"bogus\"}", "not json", "[1,2]" }) {
				JsonObject answer = a.ask(bad);
				assertEquals(bad, "exception", answer.getString("type"));
				assertTrue(bad, answer.containsKey("message"));
			}
			assertEquals("groups", a.ask("{\"type\":\"groups\"}").getString("type"));
		}
	}

	@Test
	public void connectionLimitHoldsAfterManyConnectionsComeAndGoAtOnce() throws Exception {
		// Sixteen threads, half on each request port, each open and close 40 connections in turn;
		// a refusal is expected whenever 20 connections are open at once.
		Thread[] threads = new Thread[16];
		for (int i = 0; i < threads.length; i++) {
			int port = i % 2 == 0 ? 7117 : 8443;
			threads[i] = new Thread(() -> {
				for (int j = 0; j < 40; j++) {
					try (TestClient c = new TestClient(port)) {
						c.ask("{\"type\":\"groups\"}");
					} catch (IOException e) { // refused while 20 were open
					}
				}
			});
			threads[i].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		// Gives the server time to notice the closed connections before the limit is measured.
		Thread.sleep(3000);
		ArrayList<TestClient> open = new ArrayList<TestClient>();
		try {
			// Twenty connections from one address, spread over both ports, must all be served, so
			// the limit counts per address across ports.
			for (int i = 0; i < 20; i++) {
				open.add(new TestClient(i % 2 == 0 ? 7117 : 8443));
				assertEquals("groups", open.get(i).ask("{\"type\":\"groups\"}").getString("type"));
			}
			open.add(new TestClient(7117));
			// The IOException has to come from this request and not from the connect, since the
			// catch expects open.size() to be 21.
			open.get(20).ask("{\"type\":\"groups\"}");
			fail("a 21st connection from one address was served");
		} catch (IOException e) {
			assertEquals(21, open.size());
		} finally {
			for (TestClient c : open) {
				c.close();
			}
			Thread.sleep(1000); // until the server has seen them go, for the tests that follow
		}
	}
}
