package org.pritevel.helloandroid;

import static org.junit.Assert.*;

import android.location.Location;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pritevel.helloandroid.friends.Friend;
import org.pritevel.helloandroid.friends.FriendsList;
import org.pritevel.helloandroid.messages.MessagesList;
import org.pritevel.helloandroid.pois.Poi;
import org.pritevel.helloandroid.pois.PoiList;
import org.pritevel.helloandroid.utils.Angle;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void zippedSentenceIsReadFromItsEntry() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("s.json"));
			zip.write("{\"a\":1,\"b\":\"due\"}".getBytes());
		}
		Sentence s = new Sentence();
		assertTrue(s.parseData(bytes.toByteArray()));
		assertTrue(s.isValid());
		assertFalse(new Sentence().parseData("non zip".getBytes()));
	}

	@Test
	public void friendsParseFullThenShortAnswers() throws Exception {
		FriendsList list = new FriendsList();
		list.parseServerResponse(new JSONObject("{\"synt\":false,\"friends\":["
				+ "{\"id\":3,\"nome\":\"Bruno\",\"cognome\":\"Blu\",\"logo_t\":21,\"status\":1,"
				+ "\"track\":{\"trkPosition\":\"9.5,45.25\"},\"usrTrackTime\":1000},"
				+ "{\"id\":4,\"nome\":\"Carla\",\"cognome\":\"Ciano\",\"logo_t\":22,\"status\":0,\"track\":null},"
				+ "{\"id\":null}]}"));
		assertEquals(2, list.size());
		assertEquals(2, list.getChangedItems().size());
		Friend b = list.findById(3);
		assertEquals("Bruno Blu", b.getName());
		assertEquals(21, b.getIconId());
		assertEquals("online", b.getStatusString(true));
		assertEquals(45.25, b.getLocation(true).getLatitude(), 1e-6);
		assertEquals(9.5, b.getLocation(true).getLongitude(), 1e-6);
		assertEquals(1000, b.getLocationTime());
		assertNull(list.findById(4).getLocation(true));
		assertEquals(1, list.findIndexById(4));
		assertEquals(-1, list.findIndexById(9));

		// short answer: only what changed
		list.parseServerResponse(new JSONObject("{\"synt\":true,\"friends\":["
				+ "{\"id\":3,\"status\":1,\"track\":{\"trkPosition\":\"9.5,45.25\"},\"usrTrackTime\":1000},"
				+ "{\"id\":4,\"status\":2,\"track\":{\"trkPosition\":\"9.0,45.0\"},\"usrTrackTime\":2000}]}"));
		assertEquals(2, list.size());
		assertEquals(Collections.singletonList(4), list.getChangedItems());
		Friend c = list.findById(4);
		assertEquals("Carla Ciano", c.getName());
		assertTrue(c.getDataChanged(Friend.DATA_STATUS) && c.getDataChanged(Friend.DATA_POSITION));
		assertEquals(Friend.STATUS_OFFLINE, c.getStatus(false));
		assertEquals(Friend.STATUS_TRACKING, c.getStatus(true));
	}

	@Test
	public void distanceTimeAndDateHelpers() {
		assertEquals("1km 500m", Costants.writeDistance(1500));
		assertEquals("2km", Costants.writeDistance(2000));
		assertEquals("999m", Costants.writeDistance(999));
		assertEquals("1 chilometri e 5 metri", Costants.speakDistance(1005));
		assertEquals("1h 1m 5s", Costants.writeTimeElapsed(3665));
		assertEquals("0h 0m 59s", Costants.writeTimeElapsed(59));
		java.util.Date d = Costants.parseMysqlDate("2026-02-03 04:05:06");
		assertEquals("2026-02-03 04:05:06", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d));
	}

	static Poi poi(int id, double lat, double lng) throws Exception {
		return new Poi(new JSONObject().put("poiId", id).put("nome", "P" + id).put("latitudine", lat)
				.put("longitudine", lng).put("quota", JSONObject.NULL));
	}

	@Test
	public void poisSortNearestFirstAndUnreferencedLast() throws Exception {
		PoiList list = new PoiList();
		list.fromJson(new JSONArray().put(new JSONObject()
				.put("poiId", 1).put("nome", "Lontano").put("latitudine", 45.01).put("longitudine", 9.0).put("quota", 10))
				.put(new JSONObject().put("poiId", 2).put("nome", "Vicino").put("latitudine", 45.001).put("longitudine", 9.0)
						.put("quota", JSONObject.NULL))
				.put(new JSONObject().put("poiId", JSONObject.NULL)));
		assertEquals(2, list.size());
		Location here = new Location("gps");
		here.setLatitude(45.0);
		here.setLongitude(9.0);
		list.setReference(here, null);
		Collections.sort(list);
		assertEquals("Vicino", list.get(0).getTitle());
		assertSame(list.get(0), list.findNearestPoi());

		Poi unref = poi(3, 45.0, 9.0);
		unref.setReference(null, null);
		list.add(0, unref);
		Collections.sort(list);
		assertEquals(3, list.get(2).getId());
		assertFalse(list.get(2).getIsReferenced());
	}

	@Test
	public void messagesCountUnreadAndKnowWhenOutdated() throws Exception {
		MessagesList list = new MessagesList();
		assertTrue(list.statusFromJson(new JSONObject("{\"total\":2,\"unreaded\":1,\"lastid\":7}")));
		assertFalse(list.statusFromJson(new JSONObject("{\"total\":2,\"unreaded\":1,\"lastid\":7}")));
		assertTrue(list.isOutdated());
		list.fromJson(new JSONArray("[{\"id\":5,\"eml_mittente\":3,\"letto\":1,\"eml_subject\":\"a\",\"eml_testo\":\"b\","
				+ "\"mit_nome\":\"B\",\"mit_cognome\":\"C\",\"eml_data\":\"2026-01-01 10:00:00\"},"
				+ "{\"id\":7,\"eml_mittente\":3,\"letto\":0,\"eml_subject\":\"c\",\"eml_testo\":\"d\","
				+ "\"mit_nome\":\"B\",\"mit_cognome\":\"C\",\"eml_data\":\"2026-01-02 10:00:00\"}]"));
		assertEquals(7, list.getLastId());
		assertEquals(1, list.getUnreaded());
		assertEquals(7, list.get(0).getId());
		assertFalse(list.isOutdated());
		assertTrue(list.isUpdated());
		list.markAsRead(0);
		assertEquals(0, list.getUnreaded());
	}

	@Test
	public void angleTurnsTheShortWayAcrossNorth() {
		assertEquals(20, Angle.rotation(350, 10), 1e-4);
		assertEquals(-20, Angle.rotation(10, 350), 1e-4);
		assertEquals(-90, Angle.rotation(0, -90), 1e-4);
		assertEquals(180, Math.abs(Angle.rotation(0, 180)), 1e-4);
	}
}
