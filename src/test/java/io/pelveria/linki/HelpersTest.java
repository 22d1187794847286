/*
 * Checks Helpers' formatting and parsing on fixed inputs: distance rounding, period and time-ago
 * wording, static map size and scale, date and zone parsing through the app's Gson, and list
 * joining. Only returned strings and values are asserted, with no server or screen.
 */
package io.pelveria.linki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.pelveria.linki.model.Meeting;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Helpers' formatting rules, which the cards, titles, form and requests show. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void distancesRoundToMetersThenTruncateToKilometers() {
        // The pairs straddle 999.5 and 1999.5: 999.6 rounds to 1000 m, still shown in metres,
        // while 1999.4 rounds to 1999 m and truncates to 1km, and 1999.6 rounds to 2000 m, giving
        // 2km.
        assertEquals("999m", Helpers.distanceHumanReadable(999.4f));
        assertEquals("1000m", Helpers.distanceHumanReadable(999.6f));
        assertEquals("1km", Helpers.distanceHumanReadable(1999.4f));
        assertEquals("2km", Helpers.distanceHumanReadable(1999.6f));
    }

    @Test
    public void periodsAndTimeAgoNameTheirUnits() {
        assertEquals("2 hours 15 minutes", Helpers.periodHumanReadable(Helpers.periodFromMinutes(135)));
        assertEquals("5 minutes", Helpers.periodHumanReadable(Helpers.periodFromMinutes(5)));
        assertEquals("Just now", Helpers.timeAgo(new DateTime()));
        // 62 minutes and 5 seconds reads as 1 hour 2 minutes, so leftover seconds are dropped.
        assertEquals("1 hour 2 minutes ago", Helpers.timeAgo(new DateTime().minusMinutes(62).minusSeconds(5)));
    }

    @Test
    public void staticMapSizesAreClampedTo640() {
        // 1280x720 is scaled so its long side is 640, giving 640x360 at scale 2; 300x900 becomes
        // 640 high and 300*640/900 = 213.3 truncates to 213; 300x200 already fits and keeps scale
        // 1.
        String wide = Helpers.googleMapsStaticImageUrl(BigDecimal.ONE, BigDecimal.TEN, 1280, 720, 17, "key");
        assertTrue(wide, wide.contains("&size=640x360&") && wide.contains("&scale=2&") && wide.contains("center=1,10&"));
        String tall = Helpers.googleMapsStaticImageUrl(BigDecimal.ONE, BigDecimal.TEN, 300, 900, 17, "key");
        assertTrue(tall, tall.contains("&size=213x640&") && tall.contains("&scale=2&"));
        String small = Helpers.googleMapsStaticImageUrl(BigDecimal.ONE, BigDecimal.TEN, 300, 200, 17, "key");
        assertTrue(small, small.contains("&size=300x200&") && small.contains("&scale=1&"));
    }

    @Test
    public void datesAndTimeZonesRoundTripThroughJson() {
        DateTime when = new DateTime(2026, 3, 9, 14, 5, 7, 123);
        String json = "{\"dateTime\":\"" + Helpers.dateToIso8601(when) + "\",\"timeZone\":\"Europe/London\",\"state\":\"Invited\"}";
        Meeting meeting = Helpers.getGson().fromJson(json, Meeting.class);
        // Compared as millis, so only the instant has to match, not the zone of the parsed
        // DateTime.
        assertEquals(when.getMillis(), meeting.getDateTime().getMillis());
        assertEquals(DateTimeZone.forID("Europe/London"), meeting.getTimeZone());
        assertEquals("9 March, 2026", Helpers.dateHumanReadable(when));
        assertEquals("2:05 PM", Helpers.timeHumanReadable(when));
        // The short forms print in the zone they are given.
        DateTime lateInLondon = new DateTime(2026, 3, 9, 23, 30, DateTimeZone.forID("Europe/London"));
        // 23:30 in London on 9 March is 23:30 UTC, which is 8:30 on 10 March in Tokyo, so the
        // short date moves a day as well.
        assertEquals("8:30 AM", Helpers.dateToTime(lateInLondon, DateTimeZone.forID("Asia/Tokyo")));
        assertEquals("10 Mar", Helpers.dateToDayAndMonthShort(lateInLondon, DateTimeZone.forID("Asia/Tokyo")));
    }

    @Test
    public void joinPutsTheGlueOnlyBetweenItems() {
        assertEquals("3, 17", Helpers.join(Helpers.intListToStringList(Arrays.asList(3, 17)), ", "));
        // An empty list gives an empty string with no glue.
        assertEquals("", Helpers.join(Collections.<String>emptyList(), ","));
    }
}
