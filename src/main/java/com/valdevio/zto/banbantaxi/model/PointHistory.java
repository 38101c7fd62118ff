/*
 * Represents one point history entry read from JSON and turns its stored date-time strings into
 * display dates and a day count. Both dates are kept as raw text and parsed again on each getter
 * call, using the device's default time zone and locale. Text that does not parse makes the
 * display getters return an empty string and makes the day count return 0.
 */
package com.valdevio.zto.banbantaxi.model;

import android.text.format.DateUtils;
import com.valdevio.zto.banbantaxi.model2.PointAction;
import com.valdevio.zto.banbantaxi.util.Logger;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class PointHistory {
    private final String logTag = "PointHistory";

    private final long historyId;
    private final PointAction pointType;
    private final String description;
    private final int points;
    private final String regDate;
    private final String expDate;
    /**
     * Parses the stored text; dateFormat below then formats the parsed value again, keeping only
     * the day.
     */
    private final SimpleDateFormat dateTimeFormat;
    private final SimpleDateFormat dateFormat;

    /**
     * 적립한 포인트 이력을 확인한다.
     */
    public PointHistory(final JSONObject jsonObject) throws JSONException {
        historyId = jsonObject.getLong("id");
        long passengerId = jsonObject.getLong("passengerId");

        String pointName = jsonObject.getString("pointName");
        String pointType1 = jsonObject.getString("pointType");
        pointType = PointAction.valueOf(pointType1);
        description = jsonObject.getString("description");
        points = jsonObject.getInt("points");
        regDate = jsonObject.getString("regDate");
        // Kept unparsed, so a malformed date does not fail construction and only shows up later in
        // the getters.
        expDate = jsonObject.getString("expDate");

        dateTimeFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        dateFormat = new SimpleDateFormat("yyyy.MM.dd");
    }

    public final String getDescription() {
        return description;
    }

    /**
     * Drops the time part: a value stored as yyyy.MM.dd HH:mm:ss comes back as yyyy.MM.dd, and
     * text in any other shape gives an empty string.
     */
    public final String getFormattedExpDate() {
        String msg;
        try {
            Date date = dateTimeFormat.parse(expDate);
            msg = dateFormat.format(date);
        } catch (Exception e) {
            Logger.logException(logTag, "getRegDate", e);
            msg = "";
        }
        return msg;
    }

    public final long getHistoryId() {
        return historyId;
    }

    public final PointAction getPointType() {
        return pointType;
    }

    public final int getPoints() {
        return points;
    }

    public final String getFormattedRegDate() {
        String msg;
        try {
            Date date = dateTimeFormat.parse(regDate);
            msg = dateFormat.format(date);
        } catch (Exception e) {
            Logger.logException(logTag, "getRegDate", e);
            msg = "";
        }
        return msg;
    }

    /**
     * Counts whole days left, rounded down. An expiry 36 hours ahead gives 1, and one 5 hours
     * ahead gives 0, which is also what an unparseable date returns. Any moment already past gives
     * -1.
     */
    public final int getDaysUntilExpiry() {
        int days = 0;
        try {
            long currentTime = System.currentTimeMillis();
            Date date = dateTimeFormat.parse(expDate);
            long diff = date.getTime() - currentTime;

            if (diff < 0L) {
                days = -1;
            } else {
                days = (int) (diff / DateUtils.DAY_IN_MILLIS);
            }
        } catch (Exception e) {
            Logger.logException(logTag, "getExpDate", e);
        }
        return days;
    }
}
