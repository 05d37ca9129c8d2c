/*
 * Holds a message's title, text and send time in epoch seconds. getTime turns the elapsed time
 * into a Chinese relative-age label.
 */
package com.example.coastredwoodtech.objectBean;

import java.util.Date;

public class MyMessage {
    private String title;
    private String text;
    private int time;

    public MyMessage(String title, String text, int time) {
        this.title = title;
        this.text = text;
        this.time = time;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTime() {
        // Current time in epoch seconds, in the same unit as the stored time.
        int s = (int) (new Date().getTime() / 1000);
        String result;
        s = s - time;
        // A year is counted as 365 days and a month as 30 days, and division rounds down, e.g.
        // 90000 seconds gives "1天前". Any gap of 60 seconds or less, including a negative one,
        // shows one minute.
        if (s > 31536000) {
            result = String.format("%d年前", s / 31536000);
        } else if (s > 2592000) {
            result = String.format("%d月前", s / 2592000);
        } else if (s > 86400) {
            result = String.format("%d天前", s / 86400);
        } else if (s > 3600) {
            result = String.format("%d小时前", s / 3600);
        } else if (s > 60) {
            result = String.format("%d分钟前", s / 60);
        } else {
            result = String.format("%d分钟前", 1);
        }
        return result;
    }

    public void setTime(int time) {
        this.time = time;
    }
}
