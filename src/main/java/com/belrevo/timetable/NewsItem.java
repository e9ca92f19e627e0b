package com.belrevo.timetable;

/**
 * One news item of the stored timetable: its headline, the "written by" line and its text.
 */
public class NewsItem {
    private String title;
    private String written;
    private String content;

    public NewsItem(String title, String written, String content) {
        this.title = title;
        this.written = written;
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public String getWritten() {
        return written;
    }

    public String getContent() {
        return content;
    }
}
