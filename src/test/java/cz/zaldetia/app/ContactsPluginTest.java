/*
 * Checks the Contacts plugin's birthdays, status, request and changed event through a launched
 * Host. Rows are inserted into the contacts data provider URI. A row counts as a birthday when its
 * mimetype is contact_event and data2 is 3; the lookup key becomes id and data1 holds the date
 * text. The tests cover which date formats yield month, day and year, how a contact with several
 * rows is reduced to one entry, how permission gates reading, and how a burst of provider edits
 * becomes a single changed event.
 */
package cz.zaldetia.app;

import static org.junit.Assert.assertEquals;

import cz.zaldetia.host.Host;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Contacts' birthdays through the contacts provider stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContactsPluginTest {
    private Host host;

    @Before
    public void launch() {
        host = new Host().launch(null);
    }

    /**
     * Inserts one birthday row; data2 3 is the birthday event type, and the lookup key becomes the
     * entry's id.
     */
    private void birthday(String key, String name, String date) throws Exception {
        host.insert("content://com.android.contacts/data", new JSONObject().put("lookup", key).put("display_name", name)
                .put("mimetype", "vnd.android.cursor.item/contact_event").put("data1", date).put("data2", 3));
    }

    private String status() throws Exception {
        return host.call("Contacts", "status", "{}").getJSONObject("data").getString("status");
    }

    private String birthdays() throws Exception {
        return host.call("Contacts", "birthdays", "{}").getJSONObject("data").getJSONArray("birthdays").toString();
    }

    @Test
    public void birthdaysOnePerContactWithYearsWhereKnown() throws Exception {
        // Permission is granted up front so only parsing and filtering are under check.
        host.grant("android.permission.READ_CONTACTS");
        birthday("z", "Zoe", "1990-05-17");
        birthday("y", "Yann", "--06-01");
        birthday("x", "Xena", "0000-07-02");
        birthday("w", "Walt", "19851224");
        birthday("v", "Vera", "1970-01-09T00:00:00Z");
        birthday("u", "Ugo", "1990-13-01");
        birthday("u", "Ugo", "1991-02-03");
        // A name of only spaces drops the row even though its date is valid.
        birthday("t", "  ", "1990-05-17");
        birthday("s", "Sam", "1799-03-04");
        birthday("r", "Rob", "not a date");
        // data2 1 is another event type, so Quin's date never appears.
        host.insert("content://com.android.contacts/data", new JSONObject().put("lookup", "q").put("display_name", "Quin")
                .put("mimetype", "vnd.android.cursor.item/contact_event").put("data1", "2000-01-01").put("data2", 1));
        // Entries come out sorted although they were inserted in reverse. Traced: Yann's --06-01
        // and Xena's year 0000 give month and day with no year; Walt's compact 19851224 and Vera's
        // full timestamp both parse. Ugo's month 13 row is dropped, leaving his 1991 row. Sam's
        // 1799 keeps month and day but loses the year. Rob's text, blank-named t and Quin are
        // absent.
        assertEquals("[{\"id\":\"s\",\"name\":\"Sam\",\"month\":3,\"day\":4},"
                + "{\"id\":\"u\",\"name\":\"Ugo\",\"month\":2,\"day\":3,\"year\":1991},"
                + "{\"id\":\"v\",\"name\":\"Vera\",\"month\":1,\"day\":9,\"year\":1970},"
                + "{\"id\":\"w\",\"name\":\"Walt\",\"month\":12,\"day\":24,\"year\":1985},"
                + "{\"id\":\"x\",\"name\":\"Xena\",\"month\":7,\"day\":2},"
                + "{\"id\":\"y\",\"name\":\"Yann\",\"month\":6,\"day\":1},"
                + "{\"id\":\"z\",\"name\":\"Zoe\",\"month\":5,\"day\":17,\"year\":1990}]", birthdays());
    }

    @Test
    public void permissionLadderAndNoAccess() throws Exception {
        // A birthday row exists, yet without permission both reads give nothing.
        birthday("z", "Zoe", "1990-05-17");
        assertEquals("prompt", status());
        assertEquals("[]", birthdays());
        // Each request waits for host.answer: a refusal moves the status to denied, and a later
        // grant to granted.
        host.call("Contacts", "request", "{}");
        host.answer(false);
        assertEquals("denied", status());
        assertEquals("[]", birthdays());
        host.call("Contacts", "request", "{}");
        host.answer(true);
        assertEquals("granted", status());
        assertEquals(1, new org.json.JSONArray(birthdays()).length());
    }

    @Test
    public void oneChangedEventForABurstOfEdits() throws Exception {
        host.grant("android.permission.READ_CONTACTS");
        // A second launch with READ_CONTACTS already held.
        host = new Host().launch(null);
        host.call("Contacts", "addListener", "{\"eventName\":\"changed\"}");
        // This drains earlier messages, so the later toPage calls see only the change events.
        host.toPage();
        birthday("a", "Ann", "1990-01-01");
        // The clock steps are offsets from the current time: nothing is sent after the 1500 ms
        // step, and one changed event after the further 600 ms. The two inserts thus become a
        // single event.
        host.timeTo(System.currentTimeMillis() + 1000);
        birthday("b", "Bob", "1990-01-02");
        host.timeTo(System.currentTimeMillis() + 1500);
        assertEquals(List.of(), host.toPage());
        host.timeTo(System.currentTimeMillis() + 600);
        assertEquals(List.of("event Contacts.changed {}"), host.toPage());
    }
}
