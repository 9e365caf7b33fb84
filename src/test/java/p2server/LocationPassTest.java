/*
 * Tests the server's periodic location pass. The first test checks that the pass sends a group
 * member a locations message listing each member, with NaN for a member who never reported a
 * position. The second waits for the pass to remove the member of a closed connection and a group
 * whose only member is gone.
 */
package p2server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.json.JsonObject;

import org.junit.Test;

public class LocationPassTest {

	@Test
	public void passSendsEveryMembersPosition() throws Exception {
		try (TestClient a = new TestClient(7117); TestClient b = new TestClient(8443)) {
			String id = a.register("walk", "liv");
			b.register("walk", "max");
			a.ask("{\"type\":\"location\",\"id\":\"" + id + "\",\"longitude\":\"13.0\",\"latitude\":\"55.6\"}");
			// read(false) keeps locations messages, so this waits for the next pass to reach b;
			// the 45-second socket timeout covers that wait.
			JsonObject message = b.read(false);
			assertEquals("locations", message.getString("type"));
			assertEquals("walk", message.getString("group"));
			String locations = message.getJsonArray("location").toString();
			assertTrue(locations, locations.contains("{\"member\":\"liv\",\"longitude\":\"13.0\",\"latitude\":\"55.6\"}"));
			assertTrue(locations, locations.contains("{\"member\":\"max\",\"longitude\":\"NaN\",\"latitude\":\"NaN\"}"));
		}
	}

	@Test
	public void passDropsDisconnectedMembersAndEmptyGroups() throws Exception {
		try (TestClient stay = new TestClient(7117)) {
			stay.register("park", "ned");
			try (TestClient go = new TestClient(7117); TestClient alone = new TestClient(8443)) {
				go.register("park", "ola");
				alone.register("alone", "pia");
			}
			// Removal does not follow the close at once, so the test asks every half second for up
			// to 45 seconds until ola is no longer listed.
			long deadline = System.currentTimeMillis() + 45000;
			String members;
			do {
				Thread.sleep(500);
				members = stay.ask("{\"type\":\"members\",\"group\":\"park\"}").getJsonArray("members").toString();
			} while (members.contains("ola") && System.currentTimeMillis() < deadline);
			assertEquals("[{\"member\":\"ned\"}]", members);
			// pia was the only member of "alone", so the group itself must be gone from the list.
			assertFalse(stay.ask("{\"type\":\"groups\"}").toString().contains("alone"));
		}
	}
}
