/*
 * Tests the screen after arrival for both payment methods. It checks the ride's summary line, the
 * receipt only for a card ride, and the "Later" taps that lead home with the matching ended once
 * on the server.
 */
package com.valdevio.zto.banbantaxi.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valdevio.zto.banbantaxi.R;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

import standin.server.StandInServer;

/** After the ride, its summary with a receipt by payment method, and rating it later. */
public class GetOffTest extends Trip {
    void arrived(boolean card) throws Exception {
        call(card);
        StandInServer.advance(user);
        pushed("ARRIVED");
    }

    @Test
    public void rideIsSummedUpOnArrival() throws Exception {
        arrived(true);
        shows("TaxiGetOffActivity", "일반호출(자동결제)", "이도윤 How was your driver?");
        // The date line must be today as "MM/dd (E)" in the default locale and two hh:mm times,
        // followed by a Receipt line.
        assertTrue(phone.describe(), phone.describe().matches("(?s).*\n  " + new SimpleDateFormat("MM/dd \\(E\\)").format(new Date())
                + " \\d\\d:\\d\\d - \\d\\d:\\d\\d\n  Receipt\n.*"));
    }

    @Test
    public void directPaymentHasNoReceiptAndLaterEndsTheRide() throws Exception {
        arrived(false);
        shows("Please pay the driver directly.", "일반호출(현장결제)");
        assertFalse(phone.find(R.id.btnTaxiGetOffReceipt).isShown());
        // Two "Later" taps are needed to reach home. Exactly one DELETE of the matching must
        // follow them.
        phone.tapText("Later");
        phone.tapText("Later");
        shows("HomeActivity > HomeFragment");
        assertEquals(1, sent("DELETE /passengers/1/matching").size());
    }
}
