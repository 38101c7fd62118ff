package com.valdevio.zto.banbantaxi.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valdevio.zto.banbantaxi.R;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

import standin.server.StandInServer;

/** J23: after the ride, its summary with a receipt by payment method, and rating it later. */
public class GetOffTest extends Trip {
    void arrived(boolean card) throws Exception {
        call(card);
        StandInServer.advance(user);
        pushed("ARRIVED");
    }

    @Test
    public void rideIsSummedUpOnArrival() throws Exception {
        arrived(true);
        String s = screen();
        assertTrue(s, s.startsWith("TaxiGetOffActivity") && s.matches("(?s).*\n  " + new SimpleDateFormat("MM/dd \\(E\\)").format(new Date())
                + " \\d\\d:\\d\\d - \\d\\d:\\d\\d\n  Receipt\n.*\n  일반호출\\(자동결제\\)\n.*\n  이도윤 How was your driver\\?\n.*"));
    }

    @Test
    public void directPaymentHasNoReceiptAndLaterEndsTheRide() throws Exception {
        arrived(false);
        assertTrue(screen(), screen().contains("Please pay the driver directly.") && screen().contains("일반호출(현장결제)"));
        assertFalse(phone.find(R.id.btnTaxiGetOffReceipt).isShown());
        phone.tapText("Later");
        phone.tapText("Later");
        assertTrue(screen(), screen().startsWith("HomeActivity > HomeFragment"));
        assertEquals(1, sent("DELETE /passengers/1/matching").size());
    }
}
