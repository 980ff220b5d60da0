/*
 * Tests the messages screen opened from the main screen's mail icon, where the inbox loads two
 * messages. Rows are read back through the list adapter. Long-click actions reply, mark as read,
 * delete, speak again, open the sender on the map or show a dialog. Replies, reads and deletes are
 * checked on the site's stored mails, using runUntil to wait for them.
 */
package org.pritevel.helloandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pritevel.helloandroid.map.MyMapActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	@Rule
	public Host host = new Host("src/test/resources/site-test.json");

	Activity inbox() {
		HelloAndroid main = host.start("anna@test.example", "segreta", 45.0, 9.0);
		main.findViewById(R.id.MainMailStatus).performClick();
		// next launches the messages activity and pauses the main screen; the test then waits
		// until both inbox messages are listed.
		Activity msgs = host.next(main);
		host.runUntil(() -> ((ListView) msgs.findViewById(R.id.MsgsListView)).getAdapter().getCount() == 2);
		return msgs;
	}

	static TextView row(Activity a, int i) {
		ListView lv = (ListView) a.findViewById(R.id.MsgsListView);
		// The row text lives in the view with id PoiItemText.
		return (TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.PoiItemText);
	}

	@Test
	public void inboxListsSpeaksRepliesMarksAndDeletes() {
		Activity msgs = inbox();
		assertTrue(host.logged("\"d1\":\"0\",\"m\":\"email\",\"p\":\"get_inbox\""));
		String first = row(msgs, 0).getText().toString();
		assertTrue(first, first.startsWith("Da: Carla Ciano il ") && first.endsWith("\nRe: Gita Domani alle nove."));
		// Row 0 is bold for the unread message, and it turns NORMAL once it is marked read below.
		assertEquals(Typeface.BOLD, row(msgs, 0).getTypeface().getStyle());
		assertTrue(row(msgs, 1).getText().toString().endsWith("\nCiao Come stai?"));
		assertTrue(host.spoken().contains("Posta non letta."));
		assertTrue(host.spoken().contains("Da: Carla Ciano.  Gita. Domani alle nove."));

		// reply to Carla
		host.longClick(msgs, R.id.MsgsListView, 0);
		host.clickDialogItem(0);
		AlertDialog ed = ShadowAlertDialog.getLatestAlertDialog();
		// Reply fills in the destination with the sender's name; the positive button sends the
		// mail.
		assertEquals("Carla Ciano", ((EditText) ed.findViewById(R.id.editmailDestination)).getText().toString());
		((EditText) ed.findViewById(R.id.editmailSubject)).setText("Gita");
		((EditText) ed.findViewById(R.id.editmailText)).setText("Ci sarò");
		ed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.runUntil(() -> host.site.mail(3) != null);
		// The new mail has id 3, from user 2 to user 4. The regex cuts off the data field because
		// its value varies.
		assertEquals("{\"id\":3,\"from\":2,\"to\":4,\"letto\":0,\"subject\":\"Gita\",\"text\":\"Ci sarò\"",
				host.site.mail(3).toString().replaceAll(",\"data\".*", ""));

		host.longClick(msgs, R.id.MsgsListView, 0);
		host.clickDialogItem(1);
		// Marking as read changes the row's style at once, while the site's update is awaited
		// separately.
		assertEquals("Messaggio marcato come letto!", host.toast());
		assertEquals(Typeface.NORMAL, row(msgs, 0).getTypeface().getStyle());
		host.runUntil(() -> host.site.mail(2).optInt("letto") == 1);

		host.longClick(msgs, R.id.MsgsListView, 0);
		host.clickDialogItem(2);
		assertEquals("Messagio cancellato!", host.toast());
		// Delete removes the row at once. Mail 2, the one in row 0, leaves the site later.
		assertEquals(1, ((ListView) msgs.findViewById(R.id.MsgsListView)).getAdapter().getCount());
		host.runUntil(() -> host.site.mail(2) == null);
	}

	@Test
	public void messageActionsSpeakAgainShowSenderAndNotImplemented() {
		Activity msgs = inbox();
		host.longClick(msgs, R.id.MsgsListView, 1);
		host.clickDialogItem(3);
		// Item 3 repeats the message aloud, so the newest spoken entry is checked.
		assertEquals("Da: Bruno Blu. Ciao. Come stai?", host.spoken().get(host.spoken().size() - 1));

		host.longClick(msgs, R.id.MsgsListView, 1);
		host.clickDialogItem(4);
		Intent map = shadowOf(msgs).getNextStartedActivity();
		assertEquals(MyMapActivity.class.getName(), map.getComponent().getClassName());
		// Item 4 opens the map on the sender, with SelectedFriend 1, the same index the main
		// screen gives for Bruno.
		assertEquals(1, map.getIntExtra("SelectedFriend", -1));

		host.longClick(msgs, R.id.MsgsListView, 1);
		host.clickDialogItem(5);
		assertEquals("This function is not yet implemented!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
