package com.valdevio.zto.banbantaxi.trip;

import static org.junit.Assert.assertEquals;

import com.valdevio.zto.banbantaxi.R;

import org.junit.Test;

import standin.server.StandInServer;

/** The receipt of the ride the user comes from, with its fare breakdown; the latest one once its fare is paid. */
public class ReceiptTest extends Trip {
    @Test
    public void receiptOfTheRideShowsItsFares() throws Exception {
        points = 3000; // and 1,000 for the first card
        call(true);
        StandInServer.advance(user);
        pushed("ARRIVED");
        StandInServer.addRide(user, 0); // a later ride of this passenger, not the one on the screen
        phone.tap(R.id.btnTaxiGetOffReceipt);
        shows("ReceiptActivity\n  Paid automatically\n  5,100\n  1,100\n  일반호출\n  5,100 won\n  0 won\n  0 won\n  -\n  -4,000 won\n  1,100 won\n  신용카드\n",
                "\n  다온동 1-1 해오름광장\n  가람역\n", "\n  중형 세단 / 서울31바4507 / 이도윤\n");
    }

    @Test
    public void paidFareBringsTheLatestReceipt() throws Exception {
        call(true);
        StandInServer.advance(user);
        pushed("ARRIVED");
        phone.tapText("Later");
        phone.tapText("Later");
        shows("HomeActivity > HomeFragment");
        push("TAXI_FEE_PAID");
        shows("ReceiptActivity", "\n  5,100 won\n", "\n  가람역\n");
        assertEquals(1, sent("GET /passengers/1/usage-records/recent").size());
    }
}
